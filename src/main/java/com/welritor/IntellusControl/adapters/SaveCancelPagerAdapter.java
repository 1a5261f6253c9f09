/*
 * Backs a FragmentPagerAdapter with caller-owned lists of page fragments and titles.
 */
package com.welritor.IntellusControl.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a save/cancel screen with their tab titles; pages and titles share one index.
 * getItem hands out the page objects themselves, so the screen can pass a commit to the page it
 * shows.
 */
public class SaveCancelPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held by reference, not copied. pages and titles must stay the same length.
     */
    protected List<Fragment> pages;
    protected List<String> titles;

    public SaveCancelPagerAdapter(FragmentManager fm, List<Fragment> pages, List<String> titles) {
        super(fm);
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * A page keeps the id of its place in pages even where a subclass shows only some of the
     * pages, so the fragment the pager keeps for an id stays the same page.
     */
    @Override
    public long getItemId(int position) {
        // Example: if a subclass's getItem returns pages.get(2) at position 0, the id is 2. A page
        // not in the list falls back to its position.
        int index = pages.indexOf(getItem(position));
        return (index >= 0) ? index : position;
    }
}
