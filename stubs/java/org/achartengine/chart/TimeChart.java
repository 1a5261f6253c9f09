// Stand-in for the AChartEngine charting library (org.achartengine.chart.TimeChart): draws the
// series of a dataset as lines over time on a Canvas, with one y axis per scale (scale 0 on the
// left, a scale aligned RIGHT on the right), time labels on the x axis, grid and legend, all as the
// renderer says. It also remembers the plot area and the ranges of its last drawing so GraphicalView
// can turn touch movements into new ranges.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TimeChart {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private String dateFormat;

    private final Rect plotArea = new Rect();

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** SimpleDateFormat pattern of the automatic x labels; null picks one from the visible span. */
    public void setDateFormat(String format) {
        dateFormat = format;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /** The plot area (inside the margins and above the legend) of the last drawing. */
    public Rect getPlotArea() {
        return new Rect(plotArea);
    }

    /**
     * {xMin, xMax, yMin, yMax} shown for a scale: the renderer's bounds where set, the data's
     * otherwise; a flat or empty range is widened so it never has zero span.
     */
    public double[] getCalcRange(int scale) {
        // This stub computes the range afresh from the renderer's bounds and the data on every
        // call, unlike AChartEngine, whose getCalcRange returns the range stored during the last
        // drawing, or null for a scale not drawn yet.
        double[] range = new double[]{renderer.getXAxisMin(scale), renderer.getXAxisMax(scale),
                renderer.getYAxisMin(scale), renderer.getYAxisMax(scale)};
        double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE;
        double dataMinY = Double.MAX_VALUE, dataMaxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            if (series.getItemCount() == 0) {
                continue;
            }
            // The time axis is shared, so every series counts for x; only the scale's own for y.
            dataMinX = Math.min(dataMinX, series.getMinX());
            dataMaxX = Math.max(dataMaxX, series.getMaxX());
            if (scaleOf(series) == scale) {
                dataMinY = Math.min(dataMinY, series.getMinY());
                dataMaxY = Math.max(dataMaxY, series.getMaxY());
            }
        }
        if (Double.isNaN(range[0])) range[0] = dataMinX;
        if (Double.isNaN(range[1])) range[1] = dataMaxX;
        if (Double.isNaN(range[2])) range[2] = dataMinY;
        if (Double.isNaN(range[3])) range[3] = dataMaxY;
        if (range[0] > range[1]) {            // no data at all: the hour around now
            range[0] = System.currentTimeMillis() - 3600000;
            range[1] = range[0] + 3600000;
        } else if (range[0] == range[1]) {
            range[0] -= 60000;
            range[1] += 60000;
        }
        if (range[2] > range[3]) {
            range[2] = 0;
            range[3] = 1;
        } else if (range[2] == range[3]) {
            range[2] -= 1;
            range[3] += 1;
        }
        return range;
    }

    private int scaleOf(XYSeries series) {
        int scale = series.getScaleNumber();
        return scale >= 0 && scale < renderer.getScalesCount() ? scale : 0;
    }

    /** Draws the whole chart into the rectangle (x, y, width, height) of the canvas. */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(renderer.isAntialiasing());
        int[] margins = renderer.getMargins();

        if (renderer.getMarginsColor() != XYMultipleSeriesRenderer.NO_COLOR) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }

        // The legend height is kept free under the x labels even while the legend is hidden, so it
        // is also the room the x labels get.
        int legendSize = legendHeight(width, paint);
        plotArea.set(x + margins[1], y + margins[0], x + width - margins[3],
                y + height - margins[2] - legendSize);
        if (plotArea.width() <= 0 || plotArea.height() <= 0) {
            return;
        }

        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plotArea, paint);
        }

        int scales = Math.max(renderer.getScalesCount(), 1);
        double[][] ranges = new double[scales][];
        for (int s = 0; s < scales; s++) {
            ranges[s] = getCalcRange(s);
        }

        drawXLabels(canvas, paint, ranges[0]);
        for (int s = 0; s < renderer.getScalesCount(); s++) {
            drawYLabels(canvas, paint, s, ranges[s]);
        }

        // axes
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(plotArea.left, plotArea.bottom, plotArea.right, plotArea.bottom, paint);
        canvas.drawLine(plotArea.left, plotArea.top, plotArea.left, plotArea.bottom, paint);
        if (renderer.getScalesCount() > 1) {
            canvas.drawLine(plotArea.right, plotArea.top, plotArea.right, plotArea.bottom, paint);
        }

        drawSeries(canvas, paint, ranges);

        if (renderer.isShowLegend()) {
            drawLegend(canvas, paint, x, plotArea.bottom + margins[2], width);
        }
    }

    private float toScreenX(double value, double[] range) {
        return (float) (plotArea.left + (value - range[0]) * plotArea.width() / (range[1] - range[0]));
    }

    private float toScreenY(double value, double[] range) {
        return (float) (plotArea.bottom - (value - range[2]) * plotArea.height() / (range[3] - range[2]));
    }

    private void drawSeries(Canvas canvas, Paint paint, double[][] ranges) {
        canvas.save();
        canvas.clipRect(plotArea);
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            XYSeries series = dataset.getSeriesAt(i);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            double[] range = ranges[scaleOf(series)];
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            int items = series.getItemCount();
            for (int p = 0; p < items; p++) {
                float px = toScreenX(series.getX(p), range);
                float py = toScreenY(series.getY(p), range);
                if (p == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            if (items == 1) {
                // A single point has no line; show it as a dot.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(toScreenX(series.getX(0), range), toScreenY(series.getY(0), range),
                        Math.max(renderer.getPointSize(), seriesRenderer.getLineWidth()), paint);
            } else {
                canvas.drawPath(path, paint);
            }
        }
        canvas.restore();
    }

    private void drawXLabels(Canvas canvas, Paint paint, double[] range) {
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        float labelY = plotArea.bottom + renderer.getLabelsTextSize() + renderer.getXLabelsPadding();

        List<Double> positions = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        int n = renderer.getXLabels();
        if (n > 0) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat != null ? dateFormat
                    : (range[1] - range[0] > 86400000d ? "MMM dd" : "HH:mm"));
            for (int i = 0; i < n; i++) {
                double value = n == 1 ? range[0] : range[0] + i * (range[1] - range[0]) / (n - 1);
                positions.add(value);
                texts.add(format.format(new Date((long) value)));
            }
        }
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            if (label.getKey() >= range[0] && label.getKey() <= range[1]) {
                positions.add(label.getKey());
                texts.add(label.getValue());
            }
        }
        boolean grid = renderer.isShowGridX() || (renderer.isShowCustomTextGrid() && n == 0);
        for (int i = 0; i < positions.size(); i++) {
            float px = toScreenX(positions.get(i), range);
            if (grid) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(px, plotArea.top, px, plotArea.bottom, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getXLabelsColor());
            canvas.drawText(texts.get(i), px, labelY, paint);
        }
    }

    private void drawYLabels(Canvas canvas, Paint paint, int scale, double[] range) {
        int n = renderer.getYLabels();
        if (n <= 0) {
            return;
        }
        double step = niceStep((range[3] - range[2]) / n);
        DecimalFormat format = new DecimalFormat(step >= 1 ? "0" : step >= 0.1 ? "0.0" : "0.00");
        boolean right = renderer.getYAxisAlign(scale) == Paint.Align.RIGHT;
        float labelX = right ? plotArea.right + renderer.getYLabelsPadding()
                : plotArea.left - renderer.getYLabelsPadding();
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
        double first = Math.ceil(range[2] / step) * step;
        // Counted, so a span too small for the values' precision cannot loop forever.
        for (int k = 0; k <= 2 * n + 1; k++) {
            double value = first + k * step;
            if (value > range[3] + step / 1000) {
                break;
            }
            float py = toScreenY(value, range);
            if (scale == 0 && renderer.isShowGridY()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(plotArea.left, py, plotArea.right, py, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getYLabelsColor(scale));
            canvas.drawText(format.format(value), labelX, py - renderer.getYLabelsVerticalPadding()
                    + renderer.getLabelsTextSize() / 3, paint);
        }
    }

    /** 1, 2 or 5 times a power of ten, at least the raw step. */
    private static double niceStep(double raw) {
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / power;
        return (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * power;
    }

    /** Rows of legend entries laid out left to right within the width. */
    private List<List<Integer>> legendRows(int width, Paint paint) {
        paint.setTextSize(renderer.getLegendTextSize());
        float lineLength = renderer.getLegendTextSize() * 2;
        List<List<Integer>> rows = new ArrayList<>();
        List<Integer> row = new ArrayList<>();
        float used = 0;
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        int[] margins = renderer.getMargins();
        float available = width - margins[1] - margins[3];
        for (int i = 0; i < count; i++) {
            float entry = lineLength + 10 + paint.measureText(dataset.getSeriesAt(i).getTitle()) + 20;
            if (!row.isEmpty() && used + entry > available) {
                rows.add(row);
                row = new ArrayList<>();
                used = 0;
            }
            row.add(i);
            used += entry;
        }
        if (!row.isEmpty()) {
            rows.add(row);
        }
        return rows;
    }

    private int legendHeight(int width, Paint paint) {
        int height = renderer.getLegendHeight();
        if (renderer.isShowLegend() && renderer.isFitLegend()) {
            int needed = (int) (legendRows(width, paint).size() * renderer.getLegendTextSize() * 1.5f
                    + renderer.getLabelsTextSize() * 2);
            height = Math.max(height, needed);
        }
        return height;
    }

    private void drawLegend(Canvas canvas, Paint paint, int x, int top, int width) {
        float textSize = renderer.getLegendTextSize();
        float lineLength = textSize * 2;
        // The x labels sit just below the plot area; the legend starts beneath them.
        float rowY = top + renderer.getLabelsTextSize() * 2 + textSize;
        paint.setTextAlign(Paint.Align.LEFT);
        for (List<Integer> row : legendRows(width, paint)) {
            float px = x + renderer.getMargins()[1];
            for (int i : row) {
                XYSeries series = dataset.getSeriesAt(i);
                paint.setColor(renderer.getSeriesRendererAt(i).getColor());
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(2, renderer.getSeriesRendererAt(i).getLineWidth()));
                canvas.drawLine(px, rowY - textSize / 3, px + lineLength, rowY - textSize / 3, paint);
                px += lineLength + 10;
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(series.getTitle(), px, rowY, paint);
                px += paint.measureText(series.getTitle()) + 20;
            }
            rowY += textSize * 1.5f;
        }
    }
}
