// Stand-in for the AChartEngine charting library (org.achartengine.renderer.XYMultipleSeriesRenderer):
// holds the series renderers and every chart setting the app uses (per-scale axis ranges, labels,
// grid, margins, legend, zoom and pan limits). An axis bound left unset (NaN) is taken from the data
// when the chart is drawn.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    /** Margin color meaning "leave the margins unpainted". */
    public static final int NO_COLOR = 0;

    private final int scalesCount;
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();

    private double[] minX;
    private double[] maxX;
    private double[] minY;
    private double[] maxY;
    private int[] yLabelsColor;
    private Paint.Align[] yAxisAlign;

    private final Map<Double, String> xTextLabels = new TreeMap<>();

    private float labelsTextSize = 10;
    private int xLabels = 5;
    private int yLabels = 5;
    private float xLabelsPadding = 0;
    private float yLabelsPadding = 0;
    private float yLabelsVerticalPadding = 2;
    /**
     * The x labels and axes default to dark gray in this stub, unlike AChartEngine, whose default
     * text and axes color is light gray.
     */
    private int xLabelsColor = Color.DKGRAY;
    private int axesColor = Color.DKGRAY;
    private boolean showCustomTextGrid = false;
    private boolean showGridX = false;
    private boolean showGridY = false;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int marginsColor = NO_COLOR;
    private boolean applyBackgroundColor = false;
    private int backgroundColor = Color.BLACK;
    private int[] margins = new int[]{20, 30, 10, 20};
    private float pointSize = 3;
    private boolean showLegend = true;
    private int legendHeight = 0;
    private float legendTextSize = 12;
    private boolean fitLegend = false;
    private boolean antialiasing = true;

    private double[] zoomLimits;
    private double[] panLimits;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private double zoomInLimitX = 0;
    private double zoomInLimitY = 0;

    public XYMultipleSeriesRenderer() {
        this(1);
    }

    public XYMultipleSeriesRenderer(int scaleNumber) {
        scalesCount = scaleNumber;
        minX = nans(scaleNumber);
        maxX = nans(scaleNumber);
        minY = nans(scaleNumber);
        maxY = nans(scaleNumber);
        yLabelsColor = new int[scaleNumber];
        Arrays.fill(yLabelsColor, Color.DKGRAY);
        yAxisAlign = new Paint.Align[scaleNumber];
        Arrays.fill(yAxisAlign, Paint.Align.LEFT);
    }

    private static double[] nans(int n) {
        double[] a = new double[n];
        Arrays.fill(a, Double.NaN);
        return a;
    }

    public int getScalesCount() {
        return scalesCount;
    }

    // --- series renderers ---

    public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized void removeAllRenderers() {
        renderers.clear();
    }

    public synchronized int getSeriesRendererCount() {
        return renderers.size();
    }

    public synchronized XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    // --- axis ranges (NaN = from the data) ---

    public double getXAxisMin() {
        return getXAxisMin(0);
    }

    public double getXAxisMax() {
        return getXAxisMax(0);
    }

    public double getXAxisMin(int scale) {
        return scale < minX.length ? minX[scale] : Double.NaN;
    }

    public double getXAxisMax(int scale) {
        return scale < maxX.length ? maxX[scale] : Double.NaN;
    }

    public void setXAxisMin(double value, int scale) {
        minX[scale] = value;
    }

    public void setXAxisMax(double value, int scale) {
        maxX[scale] = value;
    }

    public double getYAxisMin(int scale) {
        return scale < minY.length ? minY[scale] : Double.NaN;
    }

    public double getYAxisMax(int scale) {
        return scale < maxY.length ? maxY[scale] : Double.NaN;
    }

    public void setYAxisMin(double value, int scale) {
        minY[scale] = value;
    }

    public void setYAxisMax(double value, int scale) {
        maxY[scale] = value;
    }

    public Paint.Align getYAxisAlign(int scale) {
        return yAxisAlign[scale];
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
        yAxisAlign[scale] = align;
    }

    // --- labels ---

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public int getXLabels() {
        return xLabels;
    }

    /** Number of automatic x labels; 0 leaves only the custom text labels. */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public float getXLabelsPadding() {
        return xLabelsPadding;
    }

    public void setXLabelsPadding(float padding) {
        xLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setYLabelsPadding(float padding) {
        yLabelsPadding = padding;
    }

    public float getYLabelsVerticalPadding() {
        return yLabelsVerticalPadding;
    }

    public void setYLabelsVerticalPadding(float padding) {
        yLabelsVerticalPadding = padding;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        return yLabelsColor[scale];
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColor[scale] = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    /** A custom label text at x; a later label at the same x replaces it. */
    public synchronized void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new TreeMap<>(xTextLabels);
    }

    public boolean isShowCustomTextGrid() {
        return showCustomTextGrid;
    }

    public void setShowCustomTextGrid(boolean show) {
        showCustomTextGrid = show;
    }

    // --- grid ---

    public void setShowGrid(boolean show) {
        showGridX = show;
        showGridY = show;
    }

    /** Vertical lines at the x labels. */
    public boolean isShowGridX() {
        return showGridX;
    }

    public void setShowGridX(boolean show) {
        showGridX = show;
    }

    /** Horizontal lines at the y labels. */
    public boolean isShowGridY() {
        return showGridY;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    // --- background and margins ---

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** {top, left, bottom, right} in pixels; the array itself, so callers may change it in place. */
    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    // --- legend ---

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public int getLegendHeight() {
        return legendHeight;
    }

    public void setLegendHeight(int height) {
        legendHeight = height;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public boolean isFitLegend() {
        return fitLegend;
    }

    /** When set, the legend grows beyond its height to fit every entry. */
    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    // --- zoom and pan ---

    /** {xMin, xMax, yMin, yMax} that zooming out may not pass; null = no limit. */
    public double[] getZoomLimits() {
        return zoomLimits;
    }

    public void setZoomLimits(double[] limits) {
        zoomLimits = limits;
    }

    /** {xMin, xMax, yMin, yMax} that panning may not pass; null = no limit. */
    public double[] getPanLimits() {
        return panLimits;
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    public boolean isZoomXEnabled() {
        return zoomXEnabled;
    }

    public boolean isZoomYEnabled() {
        return zoomYEnabled;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomXEnabled = x;
        zoomYEnabled = y;
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    public boolean isPanYEnabled() {
        return panYEnabled;
    }

    public void setPanEnabled(boolean x, boolean y) {
        panXEnabled = x;
        panYEnabled = y;
    }

    /** Smallest x span zooming in may reach; 0 = no limit. */
    public double getZoomInLimitX() {
        return zoomInLimitX;
    }

    public void setZoomInLimitX(double limit) {
        zoomInLimitX = limit;
    }

    public double getZoomInLimitY() {
        return zoomInLimitY;
    }

    public void setZoomInLimitY(double limit) {
        zoomInLimitY = limit;
    }
}
