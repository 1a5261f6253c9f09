/*
 * Shows the day and night relative humidity calibration offsets in two number pickers and writes
 * the edited values back. onCreateView sets this screen's view, dataset, command and layout ids
 * before delegating to the base fragment. loadDataset reads both offsets from a CalibrationStatus
 * built over a successful dataset and labels them with humidity units from string resources.
 * updateViewModel pushes the picker values into a new CalibrationStatus and returns its write
 * bundle, so loadDataset must already have created both pickers.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.viewmodels.CalibrationStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

/**
 * Calibration layout
 */
public class CalibrationHumidityLayoutFragment extends BaseDataLayoutFragment {

    /**
     * Picker for the day humidity offset; it is null until loadDataset succeeds.
     */
    private NumberPickerFragment dayRhOffset;
    private NumberPickerFragment nightRhOffset;

    public CalibrationHumidityLayoutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These ids are set before calling super so the base onCreateView sees this screen's
        // values.
        idView = R.id.layout_calibration_humidity;
        idDataset = 39;
        idCommand = 1;
        idLayout = R.layout.fragment_calibration_humidity;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadDataset(DatasetViewModel dataset) {
        // The activity check is folded into one condition: without a successful dataset and an
        // attached activity, no pickers are created.
        if (dataset != null && dataset.success() && getActivity() != null) {
            ChamberConfiguration config = new ChamberConfiguration(getActivity());
            CalibrationStatus status = new CalibrationStatus(dataset, config);
            dayRhOffset = setupPicker(status.getDayRhOffset(), R.string.label_calibration_day_humidity_offset,
                    "dayRhOffset", R.string.label_units_humidity);
            nightRhOffset = setupPicker(status.getNightRhOffset(), R.string.label_calibration_night_humidity_offset,
                    "nightRhOffset", R.string.label_units_humidity);
        }
    }

    /**
     * Setup a number picker for editing a parameter
     *
     * @param current     Current value
     * @param labelId     Resource id of label
     * @param fragmentTag identifier
     * @param unitsId     Resource id of units abbreviation
     */
    private NumberPickerFragment setupPicker(SettingUnit current, int labelId, String
                                           fragmentTag, int unitsId) {
        // Unlike a configured unit string, the units here come from a string resource, so both
        // label and units resolve through the activity.
        Bundle args = makeNumberPickerArgs(current,
                getActivity().getString(labelId), getActivity().getString(unitsId));

        // Each tag, dayRhOffset or nightRhOffset, identifies its picker inside the child fragment
        // manager.
        return setupNumberPickerFragment(args, fragmentTag, getChildFragmentManager());
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel dataset) {
        ChamberConfiguration config = new ChamberConfiguration(getActivity());
        // A fresh status over the given dataset receives only the two humidity offsets; the other
        // values come from the dataset as received.
        CalibrationStatus status = new CalibrationStatus(dataset, config);

        // Update
        status.setDayRhOffset(dayRhOffset.getCurrentValue());
        status.setNightRhOffset(nightRhOffset.getCurrentValue());

        // This screen passes 2 to getWriteBundle, distinguishing its write from the other
        // calibration screens.
        return status.getWriteBundle(2);
    }
}
