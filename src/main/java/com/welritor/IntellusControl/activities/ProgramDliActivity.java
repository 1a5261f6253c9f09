/*
 * Shows the DLI program as a day page and a night page in a Save/Cancel pager with
 * resource-defined tab titles. On every resume it requests datasets 38, 72, 74 and 23. Only a
 * successful dataset 38 that arrives with no uncommitted edits is used, and it is loaded into both
 * pages.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.ProgramDliDayLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.ProgramDliNightLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;
import java.util.Arrays;

public class ProgramDliActivity extends SaveCancelActivity {

    private ProgramDliNightLayoutFragment nightFragment;
    private ProgramDliDayLayoutFragment dayFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title id is set before super.onCreate, the same order the other screens keep.
        this.title_string_id = R.string.activity_title_dli;
        super.onCreate(savedInstanceState);

        pages = new ArrayList<>();

        // Fixed-size list from Arrays.asList; its entries line up with pages, which holds day
        // first and then night.
        titles = Arrays.asList(getResources().getStringArray(R.array.program_dli_pager_tab_titles));
        dayFragment = new ProgramDliDayLayoutFragment();
        nightFragment = new ProgramDliNightLayoutFragment();
        pages.add(dayFragment);
        pages.add(nightFragment);

        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
        setPagerAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // These are sent on every resume, so the pages refresh whenever the screen returns. Of the
        // four replies, only dataset 38 is handled below.
        getApp().sendReadRequest(38, 1);
        getApp().sendReadRequest(72, 1);
        getApp().sendReadRequest(74, 1);
        getApp().sendReadRequest(23, 1);
    }

    @Override
    public void receiveDataSet(DatasetViewModel dataset) {
        super.receiveDataSet(dataset);
        // A reload is ignored while edits are uncommitted, so it cannot overwrite them.
        if (dataset != null && dataset.success() && !hasUncommitedChanges()) {
            switch (dataset.getDatasetId()) {
                case 38:
                    // Both pages receive the same dataset 38 object.
                    dayFragment.loadDataset(dataset);
                    nightFragment.loadDataset(dataset);
                    break;
            }
        }
    }

}
