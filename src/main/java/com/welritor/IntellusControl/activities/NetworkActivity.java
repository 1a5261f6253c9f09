/*
 * Builds a two-page Save/Cancel pager with an IP page first and a Cloud page second. Each time the
 * screen resumes, it asks the app for dataset 71. When a successful dataset 71 arrives and no
 * edits are uncommitted, the same dataset goes to both pages. Each page is loaded only if it is
 * attached at that moment, so both pages read their values from one shared dataset.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.NetworkCloudLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.NetworkIPLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;

/**
 * Network settings of the controller, shown on an IP page and a Cloud page.
 */

public class NetworkActivity extends SaveCancelActivity {

    /**
     * Both pages are kept as fields so receiveDataSet can reach them after they have been handed
     * to the adapter.
     */
    private NetworkCloudLayoutFragment cloudFragment;
    private NetworkIPLayoutFragment ipFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //must set before super
        this.title_string_id = R.string.activity_title_network;
        super.onCreate(savedInstanceState);

        // The pages and titles lists are built in step: index 0 is the IP page with title "IP",
        // and index 1 is the Cloud page with title "Cloud".
        pages = new ArrayList<>();
        titles = new ArrayList<>();

        ipFragment = new NetworkIPLayoutFragment();
        pages.add(ipFragment);
        titles.add("IP");

        cloudFragment = new NetworkCloudLayoutFragment();
        pages.add(cloudFragment);
        titles.add("Cloud");

        // The adapter is created only after both lists are complete, so it gets both pages at
        // once.
        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
        setPagerAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dataset 71 is requested again on every resume, so both pages refresh after returning to
        // this screen, unless edits are still uncommitted.
        getApp().sendReadRequest(71, 1);
    }

    @Override
    public void receiveDataSet(DatasetViewModel dataset) {
        super.receiveDataSet(dataset);
        // super.receiveDataSet runs for every dataset, including failed ones. Only the handling
        // below is filtered.
        if (dataset != null && dataset.success() && !hasUncommitedChanges()) {
            switch (dataset.getDatasetId()) {
                case 71:
                    // A page that is not yet attached is skipped for this dataset and gets values
                    // only from a later one.
                    if (this.ipFragment != null && this.ipFragment.isAdded()) {
                        this.ipFragment.loadDataset(dataset);
                    }
                    if (this.cloudFragment != null && this.cloudFragment.isAdded()) {
                        this.cloudFragment.loadDataset(dataset);
                    }
                    break;
            }
        }
    }
}
