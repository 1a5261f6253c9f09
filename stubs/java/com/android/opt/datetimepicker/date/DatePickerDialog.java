// Stand-in for the date/time picker library (com.android.opt.datetimepicker), which no package
// registry serves. Only the listener type that the committed DatePickerController names is
// provided; the app shows no date picker.
package com.android.opt.datetimepicker.date;

/**
 * Holder of the listener type a date picker's views register with its controller.
 */
public class DatePickerDialog {

    /** Told when the selected date changes (named by DatePickerController; nothing implements it). */
    public interface OnDateChangedListener {
    }
}
