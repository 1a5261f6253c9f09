/*
 * Shows a single "Time" page in the save and cancel pager and asks for dataset 13 when created. A
 * successful reply with that id is handed to the page's fragment through loadDataset.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.SetupTimeLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;

public class SetupTimeActivity extends SaveCancelActivity {

    private SetupTimeLayoutFragment time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        title_string_id = R.string.activity_title_setup_time;
        super.onCreate(savedInstanceState);

        titles = new ArrayList<String>();
        titles.add("Time");

        pages = new ArrayList<Fragment>();
        time = new SetupTimeLayoutFragment();
        pages.add(time);

        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
        setPagerAdapter(adapter);

        // The request is sent after time is created, so the reply always has a fragment to load
        // into.
        getApp().sendReadRequest(13, 1);

    }

    @Override
    public void receiveDataSet(DatasetViewModel dataset) {
        super.receiveDataSet(dataset);

        // Null or failed replies and other dataset ids are ignored here once the base class has
        // seen them.
        if(dataset != null && dataset.success()) {
            switch(dataset.getDatasetId()) {
                case 13:
                    time.loadDataset(dataset);
                    break;
            }
        }
    }
}
