/*
 * Builds a time-based AChartEngine line chart inside a fragment from a GraphDataSet and refreshes
 * it when new data arrives. onCreateView takes the data set from the arguments or from saved
 * state. makeTimeChart turns each showable series into an XYSeries with its own renderer, and the
 * chart is wrapped in a GraphicalView that is placed in the layout's graph holder. Later,
 * updateGraphData clears and refills that same dataset and renderer, then repaints; if the user
 * has zoomed, it puts the saved per-scale ranges back. Subclasses change the look through
 * styleChartRenderer and styleSeriesRenderer, and a shared map keeps each axis type on the same
 * scale index across rebuilds.
 */
package com.welritor.IntellusControl.graphing;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Represents the base class for graphs that are based on the AChartEngine library.
 *
 */
public abstract class GraphFragment extends Fragment {

    /**
     * These are the millisecond steps used when walking time labels; an hour is 60 minutes of
     * 60000 ms, which is 3,600,000.
     */
    static final int NUMBER_OF_MILLISECONDS_IN_A_MINUTE = 60000;
    static final int NUMBER_OF_MILLISECONDS_IN_AN_HOUR  = 60000*60;

    private static final String KEY_PREFIX      = "com.welritor.IntellusControl.graphing.graphFragment.";
    public static final String KEY_DATA         = KEY_PREFIX + "data";
    public static final String KEY_IS_24_HOUR   = KEY_PREFIX + "is24Hour";
    private static final String KEY_GRAPH_DATA  = KEY_PREFIX + "graphData";

    GraphDataSet            graphData;
    GraphicalView           mainGraph;
    TimeChart               chart;
    /**
     * The chart receives this pattern through setDateFormat in makeTimeChart. It becomes "HH:mm"
     * when the arguments ask for 24-hour time, so it has to be settled before the chart is built.
     */
    String                  timeFormat          = "h:mm a";
    /**
     * Gives each GraphDataSeries axis type a chart scale index in order of first use (0, 1, ...).
     * The map is never cleared, so an axis type keeps its index across updateGraphData calls.
     */
    HashMap<Integer, Integer> axisTypeToChartScaleNumberMap  = new HashMap<>();
    /**
     * Holds one renderer per series, keyed by series name; the entry is overwritten whenever a
     * series with that name is rebuilt.
     */
    HashMap<String, XYSeriesRenderer> rendererMap    = new HashMap<>();
    /**
     * This is the step in milliseconds taken after each labelled hour in setupCustomAxisLabels.
     * The base class leaves it at 0, so any subclass that uses custom labels must set it to a
     * positive value.
     */
    int                     yAxisLabelsPeriod;
    /**
     * This fraction of the Y span is added above and below the data for the zoom and pan limits.
     * When every Y value is equal the span is 0, and paddingDefault is used as the padding
     * instead.
     */
    double                  paddingPercent = .02;
    double                  paddingDefault = 0.5;

    /**
     * Both objects are created once in makeTimeChart and then reused, because the TimeChart is
     * constructed with them; updateGraphData clears and refills them rather than replacing them.
     */
    private XYMultipleSeriesDataset     dataset;
    private XYMultipleSeriesRenderer    renderer;

    /**
     * The zoom listener sets this flag; updateGraphData reads it to decide whether to carry the
     * visible ranges over the rebuild.
     */
    private boolean hasBeenZoomed = false;

    // Used to format the time on the x-axis into hours of the day
    // example: 11 AM
    protected SimpleDateFormat format = new SimpleDateFormat("h a");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        Bundle savedData = savedInstanceState;

        // With no arguments an empty data set is used. With arguments, the 24-hour flag also swaps
        // the label formatter so the custom labels match the chart's format.
        if(args == null) {
            graphData = new GraphDataSet();
        } else {
            graphData = args.getParcelable(KEY_DATA);
            if(args.getBoolean(KEY_IS_24_HOUR, false)) {
                timeFormat = "HH:mm";
                format = new SimpleDateFormat(timeFormat);
            }
        }

        // Saved state takes priority over the arguments, so data pushed through updateGraphData
        // before a configuration change is kept.
        if(savedData != null) {
            GraphDataSet temp = savedData.getParcelable(KEY_DATA);
            if(temp != null) {
                graphData = temp;
            }
        }

        View headerView = inflater.inflate(R.layout.fragment_graph, container, false);
        LinearLayout graphHolder = (LinearLayout)headerView.findViewById(R.id.graph_holder);

        // The chart must be built only after graphData and timeFormat are settled, because
        // makeTimeChart reads both.
        chart = makeTimeChart(graphData);
        mainGraph = new GraphicalView(getActivity(), chart);

        // Records whether the user has zoomed so updateGraphData knows to keep the visible window;
        // a zoom reset clears the flag again.
        mainGraph.addZoomListener(new ZoomListener() {
            @Override
            public void zoomReset() {
                hasBeenZoomed = false;
            }

            // Called when someone zooms in on the graph
            @Override
            public void zoomApplied(ZoomEvent event) {
                hasBeenZoomed = true;
                Log.i("GraphFragment", "Current X bounds: max[" + renderer.getXAxisMax() +
                        "] min[" + renderer.getXAxisMin() +
                        "]");
            }
        }, true, true);

