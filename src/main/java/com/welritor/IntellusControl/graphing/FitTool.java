/*
 * Lets callers save and restore the visible axis range of one scale of an achartengine TimeChart.
 * getRange reads the range from the chart, and apply writes the four limits into the chart's
 * renderer, the object that sets the axis limits the chart shows.
 */
package com.welritor.IntellusControl.graphing;

import org.achartengine.chart.TimeChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Reads and puts back the visible range of one chart scale, so a zoomed view can be kept while
 * the chart's data and limits are rebuilt.
 */
public class FitTool {
    private final TimeChart chart;

    public FitTool(TimeChart chart) {
        this.chart = chart;
    }

    /**
     * {xMin, xMax, yMin, yMax} of the scale as the chart shows it now.
     */
    public double[] getRange(int scale) {
        // The array holds xMin, xMax, yMin and yMax in that order, the same order apply expects.
        return chart.getCalcRange(scale);
    }

    /**
     * Makes the scale show exactly the given {xMin, xMax, yMin, yMax}.
     */
    public void apply(double[] range, int scale) {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        // A scale index the renderer does not have is ignored rather than passed to the renderer.
        if (scale >= renderer.getScalesCount()) {
            return;
        }
        // The range must hold at least four values in the order x min, x max, y min, y max; all
        // four limits are set, so the chart stops fitting this scale to its data.
        renderer.setXAxisMin(range[0], scale);
        renderer.setXAxisMax(range[1], scale);
        renderer.setYAxisMin(range[2], scale);
        renderer.setYAxisMax(range[3], scale);
    }
}
