/*
 * Pages through a fixed list of fragments and titles, showing only those whose matching entry in
 * enabled is true. Each method turns a pager position into a list index by counting enabled
 * entries. Because of this, pages, titles and enabled are read with the same index.
 */
package com.welritor.IntellusControl.adapters;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class AlarmSettingPagerAdapter extends SaveCancelPagerAdapter {

    protected List<Boolean> enabled;

    public AlarmSettingPagerAdapter(FragmentManager fm, List<Fragment> pages, List<String> titles, List<Boolean> enabled) {
        super(fm, pages, titles);
        this.enabled = enabled;
    }

    // Positions count only the enabled pages
    @Override
    public Fragment getItem(int position) {
        // With enabled [true, false, true] and position 1, index is 0 after i=0, stays 0 at i=1
        // and becomes 1 at i=2, so pages.get(2) is returned.
        int index = -1;
        for(int i = 0; i < enabled.size(); i++) {
            if(enabled.get(i)) index++;
            if(index == position) return pages.get(i);
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Gives the fragment's position among the enabled pages. It returns POSITION_NONE for a
        // disabled or unknown fragment, which tells the pager to drop it.
        Fragment find = (Fragment)object;
        Log.i("AlarmSettingPagerAdapter", "getItemPosition: "+find.getClass());
        int index = -1;
        for(int i = 0; i < enabled.size(); i++) {
            if(enabled.get(i)) index++;
            else continue;
            if(pages.get(i).equals(find)) return index;
        }
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // The count of true entries, so with no pages enabled the pager has no items.
        int count = 0;
        for(Boolean e : enabled) {
            if(e) count++;
        }
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int index = -1;
        for(int i = 0; i < enabled.size(); i++) {
            if(enabled.get(i)) index++;
            if(index == position) return titles.get(i);
        }
        return null;
    }
}