        graphHolder.addView(mainGraph);

        return headerView;
    }

    /**
     * Keeps a running union of the X and Y extents over several series. It starts at inverted
     * extremes so that the first series sets every bound.
     */
    class MinMaxBounds {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        public void updateFromSeries(XYSeries series) {
            if(series.getMinX() < minX)
                minX = series.getMinX();

            if(series.getMaxX() > maxX)
                maxX = series.getMaxX();

            if(series.getMinY() < minY)
                minY = series.getMinY();

            if(series.getMaxY() > maxY)
                maxY = series.getMaxY();
        }

        /**
         * Only Y is padded; X stays exact. Example: with minY 20, maxY 30 and percent 0.02, step
         * is 0.2 and the Y limits are 19.8 to 30.2. If every Y is 25 the span is 0, so step falls
         * back to variance (0.5 by default) and the limits become 24.5 to 25.5.
         */
        public double[] getBounds(double percent, double variance) {
            double step = (maxY - minY) * percent;
            if(step == 0)
                step = variance;
            return new double[]{minX, maxX, minY - step, maxY + step};
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current data set, including anything replaced by updateGraphData, under the
        // same key that onCreateView reads back.
        outState.putParcelable(KEY_DATA, graphData);
    }

    // Update the data in the graph and repaint the graph
    public void updateGraphData(GraphDataSet data) {
        Log.i("GraphFragment", "Beginning update");
        graphData = data;

        MinMaxBounds newBounds = new MinMaxBounds();

        FitTool tool = new FitTool(chart);
        ArrayList<double[]> rangeList = null;

        // If the user has zoomed, each scale's current range is read through FitTool before the
        // dataset is cleared, so it can be applied again after the rebuild.
        if(hasBeenZoomed) {
            rangeList = new ArrayList<>();
            for(int i = 0; i < renderer.getScalesCount(); i++) {
                rangeList.add(i, tool.getRange(i));
            }
        }

        Log.i("GraphFragment", "Clearing previous data");
        // The existing dataset and renderer are emptied rather than replaced, because the chart
        // already holds references to them.
        dataset.clear();
        renderer.removeAllRenderers();
        Log.i("GraphFragment", "Previous data cleared");

        // Only showable series are added, and each one widens the new bounds. Scale indices come
        // from the shared axis-type map, so an axis type seen earlier keeps its index.
        for(String seriesName : graphData.getAllSeriesNames()) {
            if(graphData.isSeriesShowable(seriesName)) {
                Log.i("GraphFragment", "Creating new series");
                GraphDataSeries newSeries = graphData.getSeries(seriesName);
                XYSeries series = makeSeries(newSeries);
                dataset.addSeries(series);

                // Update the minimum and maximum bounds for the axis based on the newly created series
                newBounds.updateFromSeries(series);

                XYSeriesRenderer seriesRenderer = makeRenderer(newSeries);
                rendererMap.put(seriesName, seriesRenderer);
                renderer.addSeriesRenderer(seriesRenderer);
            }
        }

        // Style the renderer with the styles specific to the graph
        styleChartRenderer(renderer);

        // The limits come from a fresh MinMaxBounds, so the previous data does not widen them.
        renderer.setZoomLimits(newBounds.getBounds(paddingPercent, paddingDefault));
        renderer.setPanLimits(newBounds.getBounds(paddingPercent, paddingDefault));

        // Runs after the new limits are set. rangeList holds one entry per scale, counted before
        // the clear.
        if(hasBeenZoomed) {
            for(int i = 0; i < rangeList.size(); i++) {
                tool.apply(rangeList.get(i), i);
            }
        }

        mainGraph.repaint();
    }

    // Creates the time chart along with its dataset and renderer
    private TimeChart makeTimeChart(GraphDataSet data) {

        // Create the dataset for the graph
        dataset = new XYMultipleSeriesDataset();

        // Create the renderer for the graph
        renderer = new XYMultipleSeriesRenderer(data.numberOfAxisRequired());

        MinMaxBounds newBounds = new MinMaxBounds();

        for(String seriesName : data.getAllSeriesNames()) {
            if(data.isSeriesShowable(seriesName)) {
                GraphDataSeries newSeries = data.getSeries(seriesName);
                XYSeries series = makeSeries(newSeries);
                dataset.addSeries(series);
                newBounds.updateFromSeries(series);

                XYSeriesRenderer seriesRenderer = makeRenderer(newSeries);
                rendererMap.put(seriesName, seriesRenderer);
                renderer.addSeriesRenderer(seriesRenderer);
            }
        }

        TimeChart chart = new TimeChart(dataset, renderer);
        renderer.setZoomLimits(newBounds.getBounds(paddingPercent, paddingDefault));
        renderer.setPanLimits(newBounds.getBounds(paddingPercent, paddingDefault));

        styleChartRenderer(renderer);

        chart.setDateFormat(timeFormat);
        return chart;
    }

    /**
     * Applies the base styling: fixed label size, one automatic X label, a black grid, margins
     * given in dp and a hidden legend. With two scales, the second Y axis is drawn on the right
     * and the X grid lines are dropped; subclasses may replace all of this.
     */
    protected void styleChartRenderer(XYMultipleSeriesRenderer renderer){
        renderer.setLabelsTextSize(40);
        renderer.setYLabelsPadding(40f);
        renderer.setXLabels(1);
        renderer.setShowGrid(true);
        renderer.setGridColor(Color.BLACK);

        // The margin array (top, left, bottom, right) is edited in place, leaving the top value as
        // it was, and is then set back on the renderer.
        int[] margin = renderer.getMargins();
        margin[1] = pixelsToDip(40);
        margin[2] = pixelsToDip(20);
        margin[3] = pixelsToDip(40);
        renderer.setMargins(margin);

        renderer.setPointSize(pixelsToDip(5));

        renderer.setLegendHeight(pixelsToDip(80));
        renderer.setShowLegend(false);

        if(renderer.getScalesCount() == 2) {
            renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
            renderer.setShowGridX(false);
        }
    }

    /**
     * Replaces the automatic X labels with one label per hour boundary between the first and last
     * point. Example: points from 10:37 to 13:10 with a one-hour period step minute by minute to
     * 11:00 and label it, then jump to 12:00 and 13:00; 14:00 is past the end, so three labels
     * result. Points are expected in time order, and if the last is earlier than the first, no
     * labels are made.
     */
    protected void setupCustomAxisLabels(XYMultipleSeriesRenderer renderer, GraphDataSeries series) {

        try {
            renderer.setXLabels(0);
            ArrayList<Long> labelList = new ArrayList<>();

            if(!series.isEmpty()) {
                long min = series.get(0).getXValue().getTime();
                long max = series.get(series.size() - 1).getXValue().getTime();

                Calendar cal = Calendar.getInstance();

                while (min <= max) {
                    cal.setTimeInMillis(min);

                    // Only the minute is checked, so a start such as 11:00:30 still counts as the
                    // hour, and the labels keep that 30-second offset.
                    if (cal.get(Calendar.MINUTE) == 0) {
                        // Label the top of the hour, then skip ahead by the label period
                        labelList.add(min);
                        min += yAxisLabelsPeriod;
                    } else {
                        // Increase the min by one minute
                        min += NUMBER_OF_MILLISECONDS_IN_A_MINUTE;
                    }
                }

                for (Long l : labelList) {
                    renderer.addXTextLabel(l, format.format(new Date(l)));
                }
            }
        } catch(IndexOutOfBoundsException e) { }

        renderer.setShowCustomTextGrid(true);
    }

    // Converts a value in dp to pixels for the current display
    int pixelsToDip(int pixels) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels,
                getActivity().getResources().getDisplayMetrics()));
    }

    /**
     * Returns the scale index already given to axisType, or assigns one past the largest index in
     * use and records it. Example: the first axis type seen gets 0, a second distinct type gets 1,
     * and later calls with either type return the same index.
     */
    protected int getScaleNumberAxisType(int axisType) {
        int mapValue;

        if(axisTypeToChartScaleNumberMap.containsKey(axisType)) {
            mapValue = axisTypeToChartScaleNumberMap.get(axisType);
        } else {
            mapValue = axisTypeToChartScaleNumberMap.size() > 0? Collections.max(axisTypeToChartScaleNumberMap.values()) + 1 : 0;
            axisTypeToChartScaleNumberMap.put(axisType, mapValue);
        }

        return mapValue;
    }

    /**
     * Each point's Date becomes its millisecond timestamp on X, and the series is bound to the
     * scale for its axis type.
     */
    private XYSeries makeSeries(GraphDataSeries graphData) {
        int axisType = getScaleNumberAxisType(graphData.getAxisType());

        XYSeries series = new XYSeries(graphData.getTitle(), axisType);

        for(GraphDataPoint data : graphData) {
            series.add(data.getXValue().getTime(), data.getYValue());
        }

        return series;
    }

    /**
     * This is a hook for subclasses; the base does nothing, so only the color set in makeRenderer
     * differs from the library defaults.
     */
    protected void styleSeriesRenderer(XYSeriesRenderer renderer) {

    }

    private XYSeriesRenderer makeRenderer(GraphDataSeries graphData) {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(graphData.getColor());

        styleSeriesRenderer(renderer);
        return renderer;
    }

    /**
     * Builds the argument Bundle that onCreateView, and subclasses such as StatusGraphFragment in
     * onCreate, read back.
     */
    public static Bundle makeArgs(GraphDataSet data, boolean is24Hour) {
        Bundle b = new Bundle();
        b.putParcelable(KEY_DATA, data);
        b.putBoolean(KEY_IS_24_HOUR, is24Hour);
        return b;
    }

    /**
     * Counts the characters of the floored integer part, so a minus sign counts as a digit. For
     * example, 123.9 gives 3, 0.5 gives 1, and -3.5 floors to -4 and gives 2; values beyond int
     * range are clamped by the cast.
     */
    public static int getNumberOfWholeDigits(double value) {
        return String.valueOf((int)Math.floor(value)).length();
    }

}
