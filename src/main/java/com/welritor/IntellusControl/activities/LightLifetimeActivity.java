/*
 * Presents the light lifetime settings as a single page inside a save/cancel pager. onCreate
 * builds the page and issues a read request. When a successful reply with dataset id 1 arrives
 * through receiveDataSet, it is loaded into that page.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.LightLifetimeLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;

public class LightLifetimeActivity extends SaveCancelActivity {

    /**
     * Kept as a field so that receiveDataSet loads into the same fragment instance the pager
     * shows.
     */
    private LightLifetimeLayoutFragment lifetime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        title_string_id = R.string.activity_title_light_lifetime;
        super.onCreate(savedInstanceState);

        titles = new ArrayList<>();
        titles.add("Light Lifetime");

        pages = new ArrayList<>();
        lifetime = new LightLifetimeLayoutFragment();
        pages.add(lifetime);

        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
        setPagerAdapter(adapter);

        // Sent after the pager and page exist, because the reply arrives later through
        // receiveDataSet and is loaded into that page.
        getApp().sendReadRequest(1, 3);
    }

    @Override
    public void receiveDataSet(DatasetViewModel dataset) {
        super.receiveDataSet(dataset);
        if (dataset != null) {
            // Request success (ignore status).
            if (dataset.success()) {
                int dataset_id = dataset.getDatasetId();
                // Other dataset ids are ignored here once the base class has seen them.
                if (dataset_id == 1) {
                    lifetime.loadDataset(dataset);
                }
            }
        }
    }
}
