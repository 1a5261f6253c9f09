/*
 * Extends TimePickerFragment so it reads the hours, minutes and 24-hour flag from bundle keys.
 * After every setTime it mirrors the time into its own arguments. Unless ignoreListener is set, it
 * then passes that bundle to a parent that implements OnParameterChangeListener.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment;

public class ParameterTimePickerFragment extends TimePickerFragment {

    @Override
    protected void setTimeFromArguments(Bundle arguments) {
        if (arguments != null) {
            // A -1 default marks a missing key. is24HourMode is assigned before setTime runs and
            // falls back to false when the key is absent.
            int hours = arguments.getInt("com.welritor.IntellusControl.fragments.TimePickerFragment.hours", -1);
            int minutes = arguments.getInt("com.welritor.IntellusControl.fragments.TimePickerFragment.minutes", -1);
            is24HourMode = arguments.getBoolean("com.welritor.IntellusControl.fragments.TimePickerFragment.is24Hour", false);
            // The initial load from arguments is not reported to the parent.
            ignoreListener = true;
            if (hours != -1 && minutes != -1) {
                setTime(hours, minutes);
            }
            ignoreListener = false;
        }
    }

    @Override
    protected void setTime(int hourOfDay, int minuteOfHour) {
        // The superclass runs first, then the arguments, which must not be null, are updated with
        // the new time.
        super.setTime(hourOfDay,  minuteOfHour);
        Bundle args = getArguments();
        args.putInt("com.welritor.IntellusControl.fragments.TimePickerFragment.hours", hourOfDay);
        args.putInt("com.welritor.IntellusControl.fragments.TimePickerFragment.minutes", minuteOfHour);
        if (!ignoreListener) {
            updateParent(args);
        }
    }

    protected void updateParent(Bundle arguments) {
        Fragment parent = getParentFragment();

        if (parent instanceof ProgramStepParameterFragment.OnParameterChangeListener) {
            ((ProgramStepParameterFragment.OnParameterChangeListener) parent).parameterChanged(arguments);
        }
    }

}
