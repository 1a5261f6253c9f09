// Stand-in for the date/time picker library (com.android.opt.datetimepicker), which no package
// registry serves. It replaces the library's radial time picker dialog with a framework dialog
// fragment holding hour and minute wheels (RadialPickerLayout) and OK / Cancel buttons; OK reports
// the chosen time to the OnTimeSetListener.
package com.android.opt.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Time-of-day picker dialog. Shown with the framework fragment manager
 * ({@code show(getActivity().getFragmentManager(), tag)}).
 */
public class TimePickerDialog extends DialogFragment {
    private static final String KEY_HOUR_OF_DAY = "com.android.opt.datetimepicker.time.TimePickerDialog.hourOfDay";
    private static final String KEY_MINUTE = "com.android.opt.datetimepicker.time.TimePickerDialog.minute";
    private static final String KEY_IS_24_HOUR = "com.android.opt.datetimepicker.time.TimePickerDialog.is24HourMode";

    /** Kept in a field, so a dialog rebuilt by the system after a restart reports to no one. */
    private OnTimeSetListener listener;
    private RadialPickerLayout pickerLayout;

    public TimePickerDialog() {
        super();
    }

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
                                               boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR_OF_DAY, hourOfDay);
        args.putInt(KEY_MINUTE, minute);
        args.putBoolean(KEY_IS_24_HOUR, is24HourMode);
        dialog.setArguments(args);
        dialog.listener = callback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The time being turned survives a rotation; otherwise the dialog starts at the given time.
        Bundle values = savedInstanceState != null ? savedInstanceState : getArguments();
        if (values == null) {
            values = new Bundle();
        }
        pickerLayout = new RadialPickerLayout(getActivity(),
                values.getInt(KEY_HOUR_OF_DAY, 0),
                values.getInt(KEY_MINUTE, 0),
                values.getBoolean(KEY_IS_24_HOUR, false));

        return new AlertDialog.Builder(getActivity())
                .setView(pickerLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onTimeSet(pickerLayout, pickerLayout.getHourOfDay(), pickerLayout.getMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pickerLayout != null) {
            outState.putInt(KEY_HOUR_OF_DAY, pickerLayout.getHourOfDay());
            outState.putInt(KEY_MINUTE, pickerLayout.getMinute());
            Bundle args = getArguments();
            outState.putBoolean(KEY_IS_24_HOUR, args != null && args.getBoolean(KEY_IS_24_HOUR, false));
        }
    }

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }
}
