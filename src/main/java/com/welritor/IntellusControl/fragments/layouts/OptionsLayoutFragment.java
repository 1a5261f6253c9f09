/*
 * Shows the app's own on/off options and gives OptionsActivity get and set access to them.
 * onViewCreated finds or creates the two child pickers, seeding new ones from the values the
 * application has stored. The getters and setters work on those pickers directly, so they must be
 * called only after onViewCreated has run. setReportToListener passes the same flag down to both
 * pickers.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;

/**
 * The app's own options: 24-hour time and maintenance reminders, one on/off picker each.
 * OptionsActivity stores them on Save and resets the pickers on Cancel.
 */
public class OptionsLayoutFragment extends BaseLayoutFragment {
    /**
     * These strings are the child fragments' tags, which is how findOrSetup finds an existing
     * picker again after the view is rebuilt.
     */
    private static final String TAG_24_HOUR = "use24HourTime";
    private static final String TAG_MAINTENANCE = "maintenanceReminders";
    private static final String LABEL_24_HOUR = "24 Hour Time";
    private static final String LABEL_MAINTENANCE = "Maintenance Reminders";

    private OnOffPickerFragment use24Hour;
    private OnOffPickerFragment maintenanceReminders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        idView = R.id.fragment_options_layout;
        idLayout = R.layout.fragment_options;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base class has built the view; the stored values are read only when a
        // picker has to be created.
        use24Hour = findOrSetup(TAG_24_HOUR, LABEL_24_HOUR, getApp().getUse24HourTime());
        maintenanceReminders = findOrSetup(TAG_MAINTENANCE, LABEL_MAINTENANCE, getApp().getMaintenanceRemindersFlag());
    }

    /**
     * A picker kept from before (retained instance) keeps its state; a new one starts from the
     * stored setting.
     */
    private OnOffPickerFragment findOrSetup(String tag, String label, boolean stored) {
        FragmentManager manager = getChildFragmentManager();
        Fragment existing = manager.findFragmentByTag(tag);
        // Also false when no fragment has the tag, or when the one found is of another type;
        // either case creates a new picker.
        if (existing instanceof OnOffPickerFragment) {
            return (OnOffPickerFragment) existing;
        }
        return setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(label, stored), tag, manager);
    }

    /**
     * Both getters read the picker's current switch state, not the stored setting, so unsaved
     * changes show up here.
     */
    public boolean get24HourModeEnabled() {
        return use24Hour.isOn();
    }

    public boolean getMaintenanceFlagEnabled() {
        return maintenanceReminders.isOn();
    }

    /**
     * Sets the switch without reporting it as a user change.
     */
    public void set24HourModeEnabled(boolean enabled) {
        use24Hour.setArgumentsPostCreate(OnOffPickerFragment.makeArgs(LABEL_24_HOUR, enabled));
    }

    public void setMaintenanceFlagEnabled(boolean enabled) {
        maintenanceReminders.setArgumentsPostCreate(OnOffPickerFragment.makeArgs(LABEL_MAINTENANCE, enabled));
    }

    /**
     * The null checks allow this call before onViewCreated has created the pickers; pickers made
     * later do not get the flag here.
     */
    @Override
    public void setReportToListener(boolean reportToListener) {
        super.setReportToListener(reportToListener);
        if (use24Hour != null) {
            use24Hour.setReportToListener(reportToListener);
        }
        if (maintenanceReminders != null) {
            maintenanceReminders.setReportToListener(reportToListener);
        }
    }
}
