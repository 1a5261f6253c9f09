/*
 * Tells a screen when this layout has been resized, for work that needs the final size, such as
 * scrolling after rows are added. onSizeChanged posts a task to the view's message queue, and that
 * task calls the one registered OnSizeChangedListener, so the listener runs after the layout pass
 * that caused the change.
 */
package com.welritor.IntellusControl.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells a listener when its size has changed, e.g. so a page can scroll its list
 * of steps to the bottom once a newly added step has been laid out.
 */
public class SizeNotifyLinearLayout extends LinearLayout {

    private OnSizeChangedListener sizeChangedListener;

    public SizeNotifyLinearLayout(Context context) {
        super(context);
    }

    public SizeNotifyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeNotifyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    /**
     * The listener runs after the current layout pass, so a scroll it starts sees the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class handles the change first, so its own state is up to date before any
        // notice is queued.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The field is checked again when the task runs, because it may have been
                    // cleared or replaced after posting; a replaced listener gets the call.
                    if (sizeChangedListener != null) {
                        sizeChangedListener.sizeChanged();
                    }
                }
            });
        }
    }

    public interface OnSizeChangedListener {
        void sizeChanged();
    }
}
