// Stand-in for the AChartEngine charting library (org.achartengine.renderer.XYSeriesRenderer): how
// one series line is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Holds only color, line width and point filling, unlike AChartEngine's class, which extends
 * SimpleSeriesRenderer.
 */
public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    private boolean fillPoints = false;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }
}
