/*
 * Stand-in for the TabPageIndicator of the ViewPagerIndicator library (com.viewpagerindicator),
 * which no package registry serves. It replaces that library's tab strip for an androidx
 * ViewPager with a small one of its own: a horizontal row of tab labels taken from the pager
 * adapter's page titles; touching a tab shows its page, and the selected tab follows the pager.
 * Only the members the app calls are here.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TabPageIndicator extends HorizontalScrollView {

    private static final float TAB_TEXT_SIZE_SP = 18f;
    private static final int TAB_PADDING_DP = 16;
    private static final float UNSELECTED_ALPHA = 0.6f;

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private int selectedIndex = -1;
    private Runnable scrollToSelected;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setCurrentTab(position);
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // With few tabs the row is stretched to the full width and the tabs share it.
        setFillViewport(true);

        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the tabs of this pager's adapter and follows its page changes from now on.
     */
    public void setViewPager(ViewPager view) {
        // Unlike the library, which returns at once when given the same pager and throws
        // IllegalStateException for a pager with no adapter, this always rebuilds the tabs and
        // shows none for a null pager or adapter.
        if (viewPager != view) {
            if (viewPager != null) {
                viewPager.removeOnPageChangeListener(pageListener);
            }
            viewPager = view;
            if (viewPager != null) {
                // Added beside the pager's other listeners, whereas the library uses
                // setOnPageChangeListener, replacing any listener set before.
                viewPager.addOnPageChangeListener(pageListener);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the pager's current adapter (pages or titles changed).
     */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        selectedIndex = -1;

        PagerAdapter adapter = (viewPager == null) ? null : viewPager.getAdapter();
        int count = (adapter == null) ? 0 : adapter.getCount();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_PADDING_DP,
                getResources().getDisplayMetrics());

        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setText(title == null ? "" : title);
            // Size, padding and the bold and alpha selection marks are fixed here, while the
            // library styles tabs from the theme's vpiTabPageIndicatorStyle.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setFocusable(true);
            tab.setClickable(true);

            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(index);
                        // Selecting the page already shown fires no page change.
                        setCurrentTab(index);
                    }
                }
            });

            tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }

        if (count > 0) {
            setCurrentTab(viewPager.getCurrentItem());
        }
        requestLayout();
    }

    private void setCurrentTab(int index) {
        int count = tabLayout.getChildCount();
        if (index < 0 || index >= count) {
            return;
        }
        selectedIndex = index;
        for (int i = 0; i < count; i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            boolean selected = (i == index);
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
        }

        // Bring the selected tab into view once the row has been laid out.
        if (scrollToSelected != null) {
            removeCallbacks(scrollToSelected);
        }
        scrollToSelected = new Runnable() {
            @Override
            public void run() {
                if (selectedIndex >= 0 && selectedIndex < tabLayout.getChildCount()) {
                    View tab = tabLayout.getChildAt(selectedIndex);
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
                scrollToSelected = null;
            }
        };
        post(scrollToSelected);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unlike the library, nothing posts this scroll again when the view is attached again.
        if (scrollToSelected != null) {
            removeCallbacks(scrollToSelected);
            scrollToSelected = null;
        }
    }
}
