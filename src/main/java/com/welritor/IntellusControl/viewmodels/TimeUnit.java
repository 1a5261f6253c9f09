/*
 * Holds a time of day as separate hour, minute and second fields, set directly, from a total count
 * of seconds, or from a dataset parameter holding seconds. It formats the time through Android's
 * Time class as 24-hour or 12-hour text, with a separate upper-case AM/PM period string.
 * Comparisons use hour and minute only.
 */
package com.welritor.IntellusControl.viewmodels;

import android.text.format.Time;

import java.util.Locale;

public class TimeUnit implements Comparable<TimeUnit> {
	private int hour;
	private int minute;
	private int second;

	public TimeUnit() {
		hour = hour;
		minute = minute;
		second = second;
	}

	public TimeUnit(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		this.second = 0;
	}

	/**
	 * All fields stay at zero when data is null or lacks the tag; a non-numeric value makes
	 * parseInt throw NumberFormatException.
	 */
	public TimeUnit(DatasetViewModel data, String key) {
		if ((data != null) && data.hasTag(key)) {
			setTimeFromSeconds(Integer.parseInt(data.getParameter(key)
					.getValue()));
		}
	}

	public TimeUnit(int timeInSeconds) {
		setTimeFromSeconds(timeInSeconds);
	}

	/**
	 * Example: 3725 seconds gives hour 1, minute 125 / 60 = 2 and second 5.
	 */
	public void setTimeFromSeconds(int timeInSeconds) {
		hour = timeInSeconds / 3600;
		minute = (timeInSeconds % 3600) / 60;
		second = (timeInSeconds % 60);
	}

	public String getTimeString(boolean is24HourTime) {
		Time t = new Time();
		t.set(second, minute, hour, 0, 0, 0);

		if (is24HourTime) {
			return t.format("%H:%M");
		} else {
			return t.format("%l:%M");
		}
	}

	public String getPeriodString(boolean is24HourTime) {
		Time t = new Time();
		t.set(second, minute, hour, 0, 0, 0);

		if (is24HourTime) {
			return "";
		} else {
			return t.format("%p").toUpperCase(Locale.US);
		}
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getTotalMinutes() {
		return (hour * 60) + minute;
	}
	
	public int getTotalSeconds(){
		return (getTotalMinutes() * 60) + second; 
	}

	public void setMinutes(int minute) {
		this.minute = minute;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	public int getSecond() {
		return this.second;
	}

	@Override
	public int compareTo(TimeUnit another) {
		return (hour * 60 + minute) - (another.hour * 60 + another.minute);
	}
}
