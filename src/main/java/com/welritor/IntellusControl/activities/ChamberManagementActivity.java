/*
 * Builds a one-page save/cancel pager for chamber management. It uses the USB layout fragment when
 * the app reports a USB connection and the standard layout fragment otherwise. It also intercepts
 * the drawer's home button while navigation is restricted.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.ChamberManagementLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.ChamberManagementUSBLayoutFragment;

import java.util.ArrayList;

public class ChamberManagementActivity extends SaveCancelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the title id is already in place when the base class's
        // onCreate runs.
        title_string_id = R.string.activity_title_chamber_management;
        super.onCreate(savedInstanceState);

        titles = new ArrayList<>();
        titles.add("Chamber Management");

        pages = new ArrayList<>();

        // The layout is chosen once, at creation; a later change in connection type does not swap
        // the page.
        if (getApp().isConnectedViaUSB()) {
            pages.add(new ChamberManagementUSBLayoutFragment());
        } else {
            pages.add(new ChamberManagementLayoutFragment());
        }

        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);

        setPagerAdapter(adapter);
    }

    @Override
    protected boolean passToDrawerToggle(MenuItem item) {
        // With restrictNavigation set, a tap on the home item shows a long explanatory toast and
        // returns false without reaching the base drawer handling. Any other item, or any item
        // when navigation is not restricted, goes to the superclass.
        if (restrictNavigation && item.getItemId() == android.R.id.home) {
            Toast.makeText(this,
                    "Navigation Menu is unavailable when Chamber Management is accessed from the Login screen." +
                            " Please log in to access Navigation Menu.", Toast.LENGTH_LONG).show();
            return false;
        }

        return super.passToDrawerToggle(item);
    }

}
