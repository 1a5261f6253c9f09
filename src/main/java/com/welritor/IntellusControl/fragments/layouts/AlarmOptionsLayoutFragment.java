/*
 * Holds a single on/off picker child. onViewCreated takes it over when the child manager still has
 * it by tag, and otherwise creates it from the application's stored alarm-sound setting. The host
 * reads and sets the switch through the getter and setter, which both need the picker to exist.
 * setReportToListener passes the reporting choice on to the picker.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;

/**
 * Tablet-side alarm options: one on/off picker for the alarm sounds. It holds no controller data;
 * AlarmSettingActivity reads and resets the picker on Save and Cancel.
 */
public class AlarmOptionsLayoutFragment extends BaseLayoutFragment {
    private static final String TAG_ALARM_SOUNDS = "alarmSounds";
    private static final String LABEL_ALARM_SOUNDS = "Alarm Sounds";

    private OnOffPickerFragment alarmSounds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        idView = R.id.fragment_alarm_options_layout;
        idLayout = R.layout.fragment_alarm_options;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A picker kept from before (retained instance) keeps its state; a new one starts from the
        // stored setting.
        Fragment existing = getChildFragmentManager().findFragmentByTag(TAG_ALARM_SOUNDS);
        // The instanceof check also covers null, so a missing or differently typed child leads to
        // a new picker.
        if (existing instanceof OnOffPickerFragment) {
            alarmSounds = (OnOffPickerFragment) existing;
        } else {
            alarmSounds = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(LABEL_ALARM_SOUNDS,
                    getApp().getAlarmSoundsEnabled()), TAG_ALARM_SOUNDS, getChildFragmentManager());
        }
    }

    /**
     * True once the picker's switch exists, so it can be read and set.
     */
    public boolean isLoaded() {
        return alarmSounds != null && alarmSounds.getView() != null;
    }

    public boolean getAlarmSoundsEnabled() {
        // alarmSounds is null before onViewCreated, so isLoaded should be true before this is
        // called.
        return alarmSounds.isOn();
    }

    /**
     * Sets the switch without reporting it as a user change.
     */
    public void setAlarmSoundsEnabled(boolean enabled) {
        // Replaces the picker's arguments with the same label and the new value; like the getter,
        // it needs the picker to exist.
        alarmSounds.setArgumentsPostCreate(OnOffPickerFragment.makeArgs(LABEL_ALARM_SOUNDS, enabled));
    }

    @Override
    public void setReportToListener(boolean reportToListener) {
        super.setReportToListener(reportToListener);
        // Before onViewCreated there is no picker, so only the base call runs, and a picker
        // created later is not told the choice here.
        if (alarmSounds != null) {
            alarmSounds.setReportToListener(reportToListener);
        }
    }
}
