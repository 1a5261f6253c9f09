/*
 * Shows the temperature alarm settings of a cached dataset as child picker fragments and turns the
 * user's choices back into a write bundle. loadDataset wraps the dataset in an AlarmConfigStatus,
 * builds or reuses one tagged picker per setting, and shows or hides each one by its enable flag.
 * Safety and deviation pickers are built only when the password's security level allows it, and
 * the second safety pair only when the chamber generation is not 1. updateViewModel reads the
 * pickers back into a fresh AlarmConfigStatus over the same dataset and returns its write bundle.
 * The picker fields are the state both methods share, and a field that loadDataset left null is
 * skipped on save.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.viewmodels.AlarmConfigStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class AlarmTemperatureLayoutFragment extends BaseDataLayoutFragment {
    /**
     * Picker references stay null until loadDataset creates them and are only ever reassigned, so
     * they keep the picker from an earlier load; updateViewModel skips any that are null.
     */
    private NumberPickerFragment tempSafetyAlarm1High;
    private NumberPickerFragment tempSafetyAlarm1Low;
    private NumberPickerFragment tempSafetyAlarm2High;
    private NumberPickerFragment tempSafetyAlarm2Low;
    private NumberPickerFragment tempSoftAlarmHigh;
    private NumberPickerFragment tempSoftAlarmLow;
    /**
     * Its change listener shows or hides the four deviation pickers as the user toggles it, before
     * anything is saved.
     */
    private OnOffPickerFragment tempDeviationEnabled;
    private NumberPickerFragment tempDeviationAlarmHigh;
    private NumberPickerFragment tempDeviationAlarmLow;
    private OnOffPickerFragment tempDeviationLatching;
    private OnOffPickerFragment tempDeviationBuzzer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // idView is the container the pickers are added to and idLayout is the layout inflated in
        // onCreateView, so both must be set here before the base class creates the view.
        idView = R.id.fragment_alarm_temperature_layout;
        // idDataset selects the cached dataset that is loaded and saved, and together with
        // idCommand it forms the read request that BaseDataLayoutFragment sends after a save.
        idDataset = 23;
        idCommand = 1;
        idLayout = R.layout.fragment_alarm_temperature;
    }

    /**
     * Called on resume and on cancel with the cached dataset; a null dataset leaves every picker
     * as it is.
     */
    @Override
    public void loadDataset(DatasetViewModel dataset) {

        if (dataset != null) {
            ChamberConfiguration chamberConfig = new ChamberConfiguration(getActivity());

            int unitResourceId = R.string.label_units_celcius;
            // Any units value other than 0 selects the Fahrenheit label; here it changes only the
            // unit text passed to each picker.
            if (chamberConfig.getUnits() != 0 ) unitResourceId = R.string.label_units_farenheit;
            String units = getResources().getString(unitResourceId);

            AlarmConfigStatus alarmConfigStatus = new AlarmConfigStatus(dataset, new ChamberConfiguration(getActivity()));
            FragmentManager fragmentManager = getChildFragmentManager();
            Bundle args;

            // The level is worked out from the password the application holds at this moment, so
            // it is read again on every load.
            int secLevel = chamberConfig.getSecurity().getSecurityLevelForPassword(getApp().getPassword());
            // Security levels 3 and -1 hide the safety and deviation settings
            boolean canModify = (secLevel != 3 && secLevel != -1);

            // When this is false the safety and deviation fields are not reassigned and no picker
            // fragments are added for them.
            if(canModify) {
                SettingUnit tempSafetyAlarm1HighSettings = alarmConfigStatus.getTempSafetyAlarm1High();
                SettingUnit tempSafetyAlarm1LowSettings = alarmConfigStatus.getTempSafetyAlarm1Low();

                // For the high picker the warning bounds run from the low setting's current value
                // up to the high setting's maximum, so a low of 10 and a maximum of 150 give
                // 10..150. The low picker mirrors this, from its own minimum up to the high
                // setting's current value. Both bounds are taken once, at load time.
                args = makeWarningPickerArgs(tempSafetyAlarm1HighSettings,
                        getResources().getString(R.string.alarm_settings_safety_alarm_high),
                        units, tempSafetyAlarm1LowSettings.getCurrentValue(), tempSafetyAlarm1HighSettings.getMaximum());
                // The tag must stay the same between loads so that the existing picker is found
                // and given new arguments instead of a second one being added.
                tempSafetyAlarm1High = setupNumberPickerFragment(args, "tempSafetyAlarm1High", fragmentManager);

                args = makeWarningPickerArgs(tempSafetyAlarm1LowSettings,
                        getResources().getString(R.string.alarm_settings_safety_alarm_low),
                        units, tempSafetyAlarm1LowSettings.getMinimum(), tempSafetyAlarm1HighSettings.getCurrentValue());
                tempSafetyAlarm1Low = setupNumberPickerFragment(args, "tempSafetyAlarm1Low", fragmentManager);
                // Both safety pairs follow the single safety enable flag, and updateViewModel
                // tests that same flag, so hidden safety pickers are not read back.
                setVisibility(tempSafetyAlarm1High, alarmConfigStatus.isTemperatureSafetyAlarmEnabled());
                setVisibility(tempSafetyAlarm1Low, alarmConfigStatus.isTemperatureSafetyAlarmEnabled());

                SettingUnit tempSafetyAlarm2HighSettings = alarmConfigStatus.getTempSafetyAlarm2High();
                SettingUnit tempSafetyAlarm2LowSettings = alarmConfigStatus.getTempSafetyAlarm2Low();

                // On generation 1 the second pair is never built, so its fields stay unset and
                // updateViewModel skips them.
                if (chamberConfig.getGeneration() != 1) {
                    args = makeWarningPickerArgs(tempSafetyAlarm2HighSettings,
                            getResources().getString(R.string.alarm_settings_safety_limit_2_high),
                            units, tempSafetyAlarm2LowSettings.getCurrentValue(), tempSafetyAlarm2HighSettings.getMaximum());
                    tempSafetyAlarm2High = setupNumberPickerFragment(args, "tempSafetyAlarm2High", fragmentManager);

                    args = makeWarningPickerArgs(tempSafetyAlarm2LowSettings,
                            getResources().getString(R.string.alarm_settings_safety_limit_2_low),
                            units, tempSafetyAlarm2LowSettings.getMinimum(), tempSafetyAlarm2HighSettings.getCurrentValue());
                    tempSafetyAlarm2Low = setupNumberPickerFragment(args, "tempSafetyAlarm2Low", fragmentManager);
                    setVisibility(tempSafetyAlarm2High, alarmConfigStatus.isTemperatureSafetyAlarmEnabled());
                    setVisibility(tempSafetyAlarm2Low, alarmConfigStatus.isTemperatureSafetyAlarmEnabled());
                }
            }

            // The soft alarm pickers are built at every security level, and each one is shown by
            // its own enable flag.
            SettingUnit tempSoftAlarmHighSettings = alarmConfigStatus.getTempSoftAlarmHigh();
            SettingUnit tempSoftAlarmLowSettings = alarmConfigStatus.getTempSoftAlarmLow();

            args = makeWarningPickerArgs(tempSoftAlarmHighSettings,
                    getResources().getString(R.string.alarm_settings_alarm_high),
                    units, tempSoftAlarmLowSettings.getCurrentValue(), tempSoftAlarmHighSettings.getMaximum() );
            tempSoftAlarmHigh = setupNumberPickerFragment(args,"tempSoftAlarmHigh",fragmentManager);
            setVisibility(tempSoftAlarmHigh, alarmConfigStatus.isTempSoftAlarmHighEnabled());

            args = makeWarningPickerArgs(tempSoftAlarmLowSettings,
                    getResources().getString(R.string.alarm_settings_alarm_low),
                    units, tempSoftAlarmLowSettings.getMinimum(), tempSoftAlarmHighSettings.getCurrentValue() );
            tempSoftAlarmLow = setupNumberPickerFragment(args,"tempSoftAlarmLow",fragmentManager);
            setVisibility(tempSoftAlarmLow, alarmConfigStatus.isTempSoftAlarmLowEnabled());

            if(canModify) {
                // The switch starts from the stored enable flag, and its later state is what
                // updateViewModel writes back.
                args = OnOffPickerFragment.makeArgs(getResources().getString(R.string.alarm_settings_deviation_enabled), alarmConfigStatus.isTempDeviationAlarmEnabled());
                tempDeviationEnabled = setupOnOffPickerFragment(args, "tempDeviationEnabled", fragmentManager);
                // The listener reads the fields when it fires, so it acts on whichever pickers the
                // latest load assigned.
                tempDeviationEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setDeviationVisibility(isChecked);
                    }
                });

                SettingUnit tempDeviationAlarmHighSettings = alarmConfigStatus.getTempDeviationAlarmHigh();
                SettingUnit tempDeviationAlarmLowSettings = alarmConfigStatus.getTempDeviationAlarmLow();

                args = makeWarningPickerArgs(tempDeviationAlarmHighSettings,
                        getResources().getString(R.string.alarm_settings_deviation_alarm_high),
                        units, tempDeviationAlarmLowSettings.getCurrentValue(), tempDeviationAlarmHighSettings.getMaximum());
                tempDeviationAlarmHigh = setupNumberPickerFragment(args, "tempDeviationAlarmHigh", fragmentManager);

                args = makeWarningPickerArgs(tempDeviationAlarmLowSettings,
                        getResources().getString(R.string.alarm_settings_deviation_alarm_low),
                        units, tempDeviationAlarmLowSettings.getMinimum(), tempDeviationAlarmHighSettings.getCurrentValue());
                tempDeviationAlarmLow = setupNumberPickerFragment(args, "tempDeviationAlarmLow", fragmentManager);

                args = OnOffPickerFragment.makeArgs(getResources().getString(R.string.alarm_settings_deviation_latching), alarmConfigStatus.getTempDeviationLatching());
                tempDeviationLatching = setupOnOffPickerFragment(args, "tempDeviationLatching", fragmentManager);

                args = OnOffPickerFragment.makeArgs(getResources().getString(R.string.alarm_settings_deviation_buzzer), alarmConfigStatus.getTempDeviationBuzzer());
                tempDeviationBuzzer = setupOnOffPickerFragment(args, "tempDeviationBuzzer", fragmentManager);

                // Sets the starting visibility from the stored flag; the listener above handles
                // later toggles.
                setDeviationVisibility(alarmConfigStatus.isTempDeviationAlarmEnabled());
            }
        }
    }

    /**
     * Goes through setVisibility, which ignores null fields, so pickers not built yet are passed
     * over; each picker gets its own committed transaction.
     */
    protected void setDeviationVisibility(boolean visible) {
        setVisibility(tempDeviationAlarmHigh, visible);
        setVisibility(tempDeviationAlarmLow, visible);
        setVisibility(tempDeviationLatching, visible);
        setVisibility(tempDeviationBuzzer, visible);
    }

    /**
     * Copies picker values into the SettingUnit objects of a new AlarmConfigStatus over the given
     * dataset and returns its write bundle. Because sendMultipleUpdates stays false here, onCommit
     * calls this once per save.
     */
    @Override
    public Bundle updateViewModel(DatasetViewModel dataset) {
        ChamberConfiguration chamberConfig = new ChamberConfiguration(getActivity());
        AlarmConfigStatus alarmConfigStatus = new AlarmConfigStatus(dataset, new ChamberConfiguration(getActivity()));

        // Safety values are copied only while the stored safety flag is set, the same flag that
        // decided their visibility in loadDataset.
        if (alarmConfigStatus.isTemperatureSafetyAlarmEnabled()) {
            SettingUnit tempSafetyAlarm1HighSettings = alarmConfigStatus.getTempSafetyAlarm1High();
            // Both the picker and the setting must exist, since pickers can be missing at a
            // restricted security level or on generation 1.
            if (tempSafetyAlarm1High != null && tempSafetyAlarm1HighSettings != null)
                tempSafetyAlarm1HighSettings.setCurrentValue(tempSafetyAlarm1High.getCurrentValue());

            SettingUnit tempSafetyAlarm1LowSettings = alarmConfigStatus.getTempSafetyAlarm1Low();
            if(tempSafetyAlarm1Low != null && tempSafetyAlarm1LowSettings != null)
                tempSafetyAlarm1LowSettings.setCurrentValue(tempSafetyAlarm1Low.getCurrentValue());

            SettingUnit tempSafetyAlarm2HighSettings = alarmConfigStatus.getTempSafetyAlarm2High();
            if(tempSafetyAlarm2High != null && tempSafetyAlarm2HighSettings != null)
                tempSafetyAlarm2HighSettings.setCurrentValue(tempSafetyAlarm2High.getCurrentValue());

            SettingUnit tempSafetyAlarm2LowSettings = alarmConfigStatus.getTempSafetyAlarm2Low();
            if(tempSafetyAlarm2Low != null && tempSafetyAlarm2LowSettings != null)
                tempSafetyAlarm2LowSettings.setCurrentValue(tempSafetyAlarm2Low.getCurrentValue());
        }
        if (alarmConfigStatus.isTempSoftAlarmHighEnabled()) {

            SettingUnit tempSoftAlarmHighSettings = alarmConfigStatus.getTempSoftAlarmHigh();
            if(tempSoftAlarmHigh != null && tempSoftAlarmHighSettings != null)
                tempSoftAlarmHighSettings.setCurrentValue(tempSoftAlarmHigh.getCurrentValue());
        }
        if (alarmConfigStatus.isTempSoftAlarmLowEnabled()) {
            SettingUnit tempSoftAlarmLowSettings = alarmConfigStatus.getTempSoftAlarmLow();
            if(tempSoftAlarmLow != null && tempSoftAlarmLowSettings != null)
                tempSoftAlarmLowSettings.setCurrentValue(tempSoftAlarmLow.getCurrentValue());
        }
        // The enable flag is written first so that the test below sees the switch's state rather
        // than the stored one; switching it off therefore skips copying the four deviation values.
        if(tempDeviationEnabled != null) {
            alarmConfigStatus.setTempDeviationAlarmEnabled(tempDeviationEnabled.isOn());
        }
        if(alarmConfigStatus.isTempDeviationAlarmEnabled()) {
            SettingUnit tempDeviationAlarmHighSettings = alarmConfigStatus.getTempDeviationAlarmHigh();
            if(tempDeviationAlarmHigh != null && tempDeviationAlarmHighSettings != null)
                tempDeviationAlarmHighSettings.setCurrentValue(tempDeviationAlarmHigh.getCurrentValue());

            SettingUnit tempDeviationAlarmLowSettings = alarmConfigStatus.getTempDeviationAlarmLow();
            if(tempDeviationAlarmLow != null && tempDeviationAlarmLowSettings != null)
                tempDeviationAlarmLowSettings.setCurrentValue(tempDeviationAlarmLow.getCurrentValue());

            if(tempDeviationLatching != null) {
                alarmConfigStatus.setTempDeviationLatching(tempDeviationLatching.isOn());
            }

            if(tempDeviationBuzzer != null) {
                alarmConfigStatus.setTempDeviationBuzzer(tempDeviationBuzzer.isOn());
            }
        }
        // Whatever this returns is what onCommit sends as the write message, and a null result
        // sends nothing.
        return alarmConfigStatus.getWriteBundle(1);
    }
}
