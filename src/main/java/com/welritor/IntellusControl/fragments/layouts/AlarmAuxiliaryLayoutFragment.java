/*
 * Builds the auxiliary alarm screen. loadDataset reads the view model through AlarmConfigStatus
 * and creates four number pickers for the auxiliary safety and soft high and low limits.
 * updateViewModel later copies the pickers' values into a fresh AlarmConfigStatus and returns its
 * write bundle. The picker fields link the two calls, so loadDataset must run before
 * updateViewModel can carry any picker value.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.viewmodels.AlarmConfigStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class AlarmAuxiliaryLayoutFragment extends BaseDataLayoutFragment {

    private NumberPickerFragment auxSafetyAlarmHigh;
    private NumberPickerFragment auxSafetyAlarmLow;

    private NumberPickerFragment auxSoftAlarmHigh;
    private NumberPickerFragment auxSoftAlarmLow;

    public AlarmAuxiliaryLayoutFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view id, dataset and command numbers and layout are set in onCreate, which the
        // fragment lifecycle runs before onCreateView.
        idView = R.id.fragment_alarm_auxiliary_layout;
        idDataset = 23;
        idCommand = 1;
        idLayout = R.layout.fragment_alarm_auxiliary;
    }

    /** Sets up the alarm pickers from the view model information
     *
     */
    @Override
    public void loadDataset(DatasetViewModel invm){
        if (null != invm) {
            ChamberConfiguration cc = new ChamberConfiguration(getActivity());
            // The auxiliary units string comes from the chamber configuration and labels all four
            // pickers.
            String auxUnits = cc.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits");

            AlarmConfigStatus status = new AlarmConfigStatus(invm, cc);

            FragmentManager mFragmentManager = getChildFragmentManager();
            SettingUnit mSettingUnit;

            String temperatureUnits = auxUnits;

            mSettingUnit = status.getAuxSafetyAlarmHigh();
            String safetyAlarmHigh = getResources().getString(R.string.alarm_settings_safety_alarm_high);
            // Each high picker is given the matching low setting's current view-model value and
            // its own maximum. With a low of 10 and a maximum of 50, the high safety picker
            // receives 10 and 50.
            Bundle b = makeWarningPickerArgs(mSettingUnit, safetyAlarmHigh, temperatureUnits, status.getAuxSafetyAlarmLow().getCurrentValue(), mSettingUnit.getMaximum());
            auxSafetyAlarmHigh = setupNumberPickerFragment(b, "auxSafetyAlarmHigh", mFragmentManager);

            mSettingUnit = status.getAuxSafetyAlarmLow();
            String safetyAlarmLow = getResources().getString(R.string.alarm_settings_safety_alarm_low);
            // The low picker mirrors this with its own minimum and the high setting's current
            // view-model value, not the value of the picker just made.
            b = makeWarningPickerArgs(mSettingUnit, safetyAlarmLow, temperatureUnits, mSettingUnit.getMinimum(), status.getAuxSafetyAlarmHigh().getCurrentValue());
            auxSafetyAlarmLow = setupNumberPickerFragment(b, "auxSafetyAlarmLow", mFragmentManager);

            // For any generation other than 1 or 2, this code sets no visibility on the safety
            // pickers.
            if (cc.getGeneration() == 1) {
                // Generation 1 shows the safety alarms when they are enabled
                setVisibility(auxSafetyAlarmHigh, status.isAuxiliarySafetyAlarmEnabled());
                setVisibility(auxSafetyAlarmLow, status.isAuxiliarySafetyAlarmEnabled());
            } else if (cc.getGeneration() == 2){
                // Generation 2 hides the safety alarms
                setVisibility(auxSafetyAlarmHigh, false);
                setVisibility(auxSafetyAlarmLow, false);
            }

            mSettingUnit = status.getAuxSoftAlarmHigh();
            String softAlarmHigh = getResources().getString(R.string.alarm_settings_alarm_high);
            b = makeWarningPickerArgs(mSettingUnit, softAlarmHigh, temperatureUnits, status.getAuxSoftAlarmLow().getCurrentValue(), mSettingUnit.getMaximum());
            auxSoftAlarmHigh = setupNumberPickerFragment(b, "auxSoftAlarmHigh", mFragmentManager);
            // Unlike the safety pickers, each soft picker's visibility is tied to its own enable
            // flag whatever the generation.
            setVisibility(auxSoftAlarmHigh, status.isAuxAlarmHighEnabled());

            mSettingUnit = status.getAuxSoftAlarmLow();
            String softAlarmLow = getResources().getString(R.string.alarm_settings_alarm_low);
            b = makeWarningPickerArgs(mSettingUnit, softAlarmLow, temperatureUnits, mSettingUnit.getMinimum(), status.getAuxSoftAlarmHigh().getCurrentValue());
            auxSoftAlarmLow = setupNumberPickerFragment(b, "auxSoftAlarmLow", mFragmentManager);
            setVisibility(auxSoftAlarmLow, status.isAuxAlarmLowEnabled());
        }
    }

    /** Takes the multiple pickers and writes out a bundle describing the requested new settings
     *
     * @return  The arguments bundle to write a dataset to a chamber
     */
    @Override
    public Bundle updateViewModel(DatasetViewModel invm){
        ChamberConfiguration cc = new ChamberConfiguration(getActivity());
        // A new AlarmConfigStatus is built over the passed view model, so the values set below go
        // into that status and its write bundle.
        AlarmConfigStatus status = new AlarmConfigStatus(invm, cc);

        // now we need to write out the arguments from the recorded values and build
        //  the filled arguments bundle
        SettingUnit tmpObj;
        NumberPickerFragment tmpPicker;

        tmpObj = status.getAuxSafetyAlarmHigh();
        tmpPicker = auxSafetyAlarmHigh;
        // The picker stays null if loadDataset never ran, and the check allows the status to
        // return no unit. In either case that setting keeps the view model's value.
        if (tmpPicker != null && tmpObj != null){
            tmpObj.setCurrentValue(tmpPicker.getCurrentValue());
        }

        tmpObj = status.getAuxSafetyAlarmLow();
        tmpPicker = auxSafetyAlarmLow;
        if (tmpPicker != null && tmpObj != null){
            tmpObj.setCurrentValue(tmpPicker.getCurrentValue());
        }

        tmpObj = status.getAuxSoftAlarmHigh();
        tmpPicker = auxSoftAlarmHigh;
        if (tmpPicker != null && tmpObj != null){
            tmpObj.setCurrentValue(tmpPicker.getCurrentValue());
        }

        tmpObj = status.getAuxSoftAlarmLow();
        tmpPicker = auxSoftAlarmLow;
        if (tmpPicker != null && tmpObj != null){
            tmpObj.setCurrentValue(tmpPicker.getCurrentValue());
        }

        // The write bundle is built from the status after all four settings are updated.
        Bundle outgoingBundle = status.getWriteBundle(3);
        return outgoingBundle;
    }
}
