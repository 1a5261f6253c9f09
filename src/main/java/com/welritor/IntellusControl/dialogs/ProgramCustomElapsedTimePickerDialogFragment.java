/*
 * Shows two number wheels for hours and minutes, seeded from the arguments, or from the saved
 * state after a rotation, and clamped to their ranges. OK reads both wheels, closes the dialog,
 * then passes hours and minutes to the listener; Cancel only closes. The listener lives only in
 * the instance and is not stored in the arguments.
 */
package com.welritor.IntellusControl.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.android.opt.datetimepicker.time.TimePickerDialog;
import com.welritor.IntellusControl.R;

/**
 * Picks an elapsed time as hours and minutes. Hours are not limited to a day; OK reports the
 * choice to the same listener type the time-of-day picker uses, with no picker view.
 */
public class ProgramCustomElapsedTimePickerDialogFragment extends DialogFragment {
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.dialogs.programCustomElapsedTimePickerDialogFragment.";
    private static final String KEY_HOURS = KEY_PREFIX + "hours";
    private static final String KEY_MINUTES = KEY_PREFIX + "minutes";
    /**
     * Top of the hour wheel; 999 hours is about 41 days.
     */
    private static final int MAX_HOURS = 999;

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    /**
     * Not stored in the arguments, so a recreated dialog has no listener and OK only closes it.
     */
    private TimePickerDialog.OnTimeSetListener listener;

    public ProgramCustomElapsedTimePickerDialogFragment() {
        super();
    }

    public static ProgramCustomElapsedTimePickerDialogFragment newInstance(TimePickerDialog.OnTimeSetListener listener,
                                                                           int hours, int minutes) {
        ProgramCustomElapsedTimePickerDialogFragment dialog = new ProgramCustomElapsedTimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_HOURS, hours);
        args.putInt(KEY_MINUTES, minutes);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the dialog takes the view from the return value.
        View view = inflater.inflate(R.layout.dialog_fragment_program_custom_elapsed_time, null);
        hourPicker = view.findViewById(R.id.param_hour);
        minutePicker = view.findViewById(R.id.param_minute);
        Button ok = view.findViewById(R.id.button_ok);
        Button cancel = view.findViewById(R.id.button_cancel);
        getDialog().setTitle(R.string.program_custom_elapsed_time_);

        // The values being turned survive a rotation; otherwise the dialog starts at the given time.
        Bundle values = savedInstanceState != null ? savedInstanceState : getArguments();
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(MAX_HOURS);
        // Clamped to the wheel range, e.g. 1200 hours shows as 999 and -5 as 0.
        hourPicker.setValue(Math.max(0, Math.min(MAX_HOURS, values.getInt(KEY_HOURS, 0))));
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // Minutes are clamped the same way, e.g. 75 shows as 59.
        minutePicker.setValue(Math.max(0, Math.min(59, values.getInt(KEY_MINUTES, 0))));

        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read before dismiss, while the wheels still exist.
                int hours = getHours();
                int minutes = getMinutes();
                dismiss();
                if (listener != null) {
                    // The view argument is null, so the listener must use only hours and minutes.
                    // Hours can exceed 23.
                    listener.onTimeSet(null, hours, minutes);
                }
            }
        });
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /** Typed-in text is taken first by moving the focus off the wheel. */
    private int getHours() {
        hourPicker.clearFocus();
        return hourPicker.getValue();
    }

    private int getMinutes() {
        minutePicker.clearFocus();
        return minutePicker.getValue();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // hourPicker is null when no view was built. Then nothing is saved, and the arguments seed
        // the wheels next time.
        if (hourPicker != null) {
            outState.putInt(KEY_HOURS, getHours());
            outState.putInt(KEY_MINUTES, getMinutes());
        }
    }
}
