// Stand-in for the AChartEngine charting library (org.achartengine.GraphicalView): the View that
// draws a TimeChart on its Canvas and lets the user pinch to zoom, drag to pan (each only where the
// renderer enables it, within its zoom and pan limits) and double tap to go back to the ranges
// before the first zoom. Zoom listeners hear of every change of the visible ranges (zoomApplied)
// and of the double-tap reset (zoomReset). There are no on-screen zoom buttons in this stand-in.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.achartengine.chart.TimeChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;
import java.util.List;

public class GraphicalView extends View {
    private final TimeChart chart;
    private final Paint paint = new Paint();
    private final List<ZoomListener> zoomListeners = new ArrayList<>();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    /** The renderer's own bounds per scale (NaN = from the data) before the first change. */
    private double[][] boundsBeforeZoom;
    /** Set while a gesture has changed the ranges; listeners are told when the finger lifts. */
    private boolean changedInGesture;
    private float gestureZoom = 1f;

    public GraphicalView(Context context, TimeChart chart) {
        super(context);
        this.chart = chart;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    pan(distanceX, distanceY);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    /**
     * Listener for zoom (and pan) changes. This stand-in has no zoom buttons, so onButtons only
     * says the caller would like them; pinch and drag always report.
     */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        // Both flags are ignored here, so the listener hears every pinch and drag even when
        // onPinch is false, unlike AChartEngine, which adds the listener to the zoom buttons and
        // the touch handler only as the flags ask.
        zoomListeners.add(listener);
    }

    public void removeZoomListener(ZoomListener listener) {
        zoomListeners.remove(listener);
    }

    /** Redraws after the data or renderer changed; safe from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        boolean zoomEnabled = renderer.isZoomXEnabled() || renderer.isZoomYEnabled();
        boolean panEnabled = renderer.isPanXEnabled() || renderer.isPanYEnabled();
        if (!zoomEnabled && !panEnabled) {
            // Leaves taps to the views around the chart.
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Listeners hear one zoomApplied per gesture, when the finger lifts, carrying the product
        // of all its scale factors; AChartEngine's touch handling notifies zoom listeners on each
        // move of a pinch.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && changedInGesture) {
            ZoomEvent zoomEvent = new ZoomEvent(gestureZoom > 1f, gestureZoom);
            changedInGesture = false;
            gestureZoom = 1f;
            for (ZoomListener listener : new ArrayList<>(zoomListeners)) {
                listener.zoomApplied(zoomEvent);
            }
        }
        return true;
    }

    private int scaleCount() {
        return chart.getRenderer().getScalesCount();
    }

    private void rememberBounds() {
        if (boundsBeforeZoom != null) {
            return;
        }
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        boundsBeforeZoom = new double[scaleCount()][];
        for (int s = 0; s < scaleCount(); s++) {
            boundsBeforeZoom[s] = new double[]{renderer.getXAxisMin(s), renderer.getXAxisMax(s),
                    renderer.getYAxisMin(s), renderer.getYAxisMax(s)};
        }
    }

    private void setRange(int scale, double[] range) {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        renderer.setXAxisMin(range[0], scale);
        renderer.setXAxisMax(range[1], scale);
        renderer.setYAxisMin(range[2], scale);
        renderer.setYAxisMax(range[3], scale);
    }

    /** A shift of the window [min, max] that does not carry it further past [limMin, limMax]. */
    private static double limitShift(double min, double max, double shift, double limMin, double limMax) {
        if (shift < 0 && min + shift < limMin) {
            shift = Math.min(0, limMin - min);
        }
        if (shift > 0 && max + shift > limMax) {
            shift = Math.max(0, limMax - max);
        }
        return shift;
    }

