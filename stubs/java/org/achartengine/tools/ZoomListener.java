// Stand-in for the AChartEngine charting library (org.achartengine.tools.ZoomListener): the
// callback GraphicalView calls when the user changes or resets the visible ranges.
package org.achartengine.tools;

public interface ZoomListener {
    /**
     * Called after a pinch zoom or a pan has changed the visible ranges.
     */
    void zoomApplied(ZoomEvent e);

    /**
     * Called after a double tap has put the ranges back to those before the first zoom.
     */
    void zoomReset();
}
