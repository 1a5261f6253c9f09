/*
 * Shows a label and an elapsed time in hours and minutes. Tapping the text or the button opens
 * ProgramCustomElapsedTimePickerDialogFragment, seeded with the current hour and minute. The
 * dialog's result is normalised so that minutes above 59 carry into hours, and it is dropped if
 * nothing changed. Otherwise setTime stores the fields, updates the text and writes the values
 * into the fragment's own arguments bundle. Unless ignoreListener is set, it then calls
 * valueChanged and hands the bundle to a parent that implements OnParameterChangeListener.
 * Starting values come from the arguments and are overridden by saved state, with -1 meaning no
 * time.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.opt.datetimepicker.time.RadialPickerLayout;
import com.android.opt.datetimepicker.time.TimePickerDialog;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.dialogs.ProgramCustomElapsedTimePickerDialogFragment;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment;

public class ParameterElapsedTimePickerFragment extends BaseValueChangeFragment {
    private TextView label;
    private TextView picker;
    private ImageButton button;

    public static final String KEY_HOURS = "com.welritor.IntellusControl.fragments.TimePickerFragment.hours";
    public static final String KEY_MINUTES = "com.welritor.IntellusControl.fragments.TimePickerFragment.minutes";
    public static final String KEY_MAIN_LABEL = "com.welritor.IntellusControl.fragments.TimePickerFragment.label";
    /**
     * Raised while values are loaded from arguments, so that loading does not report a change.
     */
    protected boolean ignoreListener = false;

    /**
     * Last values passed to setTime; both stay 0 until setTime first runs, and onSaveInstanceState
     * saves them as they are.
     */
    private int hour;
    private int minute;
    public ParameterElapsedTimePickerFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_time_picker, container, false);
        Bundle args = this.getArguments();
        label = (TextView) view.findViewById(R.id.param_label);
        picker = (TextView) view.findViewById(R.id.param_picker);
        button = (ImageButton) view.findViewById(R.id.launch_time);
        
        LaunchTimePicker timePickerListener = new LaunchTimePicker();

        button.setOnClickListener(timePickerListener);
        picker.setOnClickListener(timePickerListener);
        picker.setSelectAllOnFocus(true);

        setArgumentsPostCreate(args);

        // getInt without a default returns 0 for a missing key. This restore runs with
        // ignoreListener false, so setTime also calls valueChanged and updateParent here.
        if (savedInstanceState != null) {
            int hours = savedInstanceState.getInt(KEY_HOURS);
            int minutes = savedInstanceState.getInt(KEY_MINUTES);
            if (hours != -1 && minutes != -1) {
                setTime(hours, minutes);
            }
        }
        return view;
    }

    public void setArgumentsPostCreate(Bundle arguments) {
        if (arguments != null) {
            String mainLabel = arguments.getString(KEY_MAIN_LABEL);
            if (mainLabel != null) {
                label.setText(mainLabel);
            }
            
            // Applied after the label, so a bundle with a label but no time still sets the label.
            setTimeFromArguments(arguments);
        }
    }

    protected void setTimeFromArguments(Bundle arguments) {
        if (arguments != null) {
            // A -1 default marks a missing key, and the time is applied only when both hours and
            // minutes are present.
            int hours = arguments.getInt(KEY_HOURS, -1);
            int minutes = arguments.getInt(KEY_MINUTES, -1);
            ignoreListener = true;
            if (hours != -1 && minutes != -1) {
                setTime(hours, minutes);
            }
            ignoreListener = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_HOURS, hour);
        outState.putInt(KEY_MINUTES, minute);
        super.onSaveInstanceState(outState);
    }

    /**
     * Needs non-null arguments. The text is not zero-padded, so setTime(1, 5) shows "1 : 5".
     * Writing the values back into the arguments keeps the bundle passed to the parent in step
     * with what is shown.
     */
    protected void setTime(int hourOfDay, int minuteOfHour) {
        hour = hourOfDay;
        minute = minuteOfHour;
        picker.setText(hour + " : " + minute);
        Bundle args = getArguments();
        args.putInt(KEY_HOURS, hourOfDay);
        args.putInt(KEY_MINUTES, minuteOfHour);
        if (!ignoreListener) {
            valueChanged();
            updateParent(args);
        }
    }

    public static Bundle makeArgs(String mainLabel, int hours, int minutes) {
        Bundle args = new Bundle();
        args.putString(KEY_MAIN_LABEL, mainLabel);
        args.putInt(KEY_HOURS, hours);
        args.putInt(KEY_MINUTES, minutes);

        return args;
    }
    /**
     * A parent that does not implement OnParameterChangeListener is skipped without any report.
     */
    protected void updateParent(Bundle arguments) {
        Fragment parent = getParentFragment();

        if (parent instanceof ProgramStepParameterFragment.OnParameterChangeListener) {
            ((ProgramStepParameterFragment.OnParameterChangeListener) parent).parameterChanged(arguments);
        }
    }
    /**
     * One object serves as the click handler for both views and as the dialog's time-set callback.
     */
    private class LaunchTimePicker implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, View.OnLongClickListener{

        @Override
        public void onClick(View v) {
            launchTimePicker();
        }

        private void launchTimePicker() {
            ProgramCustomElapsedTimePickerDialogFragment.newInstance(this, hour, minute).show(getActivity().getSupportFragmentManager(), "timePicker");
        }

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay,
                              int minute) {
            // Carries whole hours out of the minutes: hour 1 with minute 135 becomes 1+1 with 75,
            // then 2+1 with 15, giving 3 h 15 min.
            while (minute > 59) {
                minute -= 60;
                hourOfDay++;
            }

            // The minute parameter shadows the field, so the field is reached through the
            // outer-class reference. Choosing the same time again returns without calling setTime,
            // so nothing is reported.
            if (hourOfDay == hour && minute == ParameterElapsedTimePickerFragment.this.minute) {
                return;
            }

            setTime(hourOfDay, minute);
        }

        @Override
        public boolean onLongClick(View v) {
            launchTimePicker();
            return false;
        }

    }

}
