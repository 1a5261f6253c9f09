/*
 * Blocks swiping between pages while the hosting save/cancel activity reports unsaved changes.
 * Both touch entry points ask pagingEnabled, which reads that state from the activity on every
 * event, so paging comes back as soon as the changes are saved or cancelled.
 */
package com.welritor.IntellusControl.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.welritor.IntellusControl.activities.SaveCancelActivity;

/**
 * The pager of a save/cancel screen. Swiping to another page is off while the screen holds
 * changes that were neither saved nor cancelled, as the tabs are hidden then: a save or cancel
 * only reaches the page that is showing, so the edited page has to stay in view.
 */
public class ToggleViewPager extends ViewPager {

    public ToggleViewPager(Context context) {
        super(context);
    }

    public ToggleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean pagingEnabled() {
        Context context = getContext();
        // In any activity that is not a SaveCancelActivity, paging is always on.
        return !(context instanceof SaveCancelActivity && ((SaveCancelActivity) context).hasUncommitedChanges());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When paging is off the base pager never sees the gesture, so it cannot start a drag and
        // the child page keeps every touch.
        return pagingEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled() && super.onTouchEvent(ev);
    }
}
