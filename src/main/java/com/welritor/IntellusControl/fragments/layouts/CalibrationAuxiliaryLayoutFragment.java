/*
 * Lets the user edit the day and night auxiliary calibration offsets through two number pickers.
 * onCreateView records the view, dataset, command and layout ids and then hands off to the base
 * fragment. loadDataset wraps a successful dataset in a CalibrationStatus and builds both pickers
 * from its current offsets, labelled from string resources and using the configured auxiliary
 * units. updateViewModel copies the picker values into a fresh CalibrationStatus and returns its
 * write bundle, so it relies on loadDataset having created both pickers first.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.viewmodels.CalibrationStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

/**
 * Calibration layout
 */
public class CalibrationAuxiliaryLayoutFragment extends BaseDataLayoutFragment {

    /**
     * Picker for the day offset; it stays null until loadDataset runs with a successful dataset
     * and an attached activity.
     */
    private NumberPickerFragment dayAuxOffset;
    private NumberPickerFragment nightAuxOffset;

    public CalibrationAuxiliaryLayoutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These ids are assigned before super.onCreateView so they are already set when the base
        // implementation runs.
        idView = R.id.layout_calibration_auxiliary;
        idDataset = 39;
        idCommand = 1;
        idLayout = R.layout.fragment_calibration_auxiliary;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadDataset(DatasetViewModel dataset) {
        // A null or unsuccessful dataset leaves the pickers as they were, so nothing is built from
        // a failed read.
        if(dataset != null && dataset.success()) {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                // Both pickers below read the same auxUnits configuration parameter for their unit
                // text.
                ChamberConfiguration config = new ChamberConfiguration(activity);
                CalibrationStatus status = new CalibrationStatus(dataset, config);
                dayAuxOffset = setupPicker(status.getDayAuxOffset(), R.string.label_calibration_day_auxiliary_offset,
                        "dayAuxOffset", config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits"));
                nightAuxOffset = setupPicker(status.getNightAuxOffset(), R.string.label_calibration_night_auxiliary_offset,
                        "nightAuxOffset", config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits"));
            }
        }
    }

    /**
     * Setup a number picker for editing a parameter
     *
     * @param current Current value
     * @param labelId Resource id of label
     * @param fragmentTag identifier
     * @param units abbreviation
     */
    private NumberPickerFragment setupPicker(SettingUnit current, int labelId, String
            fragmentTag, String units) {
        // getActivity() is dereferenced here without a check; the only caller has already
        // confirmed the activity is non-null.
        Bundle args = makeNumberPickerArgs(current,
                getActivity().getString(labelId), units);

        // The distinct tags, such as dayAuxOffset and nightAuxOffset, keep the two pickers apart
        // in the child fragment manager.
        return setupNumberPickerFragment(args, fragmentTag, getChildFragmentManager());
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel dataset) {
        // The status is rebuilt from the dataset passed in, and only the two auxiliary offsets are
        // overwritten before writing.
        ChamberConfiguration config = new ChamberConfiguration(getActivity());
        CalibrationStatus status = new CalibrationStatus(dataset, config);

        // Update
        status.setDayAuxOffset(dayAuxOffset.getCurrentValue());
        status.setNightAuxOffset(nightAuxOffset.getCurrentValue());

        // This screen passes 3 to getWriteBundle, while the sibling calibration screens pass their
        // own values.
        return status.getWriteBundle(3);
    }
}
