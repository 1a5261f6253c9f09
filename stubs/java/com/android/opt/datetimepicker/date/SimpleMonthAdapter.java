// Stand-in for the date/time picker library (com.android.opt.datetimepicker), which no package
// registry serves. Only the day type that the committed DatePickerController names is provided;
// the app shows no date picker.
package com.android.opt.datetimepicker.date;

/**
 * Holder of the selected-day type returned by DatePickerController.getSelectedDay().
 */
public class SimpleMonthAdapter {

    /** One calendar day (named by DatePickerController; nothing creates one). */
    public static class CalendarDay {
    }
}
