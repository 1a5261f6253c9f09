/*
 * Reads the system display size and density and lets callers resize one LinearLayout tile, found
 * by id inside a given view, by writing to its layout params.
 */
package com.welritor.IntellusControl.utilities;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MainActivityTileScalingUtility
{
    private double density;

    private double screenWidth;
    private double screenHeight;

    private double tileWidth;
    private double tileHeight;

    private ViewGroup.LayoutParams widgetParams;

    public MainActivityTileScalingUtility(View v, int widgetId)
    {
        LinearLayout widget = v.findViewById(widgetId);
        widgetParams = widget.getLayoutParams();

        // Resources.getSystem() gives system-wide display metrics in pixels, independent of the
        // view's own resources.
        density = Resources.getSystem().getDisplayMetrics().density;

        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        // -1.0 marks a dimension that has not yet been set through the setters.
        tileWidth = -1.0;
        tileHeight = -1.0;
    }

    public double getScreenWidth() {
        return screenWidth;
    }

    public double getScreenHeight() {
        return screenHeight;
    }

    public double getDensity() {
        return density;
    }

    public void setTileWidth(double width)
    {
        // The size is cast to whole pixels, so 150.9 becomes 150 while getTileWidth still returns
        // 150.9. The change goes into the LayoutParams object captured in the constructor.
        widgetParams.width = (int)width;
        tileWidth = width;
    }

    public void setTileHeight(double height)
    {
        widgetParams.height = (int)height;
        tileHeight = height;
    }

    public double getTileWidth() {
        return tileWidth;
    }

    public double getTileHeight() {
        return tileHeight;
    }
}
