/*
 * Shows one Options page in the Save/Cancel pager and settles its two switches on commit. Save
 * copies the page's 24-hour-time and maintenance-reminder values into the app's stored settings.
 * Any other commit value puts the stored settings back onto the page. Until one of these happens,
 * the page holds the edited values and the app object holds the saved ones.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.fragments.SaveCancelFragment;
import com.welritor.IntellusControl.fragments.layouts.OptionsLayoutFragment;

import java.util.ArrayList;

/**
 * App options: 24-hour time and maintenance reminders.
 */

public class OptionsActivity extends SaveCancelActivity implements BaseValueChangeFragment.OnValueChangedListener {


    /**
     * Kept as a field so onCommit can read the edited switches and reset them.
     */
    private OptionsLayoutFragment options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //must set before super
        this.title_string_id = R.string.activity_title_options;
        super.onCreate(savedInstanceState);

        titles = new ArrayList<>();
        titles.add("Options");

        pages = new ArrayList<>();
        options = new OptionsLayoutFragment();
        pages.add(options);

        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
        setPagerAdapter(adapter);
    }


    @Override
    public void onCommit(SaveCancelFragment.CommitValue val) {
        // The base class handles the commit first; this override only adds the settings work.
        super.onCommit(val);

        // Each setting is written only when it differs from the stored value. For example, if the
        // stored value is true and the switch is still true, no setter is called.
        if (val == SaveCancelFragment.CommitValue.SAVE) {
            boolean savedSetting = getApp().getUse24HourTime();
            boolean newSetting = options.get24HourModeEnabled();
            if (savedSetting != newSetting) {
                getApp().setUse24HourTime(newSetting);
            }

            boolean savedReminderOption = getApp().getMaintenanceRemindersFlag();
            boolean newReminderOption = options.getMaintenanceFlagEnabled();
            if (savedReminderOption != newReminderOption) {
                getApp().setMaintenanceRemindersFlag(newReminderOption);
            }
        }
        else {
            // reset the state UI to be current from the app
            options.setReportToListener(false);
            // Listener reporting is turned off while the stored values are put back, so this
            // restore is not passed on as a value change. It is turned on again once both switches
            // are set.
            options.set24HourModeEnabled(getApp().getUse24HourTime());
            options.setMaintenanceFlagEnabled(getApp().getMaintenanceRemindersFlag());
            options.setReportToListener(true);
        }
    }

}