    private void pan(float distanceX, float distanceY) {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        Rect area = chart.getPlotArea();
        if (area.width() <= 0 || area.height() <= 0 || scaleCount() == 0) {
            return;
        }
        double[] limits = renderer.getPanLimits();
        rememberBounds();
        for (int s = 0; s < scaleCount(); s++) {
            double[] range = chart.getCalcRange(s);
            if (renderer.isPanXEnabled()) {
                double shift = distanceX * (range[1] - range[0]) / area.width();
                if (limits != null) {
                    shift = limitShift(range[0], range[1], shift, limits[0], limits[1]);
                }
                range[0] += shift;
                range[1] += shift;
            }
            if (renderer.isPanYEnabled()) {
                // Screen y grows downwards: moving the finger up shows lower values.
                double shift = -distanceY * (range[3] - range[2]) / area.height();
                if (limits != null) {
                    shift = limitShift(range[2], range[3], shift, limits[2], limits[3]);
                }
                range[2] += shift;
                range[3] += shift;
            }
            setRange(s, range);
        }
        // A drag also ends in zoomApplied for the zoom listeners in this stub, with a zoom of 1 if
        // nothing was pinched, unlike AChartEngine, which reports pans to its separate pan
        // listeners.
        changedInGesture = true;
        invalidate();
    }

    /**
     * New {min, max} of span old span / factor around focus, no smaller than minSpan (0 = none)
     * and, zooming out, no wider than the limits (when given) unless it already was.
     */
    private static double[] zoomRange(double min, double max, double factor, double focus,
                                      double minSpan, double[] limits, int limitIndex) {
        double oldSpan = max - min;
        double span = oldSpan / factor;
        if (minSpan > 0 && span < minSpan) {
            span = Math.min(minSpan, Math.max(oldSpan, span));
        }
        if (limits != null) {
            double limitSpan = limits[limitIndex + 1] - limits[limitIndex];
            span = Math.min(span, Math.max(oldSpan, limitSpan));
        }
        double newMin = focus - (focus - min) * span / oldSpan;
        double newMax = newMin + span;
        if (limits != null && span <= limits[limitIndex + 1] - limits[limitIndex]) {
            if (newMin < limits[limitIndex]) {
                newMax += limits[limitIndex] - newMin;
                newMin = limits[limitIndex];
            } else if (newMax > limits[limitIndex + 1]) {
                newMin -= newMax - limits[limitIndex + 1];
                newMax = limits[limitIndex + 1];
            }
        }
        return new double[]{newMin, newMax};
    }

    private void zoom(float factor, float focusX, float focusY) {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        Rect area = chart.getPlotArea();
        if (area.width() <= 0 || area.height() <= 0 || scaleCount() == 0 || factor <= 0) {
            return;
        }
        double[] limits = renderer.getZoomLimits();
        rememberBounds();
        for (int s = 0; s < scaleCount(); s++) {
            double[] range = chart.getCalcRange(s);
            if (renderer.isZoomXEnabled()) {
                double focus = range[0] + (focusX - area.left) * (range[1] - range[0]) / area.width();
                double[] x = zoomRange(range[0], range[1], factor, focus, renderer.getZoomInLimitX(), limits, 0);
                range[0] = x[0];
                range[1] = x[1];
            }
            if (renderer.isZoomYEnabled()) {
                double focus = range[2] + (area.bottom - focusY) * (range[3] - range[2]) / area.height();
                double[] y = zoomRange(range[2], range[3], factor, focus, renderer.getZoomInLimitY(), limits, 2);
                range[2] = y[0];
                range[3] = y[1];
            }
            setRange(s, range);
        }
        gestureZoom *= factor;
        changedInGesture = true;
        invalidate();
    }

    private void resetZoom() {
        if (boundsBeforeZoom == null) {
            return;
        }
        for (int s = 0; s < Math.min(scaleCount(), boundsBeforeZoom.length); s++) {
            setRange(s, boundsBeforeZoom[s]);
        }
        boundsBeforeZoom = null;
        changedInGesture = false;
        invalidate();
        for (ZoomListener listener : new ArrayList<>(zoomListeners)) {
            listener.zoomReset();
        }
    }
}
