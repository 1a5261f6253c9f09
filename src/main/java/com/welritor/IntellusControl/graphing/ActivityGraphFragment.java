package com.welritor.IntellusControl.graphing;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.NoSuchElementException;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Activity chart whose y axes get a minimum visible range per axis type, plus padding, grid,
 * legend, zoom and pan settings.
 */
public class ActivityGraphFragment extends GraphFragment {


    //Y range of axes that may have a single value for the duration of the graph currently being displayed.
    //This map provides reasonable minimum ranges for those values.
    private static final SparseArray<Double> yAxisRangeOverrides = new SparseArray<Double>();
    static {
        // Keys are the GraphDataSeries axis types; each value is the smallest y span in axis units
        // shown for that type.
        yAxisRangeOverrides.put(GraphDataSeries.TEMPERATURE, 5d);
        yAxisRangeOverrides.put(GraphDataSeries.RELATIVE_HUMIDITY, 5d);
        yAxisRangeOverrides.put(GraphDataSeries.AUXILIARY, 25d);
        yAxisRangeOverrides.put(GraphDataSeries.INPUT_4, 25d);
        yAxisRangeOverrides.put(GraphDataSeries.INPUT_5, 25d);
        yAxisRangeOverrides.put(GraphDataSeries.INPUT_6, 25d);
        yAxisRangeOverrides.put(GraphDataSeries.INPUT_7, 25d);

    }

    private View.OnLongClickListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read by styleChartRenderer as the share of the data range added above and below the
        // data.
        paddingPercent = 0.02;
        paddingDefault = 0.5;
        // Two hours in milliseconds.
        yAxisLabelsPeriod = 7200000;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ActivityGraphFragment", "onDestroy");
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void styleChartRenderer(XYMultipleSeriesRenderer renderer) {
        // Compute density scalar to multiply pixel sizes by.
        float pixelDensity = getActivity().getResources().getDisplayMetrics().density;

        // Return early if there are no renderers.
        if (renderer.getSeriesRendererCount() == 0)
            return;

        // Set the label text size and padding.
        int labelTextSize = (int) (20 * pixelDensity);
        renderer.setLabelsTextSize(labelTextSize);
        renderer.setYLabelsPadding(labelTextSize);
        renderer.setXLabelsPadding((int) (5 * pixelDensity));

        // Set the plot area grid lines and color.
        renderer.setShowGrid(true);
        renderer.setGridColor(Color.BLACK);

        // Go through the axes and set there min/max
        for (Integer axisType : graphData.getShowableAxisTypes()) {
            // The scale index comes from the axis type.
            Integer scaleAxis = getScaleNumberAxisType(axisType);
            // Begins with sentinels outside any expected value so the first series replaces both;
            // with no series, yRange is -2E09 and the override branch is taken.
            double tempYMin = 1E09;
            double tempYMax = -1E09;
            for(String title : graphData.getSeriesNames(axisType, true)) {
                GraphDataSeries dataSeries = graphData.getSeries(title);
                if(dataSeries.getYMin() < tempYMin) {
                    tempYMin = dataSeries.getYMin();
                }
                if(dataSeries.getYMax() > tempYMax) {
                    tempYMax = dataSeries.getYMax();
                }
            }

            //If the max and min for a given Y axis are very close together, expand the range that will be shown on the graph in order to ensure small fluctuations are visible.
            double yRange = tempYMax - tempYMin;

            double yMax;
            double yMin;

            // get returns null for an axis type with no override, and unboxing it then throws
            // NullPointerException, so every showable axis type needs an entry.
            if (yRange < yAxisRangeOverrides.get(axisType)) {
                double yMid = (tempYMax + tempYMin) / 2d;

                // Keeps the data centered. Example: temperature 21.5 to 22.5 has range 1, below 5,
                // so the axis goes from 19.5 to 24.5.
                yMin = yMid - yAxisRangeOverrides.get(axisType) / 2d;
                yMax = yMid + yAxisRangeOverrides.get(axisType) / 2d;
            } else {
                // Example: data 0 to 100 with 2 percent padding gives an axis from -2 to 102.
                yMax = tempYMax + paddingPercent * yRange;
                yMin = tempYMin - paddingPercent * yRange;
            }
            renderer.setYAxisMax(yMax, scaleAxis);
            renderer.setYAxisMin(yMin, scaleAxis);
        }

        try {
            // Custom labels come from the first series only; with no series, next throws and
            // labeling is skipped.
            setupCustomAxisLabels(renderer, graphData.getSeries(graphData.getAllSeriesNames().iterator().next()));
        }
        catch(NoSuchElementException e) {
            // No series to label.
        }

        // Expand the margins to accomodate the widest y-axis values.
        int[] margins = renderer.getMargins();
        // Margin grows 10 density pixels per whole digit of the axis maximum plus 20; with no
        // scale, one digit is assumed.
        margins[1] = pixelsToDip((int) ((renderer.getScalesCount() > 0 ? getNumberOfWholeDigits(renderer.getYAxisMax(0)) : 1) * 10 * pixelDensity + 20));
        margins[3] = pixelsToDip((int) ((renderer.getScalesCount() > 1 ? getNumberOfWholeDigits(renderer.getYAxisMax(1)) : 1) * 10 * pixelDensity + 20));
        margins[2] = pixelsToDip((int) (25 * pixelDensity));
        renderer.setMargins(margins);

        // Set the legend properties.
        renderer.setLegendHeight((int) (40 * pixelDensity));
        renderer.setLegendTextSize(labelTextSize);
        renderer.setFitLegend(true);

        // With two scales, put the second y axis on the right.
        if (renderer.getScalesCount()==2) {
            // The right axis holds the second scale, and vertical grid lines are turned off.
            renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
            renderer.setShowGridX(false);
        }

        renderer.setZoomEnabled(true, true);
        renderer.setPanEnabled(true, true);

        // Minimum zoom spans come from the smallest steps between points in the data.
        renderer.setZoomInLimitX(graphData.getXZoomLimit());
        renderer.setZoomInLimitY(graphData.getYZoomLimit());

        renderer.setShowLegend(true);

        renderer.setAntialiasing(true);
    }


    @Override
    protected void styleSeriesRenderer(XYSeriesRenderer seriesRenderer) {
        seriesRenderer.setLineWidth(pixelsToDip(2));
    }


}
