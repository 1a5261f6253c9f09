/*
 * Shows a time of day as text and lets the user change it through a radial TimePickerDialog opened
 * from either the text or the button. The hour and minute live in a GregorianCalendar. setTime
 * updates it, reformats the text in 12- or 24-hour style and reports through valueChanged unless
 * ignoreListener is set. Arguments set the label, the mode and the starting time without reporting
 * a change; a saved instance state then overrides the time, and onSaveInstanceState writes it
 * back.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.opt.datetimepicker.time.RadialPickerLayout;
import com.android.opt.datetimepicker.time.TimePickerDialog;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.viewmodels.TimeUnit;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerFragment extends BaseValueChangeFragment {
	public static final String KEY_MAIN_LABEL = "com.welritor.IntellusControl.fragments.TimePickerFragment.label";
	public static final String KEY_IS_24_HOUR = "com.welritor.IntellusControl.fragments.TimePickerFragment.is24Hour";
	public static final String KEY_HOURS = "com.welritor.IntellusControl.fragments.TimePickerFragment.hours";
	public static final String KEY_MINUTES = "com.welritor.IntellusControl.fragments.TimePickerFragment.minutes";
	public final static String TIME_FORMAT_24_HOUR = "HH:mm";
	public final static String TIME_FORMAT = "h:mm a";
	private TextView picker;
	private ImageButton button;
	private TextView label;
	private GregorianCalendar time;
	protected boolean ignoreListener = false;
	protected boolean is24HourMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_time_picker, container,
				false);
		Bundle args = getArguments();

		label = (TextView) v.findViewById(R.id.param_label);
		picker = (TextView) v.findViewById(R.id.param_picker);
		button = (ImageButton) v.findViewById(R.id.launch_time);
		LaunchTimePicker launch = new LaunchTimePicker();
		button.setOnClickListener(launch);
		picker.setOnClickListener(launch);
		picker.setSelectAllOnFocus(true);

		// Starts at the current time; if no hours and minutes arrive, the calendar keeps that time
		// but the text is never set, so it shows the layout's default.
		time = new GregorianCalendar();

		setArgumentsPostCreate(args);
		// Applied after the arguments so a restored time wins; getInt defaults to 0 here. Unlike
		// the argument path, this call is not muted, so valueChanged fires on restore.
		if (savedInstanceState != null) {
			int hours = savedInstanceState.getInt(KEY_HOURS);
			int minutes = savedInstanceState.getInt(KEY_MINUTES);
			if (hours != -1 && minutes != -1) {
				setTime(hours, minutes);
			}

		}
		return v;
	}

	public void setArgumentsPostCreate(Bundle args) {
		if (args != null) {
			String label = args.getString(KEY_MAIN_LABEL);
			if (label != null) {
				this.label.setText(label);
			}
			setTimeFromArguments(args);
		}
	}

	protected void setTimeFromArguments(Bundle args) {
		if (args != null) {
			int hours = args.getInt(KEY_HOURS, -1);
			int minutes = args.getInt(KEY_MINUTES, -1);
			// The mode is read before setTime so the first text uses the right format.
			is24HourMode = args.getBoolean(KEY_IS_24_HOUR, false);
			// Muting around setTime keeps times set from arguments from being reported as user
			// changes.
			ignoreListener = true;
			if (hours != -1 && minutes != -1) {
				setTime(hours, minutes);
			}
			ignoreListener = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_HOURS, time.get(Calendar.HOUR_OF_DAY));
		outState.putInt(KEY_MINUTES, time.get(Calendar.MINUTE));
		super.onSaveInstanceState(outState);
	}

	protected void setTime(int hours, int minutes) {
		// Only hour and minute are set, and the calendar is lenient by default, so an hour of 25
		// rolls into the next day at 1.
		time.set(Calendar.HOUR_OF_DAY, hours);
		time.set(Calendar.MINUTE, minutes);
		setTimeText(time);
		if (!ignoreListener) {
			valueChanged();
		}
	}

	public TimeUnit getTimeUnit() {
		return new TimeUnit(time.get(Calendar.HOUR_OF_DAY),time.get(Calendar.MINUTE));
	}

	private void setTimeText(GregorianCalendar time) {
		// For 13:05, the text is "13:05" in 24-hour mode and "1:05 PM" otherwise, with the AM/PM
		// marker taken from the locale.
		picker.setText(DateFormat.format(is24HourMode ? TIME_FORMAT_24_HOUR
				: TIME_FORMAT, time));
	}

	private class LaunchTimePicker implements View.OnClickListener,
			TimePickerDialog.OnTimeSetListener, View.OnLongClickListener {

		@Override
		public void onClick(View v) {
			launchTimePicker();
		}

		private void launchTimePicker() {
			// The dialog opens at the stored time and in the fragment's mode.
			TimePickerDialog dialog = TimePickerDialog.newInstance(this,
					time.get(Calendar.HOUR_OF_DAY),
					time.get(Calendar.MINUTE), is24HourMode);
			dialog.show(getActivity().getFragmentManager(), "timePicker");
		}

		@Override
		public void onTimeSet(RadialPickerLayout view, int hour, int minute) {
			// Picking the same hour and minute returns early, so no valueChanged is sent.
			if (hour == time.get(Calendar.HOUR_OF_DAY)
					&& minute == time.get(Calendar.MINUTE)) {
				return;
			}
			setTime(hour, minute);
		}

		@Override
		public boolean onLongClick(View v) {
			launchTimePicker();
			return false;
		}
	}

	/**
	 * Passing -1 for hours or mins leaves the time unset, since setTimeFromArguments treats -1 as
	 * absent.
	 */
	public static Bundle makeArgs(String label, int hours, int mins,
			boolean is24Hour) {
		Bundle args = new Bundle();
		args.putString(KEY_MAIN_LABEL, label);
		args.putInt(KEY_HOURS, hours);
		args.putInt(KEY_MINUTES, mins);
		args.putBoolean(KEY_IS_24_HOUR, is24Hour);
		return args;
	}
}
