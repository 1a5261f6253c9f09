/*
 * Adapts the base chart for a status view built around the temperature axis. It uses hourly X
 * labels, a white plot on a blue frame and no zoom or pan, and keeps the Y range at least five
 * units wide around the data. onCreate sets the time format, padding and label period before the
 * base class builds the chart in onCreateView. styleChartRenderer then recomputes the labels and Y
 * limits every time the base class calls it.
 */
package com.welritor.IntellusControl.graphing;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import java.util.NoSuchElementException;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Represents the graph fragment for the Status grid
 *
 */
public class StatusGraphFragment extends GraphFragment{

    /**
     * This is the smallest Y span shown; data that varies less is centred in a window of this
     * width.
     */
    private static final double yAxisRangeOverride = 5.0;

    @Override
    public void onCreate (Bundle savedInstanceState){
        Bundle args = getArguments();
        // The arguments must be present, for example from makeArgs. The format is set before
        // super.onCreate and onCreateView, where makeTimeChart passes it to the chart.
        if (args.getBoolean(KEY_IS_24_HOUR, false)) {
            timeFormat = "HH:mm";
        } else {
            timeFormat = "h a";
        }

        super.onCreate(savedInstanceState);

        // Uses wider padding than the base class: 10% of the span, or 2.5 units when every value
        // is equal.
        paddingPercent = .10;
        paddingDefault = 2.5;

        yAxisLabelsPeriod = NUMBER_OF_MILLISECONDS_IN_AN_HOUR;
    }

    protected void styleChartRenderer(XYMultipleSeriesRenderer renderer) {
        try {
            // Looking up TEMPERATURE adds it to the shared map if no series has used it yet, in
            // which case it takes the next free scale index.
            int tempScale = getScaleNumberAxisType(GraphDataSeries.TEMPERATURE);
            // Convert from dp to pixels if on another screen
            float dpScale = getActivity().getResources().getDisplayMetrics().density;

            int tempAxisNumber = tempScale;

            renderer.setYLabels(4);

            // Executed when there is actually something in graphData
            try {
                // Only the first name from the set's iterator is used, whether or not that series
                // is showable. An empty set throws NoSuchElementException here, and the labels and
                // Y range are skipped.
                GraphDataSeries series = graphData.getSeries(graphData.getAllSeriesNames().iterator().next());
                setupCustomAxisLabels(renderer, series);

                double averageDeltaTemps = series.getYMax() - series.getYMin();
                double yMin, yMax;

                // Example: max 72 and min 70 span 2, which is under 5, so the window centres on 71
                // and runs from 68.5 to 73.5. Max 80 and min 60 span 20, giving a 10% step of 2
                // and limits of 58 to 82.
                if (averageDeltaTemps < yAxisRangeOverride) {
                    double middleTemp = ((series.getYMax() + series.getYMin()) / 2);
                    yMin = middleTemp - (yAxisRangeOverride / 2);
                    yMax = middleTemp + (yAxisRangeOverride / 2);
                } else {
                    double step = averageDeltaTemps * paddingPercent;
                    yMax = series.getYMax() + step;
                    yMin = series.getYMin() - step;
                }

                renderer.setYAxisMax(yMax, tempAxisNumber);
                renderer.setYAxisMin(yMin, tempAxisNumber);

            } catch (NoSuchElementException e) {
            }

            renderer.setXLabelsPadding(dpScale * 5f);
            renderer.setXLabelsColor(Color.WHITE);
            renderer.setLabelsTextSize(dpScale * 15f);

            renderer.setYLabelsPadding(dpScale * 17.5f);

            // Set the Y axis digits to white
            renderer.setYLabelsVerticalPadding(dpScale * -5.5f);
            try {
                // Skipped when the temperature scale index is beyond the renderer's scales.
                renderer.setYLabelsColor(tempAxisNumber, Color.WHITE);
            } catch (IndexOutOfBoundsException e) {
            }

            // Make background around the graph rgb(41, 168, 219)
            renderer.setMarginsColor(Color.rgb(41, 168, 219));

            // Set the background of the graph to white
            renderer.setApplyBackgroundColor(true);
            renderer.setBackgroundColor(Color.WHITE);

            renderer.setShowGrid(true);
            renderer.setGridColor(Color.BLACK);

            // Points.... 0 is a line and not dots.
            renderer.setPointSize(0);

            int[] margin = renderer.getMargins();
            margin[0] = pixelsToDip((int)(dpScale * 5f));
            int xText = 15;
            int digitPixels = 10;
            // The left margin grows with the digit count of scale 0's Y maximum. Example: a max of
            // 82 has 2 digits, so at density 2 the value is 15 + 2*2*10 = 55 before pixelsToDip
            // scales it again.
            margin[1] = pixelsToDip((int)(xText +
                    (renderer.getScalesCount() > 0? getNumberOfWholeDigits(renderer.getYAxisMax(0)) : 1) *
                            dpScale *
                            digitPixels));
            margin[2] = pixelsToDip((int)0);
            margin[3] = pixelsToDip((int)(dpScale * 10));
            renderer.setMargins(margin);

            renderer.setZoomEnabled(false, false);
            renderer.setPanEnabled(false, false);

            renderer.setPointSize(pixelsToDip(5));

            renderer.setLegendHeight(pixelsToDip((int)(dpScale * 40f)));
            renderer.setShowLegend(false);

            if (renderer.getScalesCount() == 2) {
                renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
                renderer.setShowGridX(false);
            }
        } catch (ArrayIndexOutOfBoundsException e) {}

    }

    // Doing rounding math to ten's place
    private double round(double num, int base){
        // Example: round(3.14159, 1) rounds 31.4159 to 31 and returns 3.1; with base 2 it rounds
        // to twentieths, so 3.14159 becomes 3.15.
        return Math.round(num * base * 10) / (base * 10.0);
    }

    /**
     * Each series gets a one-dp line with hollow points.
     */
    protected void styleSeriesRenderer(XYSeriesRenderer renderer) {
        renderer.setLineWidth(pixelsToDip(1));
        renderer.setFillPoints(false);
    }
}
