/*
 * Shows the diurnal program as two pages, day first and night second, in a Save/Cancel pager whose
 * tab titles come from a string-array resource. Each resume requests datasets 27, 72, 74 and 23.
 * Only a successful dataset 27 is used here, and it is loaded into both pages, so day and night
 * fill from the same dataset.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.ProgramDiurnalDayLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.ProgramDiurnalNightLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;
import java.util.Arrays;

public class ProgramDiurnalActivity extends SaveCancelActivity {
    //---------------------------------------------------------------------------
    // properties
    private ProgramDiurnalNightLayoutFragment nightFragment;
    /**
     * Both pages are kept as fields so receiveDataSet can load them directly.
     */
    private ProgramDiurnalDayLayoutFragment dayFragment;


    //---------------------------------------------------------------------------
    // members
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //must set before super
        this.title_string_id = R.string.activity_title_diurnal;
        super.onCreate(savedInstanceState);

        pages = new ArrayList<>();

        // Arrays.asList returns a fixed-size list, so titles cannot be added to later; calling add
        // on it throws UnsupportedOperationException. The resource entries line up with pages,
        // which holds day first and then night.
        titles = Arrays.asList(getResources().getStringArray(R.array.program_diurnal_pager_tab_titles));
        dayFragment = new ProgramDiurnalDayLayoutFragment();
        nightFragment = new ProgramDiurnalNightLayoutFragment();
        pages.add(dayFragment);
        pages.add(nightFragment);

        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
        setPagerAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // always request dataset each time we resume the activity
        getApp().sendReadRequest(27, 1);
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
                case 27:
                    // The same dataset object goes to both pages, day first. Each page takes what
                    // it needs from it.
                    dayFragment.loadDataset(dataset);
                    nightFragment.loadDataset(dataset);
                    break;
            }
        }
    }
}
