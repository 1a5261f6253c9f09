/*
 * Builds the input 4 alarm screen with soft high and soft low pickers. loadDataset reads limits
 * and enable flags from the view model through AlarmConfigStatus and labels the pickers with the
 * input 4 units from the chamber configuration. updateViewModel copies the picker values into a
 * new AlarmConfigStatus and returns its write bundle. The picker fields, set only by loadDataset,
 * link the two calls.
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

public class AlarmInput4LayoutFragment extends BaseDataLayoutFragment {

    private NumberPickerFragment input4SoftAlarmHigh;
    private NumberPickerFragment input4SoftAlarmLow;

    public AlarmInput4LayoutFragment(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These ids are set in onCreate, which the fragment lifecycle runs before onCreateView.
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
            ChamberConfiguration cc = new ChamberConfiguration(getActivity());
            // The units label is read from the chamber configuration's input 4 parameter and shown
            // on both pickers.
            String temperatureUnits = cc.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units");
            AlarmConfigStatus status = new AlarmConfigStatus(invm, cc);

            FragmentManager mFragmentManager = getChildFragmentManager();
            SettingUnit mSettingUnit;

            mSettingUnit = status.getInput4SoftAlarmHigh();
            String softAlarmHigh = getResources().getString(R.string.alarm_settings_alarm_high);
            // The high picker gets the low setting's current view-model value with its own
            // maximum. A low of 5 and a maximum of 100 gives it 5 and 100.
            Bundle b = makeWarningPickerArgs(mSettingUnit, softAlarmHigh, temperatureUnits, status.getInput4SoftAlarmLow().getCurrentValue(), mSettingUnit.getMaximum());
            input4SoftAlarmHigh = setupNumberPickerFragment(b, "input4SoftAlarmHigh", mFragmentManager);
            // Each picker's visibility is tied to the matching alarm's enable flag in the status.
            setVisibility(input4SoftAlarmHigh, status.isInput4AlarmHighEnabled());

            mSettingUnit = status.getInput4SoftAlarmLow();
            String softAlarmLow = getResources().getString(R.string.alarm_settings_alarm_low);
            // The low picker gets its own minimum with the high setting's current view-model
            // value. That value is taken from the status rather than from the picker built above.
            b = makeWarningPickerArgs(mSettingUnit, softAlarmLow, temperatureUnits, mSettingUnit.getMinimum(), status.getInput4SoftAlarmHigh().getCurrentValue());
            input4SoftAlarmLow = setupNumberPickerFragment(b, "input4SoftAlarmLow", mFragmentManager);
            setVisibility(input4SoftAlarmLow, status.isInput4AlarmLowEnabled());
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

        tmpObj = status.getInput4SoftAlarmHigh();
        tmpPicker = input4SoftAlarmHigh;
        // Until loadDataset runs the picker fields are null. A missing unit or picker leaves that
        // setting at the view model's value.
        if (tmpPicker != null && tmpObj != null){
            tmpObj.setCurrentValue(tmpPicker.getCurrentValue());
        }

        tmpObj = status.getInput4SoftAlarmLow();
        tmpPicker = input4SoftAlarmLow;
        if (tmpPicker != null && tmpObj != null){
            tmpObj.setCurrentValue(tmpPicker.getCurrentValue());
        }

        // The bundle is built after both settings are copied, so it carries the picker values.
        Bundle outgoingBundle = status.getWriteBundle(4);
        return outgoingBundle;
    }

}
