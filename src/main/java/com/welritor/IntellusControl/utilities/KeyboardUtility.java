/*
 * Hides or shows the soft keyboard for an activity's focused view and notifies registered
 * listeners after a hide. Listeners are held weakly in a shared static list, and references that
 * have been cleared are pruned on each notification.
 */
package com.welritor.IntellusControl.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class KeyboardUtility
{
    /**
     * Weak references let a registered listener be garbage collected without unregistering.
     * Registering the same listener twice makes it notified twice.
     */
    public static LinkedList<WeakReference<OnHideKeyboardListener>> listeners = new LinkedList<>();

    public static void registerListener(OnHideKeyboardListener regListener)
    {
        listeners.add(new WeakReference<>(regListener));
    }

    /**
     * When no view in the activity has focus, nothing is hidden and no one is notified. Otherwise
     * the input method manager hides the keyboard, and then each live listener is called.
     */
    public static void hideSoftKeyboard(Activity activity)
    {
        View v = activity.getCurrentFocus();

        InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE);
        if ( v != null )
        {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            notifyListeners();
        }
    }

    public static void showSoftKeyboard(Activity activity)
    {
        View v = activity.getCurrentFocus();

        InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no target for input, so nothing is shown.
        if ( v != null )
        {
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public interface OnHideKeyboardListener
    {
        void keyboardHidden();
    }

    private static void notifyListeners()
    {
        // Cleared references are collected and removed after the loop, because removing from the
        // LinkedList inside the for-each loop would throw ConcurrentModificationException.
        LinkedList<WeakReference<OnHideKeyboardListener>> invalid = new LinkedList<>();

        for (WeakReference<OnHideKeyboardListener> wr : listeners)
        {
            OnHideKeyboardListener l = wr.get();

            if (l == null)
            {
                invalid.add(wr);
            }
            else
            {
                l.keyboardHidden();
            }
        }

        for (WeakReference<OnHideKeyboardListener> wr : invalid)
        {
            listeners.remove(wr);
        }
    }
}
