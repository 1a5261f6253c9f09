/*
 * Shows and edits the high and low soft alarm limits for input 5. loadDataset wraps the dataset
 * and chamber configuration in an AlarmConfigStatus and builds one number picker per limit,
 * labelled with the configured input 5 units, and ties each picker's visibility to whether its
 * alarm is enabled. updateViewModel builds a fresh status from the dataset it is given, copies the
 * pickers' values into it and returns its write bundle, so edits only carry over after loadDataset
 * has created the pickers.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.viewmodels.AlarmConfigStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class AlarmInput5LayoutFragment extends BaseDataLayoutFragment {
    private NumberPickerFragment input5SoftAlarmHigh;
    private NumberPickerFragment input5SoftAlarmLow;

    public AlarmInput5LayoutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        idView=R.id.fragment_alarm_humidity_layout;
        idDataset=0x17;
        idCommand=1;
        idLayout=R.layout.fragment_alarm_humidity;
    }


    @Override
    public void loadDataset(@Nullable DatasetViewModel ds) {
        // With a null dataset, both picker fields stay unset, and updateViewModel then leaves both
        // limits untouched.
        if ( ds != null) {
            final ChamberConfiguration cfg = new ChamberConfiguration(getActivity());
            String units = cfg.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units");
            final AlarmConfigStatus status = new AlarmConfigStatus( ds, cfg );
            final FragmentManager fm = getChildFragmentManager();

            SettingUnit high = status.getInput5SoftAlarmHigh();
            SettingUnit low = status.getInput5SoftAlarmLow();
            // Each picker gets the other limit's current value as one bound. For example, with low
            // at 20, high at 80, low minimum 0 and high maximum 100, the high picker receives 20
            // and 100 and the low picker receives 0 and 80.
            input5SoftAlarmHigh = setupNumberPickerFragment(
                    makeWarningPickerArgs(high, getResources().getString(R.string.alarm_settings_alarm_high),
                            units, low.getCurrentValue(), high.getMaximum() ),
                    "input5SoftAlarmHigh",
                    fm );
            // The picker is created and stored whether or not it is shown, so updateViewModel
            // still copies its value.
            setVisibility( input5SoftAlarmHigh, status.isInput5AlarmHighEnabled() );
            input5SoftAlarmLow = setupNumberPickerFragment(
                    makeWarningPickerArgs(low, getResources().getString(R.string.alarm_settings_alarm_low),
                            units, low.getMinimum(), high.getCurrentValue() ),
                    "input5SoftAlarmLow",
                    fm );
            setVisibility( input5SoftAlarmLow, status.isInput5AlarmLowEnabled() );
        }
    }

    @Nullable
    @Override
    public Bundle updateViewModel(@Nullable DatasetViewModel ds) {
        // Get the chamber configuration
        final ChamberConfiguration cfg = new ChamberConfiguration(getActivity());

        // Now get the current alarm configuration
        final AlarmConfigStatus status = new AlarmConfigStatus( ds, new ChamberConfiguration(getActivity()) );
        // Update the pieces
        SettingUnit setting = status.getInput5SoftAlarmHigh();
        // If either check fails, the dataset's own value for this limit goes into the bundle.
        if ( input5SoftAlarmHigh != null && setting != null)
            setting.setCurrentValue( input5SoftAlarmHigh.getCurrentValue() );

        setting = status.getInput5SoftAlarmLow();
        if ( input5SoftAlarmLow != null && setting != null)
            setting.setCurrentValue( input5SoftAlarmLow.getCurrentValue() );

        // The bundle is built only after both copies; 5 is this fragment's input number, matching
        // 6 and 7 in the sibling fragments.
        return status.getWriteBundle( 5 );
    }
}
