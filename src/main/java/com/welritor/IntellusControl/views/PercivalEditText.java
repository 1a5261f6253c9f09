/*
 * Lets a screen hear keys before the input method gets them, which is how it can notice Back while
 * the soft keyboard is open. The screen registers one OnKeyPreImeListener, and onKeyPreIme passes
 * it each key release before the normal handling runs.
 */
package com.welritor.IntellusControl.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports key events seen before the input method, so a picker can catch Back while
 * the soft keyboard is up (restore the old value and cancel the edit).
 */
public class PercivalEditText extends EditText {

    /**
     * There is at most one listener: setting another replaces it, and setting null stops the
     * reports.
     */
    private OnKeyPreImeListener keyPreImeListener;

    public PercivalEditText(Context context) {
        super(context);
    }

    public PercivalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercivalEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        keyPreImeListener = listener;
    }

    /**
     * The listener hears each key once, on its release; the event then goes on to the input method
     * as usual, so Back still hides the keyboard.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreImeListener != null && event.getAction() == KeyEvent.ACTION_UP) {
            keyPreImeListener.onKeyPreIme(keyCode, event);
        }
        // The base class's return value is passed back unchanged, so the listener cannot consume
        // the key or stop the default handling.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnKeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }
}
