/*
 * Lets the user calibrate input 7 by editing a day offset and a night offset in two number
 * pickers. onCreateView stores the ids for this screen and then calls the base fragment, sharing
 * dataset 40 with the other numbered-input screens. loadDataset builds a CalibrationStatus from a
 * successful dataset and creates the pickers, labelling them by passing getInputNLabel the
 * configured input 7 name key with a day or night string resource, and taking units from the input
 * 7 units parameter. updateViewModel writes the picker values into a new CalibrationStatus and
 * returns its write bundle, relying on loadDataset having set both pickers.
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
public class CalibrationInput7LayoutFragment extends BaseDataLayoutFragment {

    /**
     * Day offset picker for input 7; it is null until loadDataset succeeds with an attached
     * activity.
     */
    private NumberPickerFragment dayOffset;
    private NumberPickerFragment nightOffset;

    public CalibrationInput7LayoutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The ids must be in place before super.onCreateView runs, which is why super is called
        // last.
        idView = R.id.layout_calibration_input7;
        idDataset = 40;
        idCommand = 1;
        idLayout = R.layout.fragment_calibration_input7;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadDataset(DatasetViewModel dataset) {
        // Nothing is built when the dataset is null or unsuccessful, or when the fragment has no
        // activity.
        if(dataset != null && dataset.success()) {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                ChamberConfiguration config = new ChamberConfiguration(activity);
                CalibrationStatus status = new CalibrationStatus(dataset, config);
                // The label key and units key both refer to input 7; the day and night pickers
                // differ only in the string resource and tag.
                dayOffset = setupPicker(status.getDayInput7Offset(),
                        getInputNLabel(config, "com.welritor.IntellusControl.ChamberConfiguration.input7Name", R.string
                                .label_calibration_day_inputn_offset), "dayInput7Offset",
                        config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units"));
                nightOffset = setupPicker(status.getNightInput7Offset(),
                        getInputNLabel(config, "com.welritor.IntellusControl.ChamberConfiguration.input7Name", R.string
                                .label_calibration_night_inputn_offset), "nightInput7Offset",
                        config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units"));
            }
        }
    }

    /**
     * Setup a number picker for editing a parameter
     *
     * @param current Current value
     * @param label Label text
     * @param fragmentTag identifier
     * @param units abbreviation
     */
    private NumberPickerFragment setupPicker(SettingUnit current, String label, String
            fragmentTag, String units) {
        // The label arrives already resolved, so this needs no activity lookup of its own.
        Bundle args = makeNumberPickerArgs(current, label, units);

        // Tags dayInput7Offset and nightInput7Offset keep the two pickers distinct in the child
        // fragment manager.
        return setupNumberPickerFragment(args, fragmentTag, getChildFragmentManager());
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel dataset) {
        ChamberConfiguration config = new ChamberConfiguration(getActivity());
        // The status is rebuilt from the dataset passed in, and only the input 7 day and night
        // offsets are replaced.
        CalibrationStatus status = new CalibrationStatus(dataset, config);

        // Update
        status.setDayInput7Offset(dayOffset.getCurrentValue());
        status.setNightInput7Offset(nightOffset.getCurrentValue());

        // 7 is the argument this screen gives getWriteBundle, matching its input number.
        return status.getWriteBundle(7);
    }
}
