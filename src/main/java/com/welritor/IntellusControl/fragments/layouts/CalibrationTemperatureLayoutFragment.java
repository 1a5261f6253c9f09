/*
 * Shows and edits temperature calibration offsets for dataset 39, in one of two modes: a day/night
 * pair of offsets (plus optional limit-2 offsets) or three day and night offset/point sets. A
 * spinner picks the mode, and the matching group of number pickers is shown while the other is
 * hidden. loadDataset builds the pickers from a CalibrationStatus decoded from the device response
 * and sets the spinner without reporting a change. updateViewModel turns picker values back into
 * write bundles: a single bundle for day/night, or a sequence of bundles for the multiple-offset
 * mode, stepped by currentMultipleOffsetIndex, which onCommit resets.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.SaveCancelFragment;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.viewmodels.CalibrationStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;

public class CalibrationTemperatureLayoutFragment extends BaseDataLayoutFragment {

    /**
     * Mode codes held in method; they run opposite to spinner positions, where position 0 is
     * day/night and position 1 is multiple offsets.
     */
    private static final int METHOD_MULTIPLE = 0;
    private static final int METHOD_DAY_NIGHT = 1;

    /**
     * Items come from methodList, so selection positions follow its insertion order.
     */
    private Spinner methodSpinner;
    private ArrayList<String> methodList;

    private NumberPickerFragment dayTempOffset;
    private NumberPickerFragment nightTempOffset;

    private NumberPickerFragment dayLimit2Offset;
    private NumberPickerFragment nightLimit2Offset;

    private NumberPickerFragment dayTempMultipleOffset1;
    private NumberPickerFragment dayTempMultipleOffset2;
    private NumberPickerFragment dayTempMultipleOffset3;
    private NumberPickerFragment nightTempMultipleOffset1;
    private NumberPickerFragment nightTempMultipleOffset2;
    private NumberPickerFragment nightTempMultipleOffset3;
    private NumberPickerFragment dayTempMultiplePoint1;
    private NumberPickerFragment dayTempMultiplePoint2;
    private NumberPickerFragment dayTempMultiplePoint3;
    private NumberPickerFragment nightTempMultiplePoint1;
    private NumberPickerFragment nightTempMultiplePoint2;
    private NumberPickerFragment nightTempMultiplePoint3;
    /**
     * While false, a mode change from the spinner still switches the visible picker group but does
     * not call valueChanged.
     */
    private boolean notifyMethodChange = true;

    private int method;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These ids are assigned ahead of super.onCreate, so they already hold these values while
        // it runs.
        idView = R.id.layout_calibration_temperature;
        idDataset = 39;
        idCommand = 1;
        idLayout = R.layout.fragment_calibration_temperature;
        super.onCreate(savedInstanceState);

        // Insertion order fixes the spinner positions: day/night is 0 and multiple offsets is 1;
        // getMethod compares labels, not positions.
        methodList = new ArrayList<>();
        methodList.add(getActivity().getString(R.string.label_calibration_day_night));
        methodList.add(getActivity().getString(R.string.label_calibration_multiple_offsets));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // Notification is paused while the adapter and listener are attached, then set back to its
        // earlier value rather than forced to true.
        boolean savedNotifyMethodChange = notifyMethodChange;
        notifyMethodChange = false;

        Log.i("CalibrationTemperatureLayoutFragment", "Begin setting up method spinner");
        methodSpinner = (Spinner) layout.findViewById(R.id.spinner_calibration_method);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.sequence_adapter_text, methodList);
        methodSpinner.setAdapter(adapter);

        methodSpinner.setOnItemSelectedListener(methodListener());
        Log.i("CalibrationTemperatureLayoutFragment", "Done setting up method spinner");

        notifyMethodChange = savedNotifyMethodChange;
        return layout;
    }

    @Override
    public void loadDataset(DatasetViewModel viewModel) {
        // Responses for any other dataset, or failed ones, are ignored, as are those arriving while
        // the fragment is detached; 39 must match the idDataset set in onCreate.
        if (viewModel == null || !viewModel.success() || viewModel.getDatasetId() != 39 || getActivity() == null)
            return;

        ChamberConfiguration config = new ChamberConfiguration(getActivity());

        CalibrationStatus data = new CalibrationStatus(viewModel, new ChamberConfiguration(getActivity()));

        // Units code 0 selects the Celsius label and any other code selects Fahrenheit; the label
        // is only passed on to the pickers for display.
        int id = config.getUnits() == 0 ? R.string.label_units_celcius : R.string.label_units_farenheit;
        String units = getResources().getString(id);

        getChildFragmentManager();

        // The spinner is moved to match the device, not by the user, so notification is paused for
        // this block.
        boolean savedNotifyMethodChange = notifyMethodChange;
        notifyMethodChange = false;
        Log.i("CalibrationTemperatureLayoutFragment", "Setting method from data");
        // Example: a device in multiple-offset mode gives spinner position 1 and method 0
        // (METHOD_MULTIPLE); setting oldPosition to the same position makes the listener see no
        // change when the selection callback arrives.
        if (data.isMultipleOffsets()) {
            methodSpinner.setSelection(1);
            method = 0;
            oldPosition = 1;
        } else {
            methodSpinner.setSelection(0);
            method = 1;
            oldPosition = 0;
        }
        Log.i("CalibrationTemperatureLayoutFragment", "End setting method from data");
        notifyMethodChange = savedNotifyMethodChange;

        // Each picker's initial visibility comes from the mode read here, so setVisibleSet is not
        // needed after a load.
        boolean multiple = data.isMultipleOffsets();
        boolean dayNight = !multiple;

        dayTempOffset = setupPicker(data.getDayTempOffset(), R.string.label_calibration_day_temperature_offset, "dayTempOffset", units, dayNight);
        nightTempOffset = setupPicker(data.getNightTempOffset(), R.string.label_calibration_night_temperature_offset, "nightTempOffset", units, dayNight);

        // Limit-2 pickers are only created when the response carries those values; otherwise the
        // fields stay as they were, and updateViewModel skips them when they are null.
        if (data.getDayLimit2Offset() != null)
            dayLimit2Offset = setupPicker(data.getDayLimit2Offset(), R.string.Label_calibration_day_limit2_offset, "dayLimit2Offset", units, dayNight);
        if (data.getNightLimit2Offset() != null)
            nightLimit2Offset = setupPicker(data.getNightLimit2Offset(), R.string.Label_calibration_night_limit2_offset, "nightLimit2Offset", units, dayNight);

        dayTempMultipleOffset1 = setupPicker(data.getDayTempMultipleOffset1(), R.string.label_calibration_day_temperature_offset_1, "dayTempMultipleOffset1", units, multiple);
        dayTempMultipleOffset2 = setupPicker(data.getDayTempMultipleOffset2(), R.string.label_calibration_day_temperature_offset_2, "dayTempMultipleOffset2", units, multiple);
        dayTempMultipleOffset3 = setupPicker(data.getDayTempMultipleOffset3(), R.string.label_calibration_day_temperature_offset_3, "dayTempMultipleOffset3", units, multiple);
        nightTempMultipleOffset1 = setupPicker(data.getNightTempMultipleOffset1(), R.string.label_calibration_night_temperature_offset_1, "nightTempMultipleOffset1", units, multiple);
        nightTempMultipleOffset2 = setupPicker(data.getNightTempMultipleOffset2(), R.string.label_calibration_night_temperature_offset_2, "nightTempMultipleOffset2", units, multiple);
        nightTempMultipleOffset3 = setupPicker(data.getNightTempMultipleOffset3(), R.string.label_calibration_night_temperature_offset_3, "nightTempMultipleOffset3", units, multiple);
        dayTempMultiplePoint1 = setupPicker(data.getDayTempMultiplePoint1(), R.string.label_calibration_day_temperature_point_1, "dayTempMultiplePoint1", units, multiple);
        dayTempMultiplePoint2 = setupPicker(data.getDayTempMultiplePoint2(), R.string.label_calibration_day_temperature_point_2, "dayTempMultiplePoint2", units, multiple);
        dayTempMultiplePoint3 = setupPicker(data.getDayTempMultiplePoint3(), R.string.label_calibration_day_temperature_point_3, "dayTempMultiplePoint3", units, multiple);
        nightTempMultiplePoint1 = setupPicker(data.getNightTempMultiplePoint1(), R.string.label_calibration_night_temperature_point_1, "nightTempMultiplePoint1", units, multiple);
        nightTempMultiplePoint2 = setupPicker(data.getNightTempMultiplePoint2(), R.string.label_calibration_night_temperature_point_2, "nightTempMultiplePoint2", units, multiple);
        nightTempMultiplePoint3 = setupPicker(data.getNightTempMultiplePoint3(), R.string.label_calibration_night_temperature_point_3, "nightTempMultiplePoint3", units, multiple);

    }

    /**
     * Builds picker arguments from the setting and its localized label, attaches the picker to the
     * child fragment manager under the tag, and applies the last argument as its visibility,
     * whatever the parameter name suggests.
     */
    private NumberPickerFragment setupPicker(SettingUnit msg, int id, String tag, String units, boolean dayNight) {
        Bundle bundle = makeNumberPickerArgs(msg, getActivity().getString(id), units);
        NumberPickerFragment picker = setupNumberPickerFragment(bundle, tag, getChildFragmentManager());
        setVisibility(picker, dayNight);
        return picker;
    }

    /**
     * Last spinner position acted on; it starts at 0 to match the spinner's first item, so the
     * initial selection of day/night is not treated as a change.
     */
    int oldPosition = 0;
    private AdapterView.OnItemSelectedListener methodListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("CalibrationTemperatureLayoutFragment", "In onItemSelected");
                // Repeated callbacks for the same position are ignored, so only a real switch
                // changes the picker group or reports an edit.
                if (position != oldPosition) {
                    // The mode comes from the selected label, not from position, because positions
                    // and mode codes are numbered in opposite orders.
                    method = getMethod(parent);
                    setVisibleSet(method);
                    if (notifyMethodChange) {
                        Log.i("CalibrationTemperatureLayoutFragment", "Notifying of method change");
                        valueChanged();
                    }
                    oldPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    protected void setVisibleSet(int method) {
        // A method of -1 (unrecognized label) makes both flags false and hides both groups.
        boolean dayNight = method == METHOD_DAY_NIGHT;
        boolean multiple = method == METHOD_MULTIPLE;

        setVisibility(dayTempOffset, dayNight);
        setVisibility(nightTempOffset, dayNight);
        setVisibility(dayLimit2Offset, dayNight);
        setVisibility(nightLimit2Offset, dayNight);

        setVisibility(dayTempMultipleOffset1, multiple);
        setVisibility(dayTempMultipleOffset2, multiple);
        setVisibility(dayTempMultipleOffset3, multiple);
        setVisibility(nightTempMultipleOffset1, multiple);
        setVisibility(nightTempMultipleOffset2, multiple);
        setVisibility(nightTempMultipleOffset3, multiple);
        setVisibility(dayTempMultiplePoint1, multiple);
        setVisibility(dayTempMultiplePoint2, multiple);
        setVisibility(dayTempMultiplePoint3, multiple);
        setVisibility(nightTempMultiplePoint1, multiple);
        setVisibility(nightTempMultiplePoint2, multiple);
        setVisibility(nightTempMultiplePoint3, multiple);

    }

    /**
     * Returns METHOD_DAY_NIGHT or METHOD_MULTIPLE by matching the selected item against the same
     * string resources used to fill methodList; null, non-string or unknown items give -1.
     */
    protected int getMethod(AdapterView<?> parent) {
        Object object = parent.getSelectedItem();
        int result = -1;
        if (object != null && object instanceof String) {
            String val = (String) object;
            if (val.equals(getActivity().getString(R.string.label_calibration_day_night))) {
                result = METHOD_DAY_NIGHT;
            } else if (val.equals(getActivity().getString(R.string.label_calibration_multiple_offsets))) {
                result = METHOD_MULTIPLE;
            }
        }
        return result;
    }

    /**
     * Step counter for multiple-offset writes; each multiple-offset call to updateViewModel builds
     * a bundle from its current value and then increments it.
     */
    int currentMultipleOffsetIndex = 0;

    @Override
    public Bundle updateViewModel(DatasetViewModel viewModel) {
        // A fresh CalibrationStatus is built from the incoming view model on each call, so any
        // values not set below come from that view model.
        ChamberConfiguration config = new ChamberConfiguration(getActivity());
        CalibrationStatus data = new CalibrationStatus(viewModel, config);

        // The mode flag is written on every call, in both branches.
        data.setMultipleOffsets(method == METHOD_MULTIPLE);

        // Trace: index 0 returns a bundle built from the view model alone and moves to 1; index 1
        // copies all three picker sets, returns bundle 1 and moves to 2; index 2 copies sets 2 and
        // 3 and returns bundle 2; index 3 copies set 3 and returns bundle 3, leaving 4.
        if (method == METHOD_MULTIPLE) {

            // cases fall through: each step fills its own offset set and all later ones
            switch (currentMultipleOffsetIndex) {
                // Any value outside 1 to 3, including those past 3, takes the case 0 path.
                default:
                case 0:
                    return data.getMultipleOffsetsWriteBundle(currentMultipleOffsetIndex++);

                case 1:
                    data.setDayTempMultipleOffset1(dayTempMultipleOffset1.getCurrentValue());
                    data.setNightTempMultipleOffset1(nightTempMultipleOffset1.getCurrentValue());
                    data.setDayTempMultiplePoint1(dayTempMultiplePoint1.getCurrentValue());
                    data.setNightTempMultiplePoint1(nightTempMultiplePoint1.getCurrentValue());

                case 2:
                    data.setDayTempMultipleOffset2(dayTempMultipleOffset2.getCurrentValue());
                    data.setNightTempMultipleOffset2(nightTempMultipleOffset2.getCurrentValue());
                    data.setDayTempMultiplePoint2(dayTempMultiplePoint2.getCurrentValue());
                    data.setNightTempMultiplePoint2(nightTempMultiplePoint2.getCurrentValue());

                case 3:
                    data.setDayTempMultipleOffset3(dayTempMultipleOffset3.getCurrentValue());
                    data.setNightTempMultipleOffset3(nightTempMultipleOffset3.getCurrentValue());
                    data.setDayTempMultiplePoint3(dayTempMultiplePoint3.getCurrentValue());
                    data.setNightTempMultiplePoint3(nightTempMultiplePoint3.getCurrentValue());

                    return data.getMultipleOffsetsWriteBundle(currentMultipleOffsetIndex++);

            }

        } else {
            data.setDayTempOffset(dayTempOffset.getCurrentValue());
            data.setNightTempOffset(nightTempOffset.getCurrentValue());
            // Limit-2 values are copied only when their pickers exist.
            if (dayLimit2Offset != null)
                data.setDayLimit2Offset(dayLimit2Offset.getCurrentValue());
            if (nightLimit2Offset != null)
                data.setNightLimit2Offset(nightLimit2Offset.getCurrentValue());

            // Day/night mode always yields this single bundle with argument 1, and
            // currentMultipleOffsetIndex is left untouched.
            return data.getWriteBundle(1);

        }
    }

    @Override
    protected boolean sendMultipleUpdates() {
        // True only in multiple-offset mode, the only mode whose updateViewModel steps through
        // several bundles.
        return method == METHOD_MULTIPLE;
    }

    @Override
    public void onCommit(SaveCancelFragment.CommitValue reqId) {
        // Reset to 1 before the base commit runs, so the next multiple-offset update starts at
        // case 1 and copies all three picker sets, skipping case 0, which carries no picker
        // values.
        currentMultipleOffsetIndex = 1;
        super.onCommit(reqId);
    }
}
