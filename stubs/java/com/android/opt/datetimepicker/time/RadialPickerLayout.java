// Stand-in for the date/time picker library (com.android.opt.datetimepicker), which no package
// registry serves. It replaces the library's radial (clock face) time picker view with a plain row of
// number pickers: hour (0..23, shown as "1 PM" etc. in 12-hour mode) and minute (00..59).
package com.android.opt.datetimepicker.time;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * The view of a {@link TimePickerDialog}: the hour and minute wheels the user turns. It is the view
 * handed back in {@link TimePickerDialog.OnTimeSetListener#onTimeSet}.
 */
public class RadialPickerLayout extends LinearLayout {

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;

    RadialPickerLayout(Context context, int hourOfDay, int minute, boolean is24HourMode) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        hourPicker = new NumberPicker(context);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        if (!is24HourMode) {
            String[] hours = new String[24];
            for (int h = 0; h < 24; h++) {
                int shown = (h % 12 == 0) ? 12 : h % 12;
                hours[h] = shown + (h < 12 ? " AM" : " PM");
            }
            hourPicker.setDisplayedValues(hours);
        }
        hourPicker.setValue(clamp(hourOfDay, 0, 23));

        minutePicker = new NumberPicker(context);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        });
        minutePicker.setValue(clamp(minute, 0, 59));

        addView(hourPicker);
        addView(minutePicker);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Hour of day 0..23, with any typed-in text taken first. */
    int getHourOfDay() {
        // Package-private and named getHourOfDay here, unlike the library view's public
        // getHours(), so code outside this package cannot read the time from the view passed to
        // onTimeSet and must use the ints passed beside it.
        hourPicker.clearFocus();
        return hourPicker.getValue();
    }

    /** Minute 0..59, with any typed-in text taken first. */
    int getMinute() {
        minutePicker.clearFocus();
        return minutePicker.getValue();
    }
}
