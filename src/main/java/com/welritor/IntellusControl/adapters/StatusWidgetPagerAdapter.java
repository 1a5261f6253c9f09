/*
 * Groups a flat array of widget tags and argument bundles into pages of three, each one a
 * ThreeStatusWidgetFragment built when the adapter is constructed. findFragmentByTag maps a tag to
 * its widget through a map that is filled only when a lookup misses. The map is filled by walking
 * each page's children in tag order. empty removes every page fragment from the given manager in
 * one transaction and then notifies the pager.
 */
package com.welritor.IntellusControl.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.fragments.status.StatusWidgetFragment;
import com.welritor.IntellusControl.fragments.status.ThreeStatusWidgetFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatusWidgetPagerAdapter extends FragmentPagerAdapter {

    private List<ThreeStatusWidgetFragment> fragments;
    private HashMap<String, StatusWidgetFragment> fragmentMap;
    private String[] tags;

    public StatusWidgetPagerAdapter(FragmentManager fm, String[] tags, Bundle[] args) {
        super(fm);
        fragmentMap = new HashMap<String, StatusWidgetFragment>();
        this.fragments = new ArrayList<ThreeStatusWidgetFragment>();
        this.tags = tags;
        // One page holds three widgets; the last page may be partly empty
        int sets = tags.length/3 + (tags.length % 3 == 0 ? 0 : 1);
        for(int i = 0; i < sets*3; i+=3) {
            ThreeStatusWidgetFragment three = new ThreeStatusWidgetFragment();
            three.setArguments(ThreeStatusWidgetFragment.makeArguments(getFromArray(args, i), getFromArray(tags, i),
                        getFromArray(args, i+1), getFromArray(tags, i+1),
                        getFromArray(args, i+2), getFromArray(tags, i+2)));
            fragments.add(three);
        }
    }

    /**
     * Reading past the end gives null, which is how a partly filled last page gets its empty
     * slots.
     */
    private <T> T getFromArray(T[] array, int index) {
        if(index < array.length) {
            return array[index];
        }
        return null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    private void updateFragmentMap() {
        for(int i = 0; i < tags.length; i++) {
            // Tag i is on page i/3 at slot i%3; tag 4, for example, is page 1, slot 1.
            StatusWidgetFragment child = fragments.get(i/3).getChild(i%3);
            fragmentMap.put(tags[i], child);
        }
    }

    /**
     * On a miss the whole map is rebuilt from the current children and the lookup is repeated; a
     * tag still not there gives null.
     */
    public StatusWidgetFragment findFragmentByTag(String tag) {
        StatusWidgetFragment f = fragmentMap.get(tag);
        if(f == null) {
            updateFragmentMap();
            return fragmentMap.get(tag);
        } else {
            return f;
        }
    }

    public void empty(FragmentManager fm) {
        FragmentTransaction t = fm.beginTransaction();
        for(Fragment f : fragments) {
            t.remove(f);
        }
        t.commit();
        notifyDataSetChanged();
    }
}
