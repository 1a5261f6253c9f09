/*
 * Builds the humidity alarm screen with two pickers, soft high and soft low. loadDataset fills
 * them from the view model through AlarmConfigStatus and ties each one's visibility to its alarm's
 * enable flag. updateViewModel copies their values into a new AlarmConfigStatus and returns its
 * write bundle. The picker fields must be set by loadDataset before updateViewModel can carry any
 * picker value.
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

public class AlarmHumidityLayoutFragment extends BaseDataLayoutFragment {

    private NumberPickerFragment rhSoftAlarmHigh;
    private NumberPickerFragment rhSoftAlarmLow;

    public AlarmHumidityLayoutFragment(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, which the fragment lifecycle runs ahead of onCreateView.
        idView = R.id.fragment_alarm_humidity_layout;
        idDataset = 23;
        idCommand = 1;
        idLayout = R.layout.fragment_alarm_humidity;

    }

    /** Sets up the alarm pickers from the view model information
     *
     */
    @Override
    public void loadDataset(DatasetViewModel invm){
        if (null != invm) {
            // Despite its name, this holds the humidity units label from resources, used on both
            // pickers.
            String temperatureUnits = getResources().getString(R.string.label_units_humidity);
            AlarmConfigStatus status = new AlarmConfigStatus(invm, new ChamberConfiguration(getActivity()));

            FragmentManager mFragmentManager = getChildFragmentManager();
            SettingUnit mSettingUnit;

            mSettingUnit = status.getRhSoftAlarmHigh();
            String softAlarmHigh = getResources().getString(R.string.alarm_settings_alarm_high);
            // The high picker is given the low setting's current view-model value and its own
            // maximum. With a low of 20 and a maximum of 95, it receives 20 and 95.
            Bundle b = makeWarningPickerArgs(mSettingUnit, softAlarmHigh, temperatureUnits, status.getRhSoftAlarmLow().getCurrentValue(), mSettingUnit.getMaximum());
            rhSoftAlarmHigh = setupNumberPickerFragment(b, "rhSoftAlarmHigh", mFragmentManager);
            setVisibility(rhSoftAlarmHigh, status.isRhAlarmHighEnabled());

            mSettingUnit = status.getRhSoftAlarmLow();
            String softAlarmLow = getResources().getString(R.string.alarm_settings_alarm_low);
            // The low picker gets its own minimum and the high setting's current view-model value.
            b = makeWarningPickerArgs(mSettingUnit, softAlarmLow, temperatureUnits, mSettingUnit.getMinimum(), status.getRhSoftAlarmHigh().getCurrentValue());
            rhSoftAlarmLow = setupNumberPickerFragment(b, "rhSoftAlarmLow", mFragmentManager);
            setVisibility(rhSoftAlarmLow, status.isRhAlarmLowEnabled());
        }
    }

    /** Takes the multiple pickers and writes out a bundle describing the requested new settings
     *
     * @return  The arguments bundle to write a dataset to a chamber
     */
    @Override
    public Bundle updateViewModel(DatasetViewModel invm){
        ChamberConfiguration cc = new ChamberConfiguration(getActivity());
        AlarmConfigStatus status = new AlarmConfigStatus(invm, new ChamberConfiguration(getActivity()));

        // now we need to write out the arguments from the recorded values and build
        //  the filled arguments bundle
        SettingUnit tmpObj;
        NumberPickerFragment tmpPicker;

        tmpObj = status.getRhSoftAlarmHigh();
        tmpPicker = rhSoftAlarmHigh;
        // A null picker means loadDataset has not run. A null unit or picker leaves that setting
        // at the view model's value.
        if (tmpPicker != null && tmpObj != null){
            tmpObj.setCurrentValue(tmpPicker.getCurrentValue());
        }

        tmpObj = status.getRhSoftAlarmLow();
        tmpPicker = rhSoftAlarmLow;
        if (tmpPicker != null && tmpObj != null){
            tmpObj.setCurrentValue(tmpPicker.getCurrentValue());
        }

        // The write bundle is built only after both settings are updated.
        Bundle outgoingBundle = status.getWriteBundle(2);
        return outgoingBundle;
    }

}
