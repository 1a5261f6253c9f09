/*
 * Builds a two-page save/cancel pager: mailing-list setup first, account configuration second.
 * Before the pager is built, it passes the 24-hour time setting to the address page. It also
 * passes the controller ID from cached dataset 84, when available, to the configuration page, and
 * requests dataset 71 if no copy is cached.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.EmailAddressSetupLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.EmailConfigurationLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;

public class EmailSetup extends SaveCancelActivity {

    private EmailAddressSetupLayoutFragment addressFragment;
    private EmailConfigurationLayoutFragment configurationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        title_string_id = R.string.title_activity_email_setup;
        super.onCreate(savedInstanceState);
        pages = new ArrayList<>();
        titles = new ArrayList<>();
        addressFragment = new EmailAddressSetupLayoutFragment();
        // Assigned on the new fragment before it is added to the pager.
        addressFragment.use24Hour = getApp().getUse24HourTime();
        pages.add(addressFragment);
        titles.add("Mailing List Setup");
        configurationFragment = new EmailConfigurationLayoutFragment();
        pages.add(configurationFragment);
        titles.add("Account Configuration");

        // The controller ID is copied only when dataset 84 is cached and its tag is valid;
        // otherwise controllerId is left as the fragment set it.
        DatasetViewModel viewModel = getApp().getCachedDataset(84);
        if ( viewModel != null && viewModel.hasValidTag("Unique_Controller_ID")) {
            configurationFragment.controllerId = viewModel.getParameter("Unique_Controller_ID").getValue();
        }

        // The default account's mail service knows the chamber by its controller's MAC address.
        if (getApp().getCachedDataset(71) == null) getApp().sendReadRequest(71, 1);

        // pages and titles are filled in matching order, so index 0 is the mailing list and index
        // 1 the account configuration.
        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);

        setPagerAdapter(adapter);
    }
}
