/*
 * A stateless wrapper around the default SharedPreferences, read again on every call. Any instance
 * and any Context of the app reach the same stored values. Writes use apply, so a read right after
 * a set sees the new value while the disk write finishes in the background.
 */
package com.welritor.IntellusControl.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default preferences for callers that hold only a Context; missing values read as
 * false, 0 or null, as in IntellusControlApplication's own preference helpers.
 */
public class SharedPreferencesHelper {

	public boolean getBooleanPreference(String key, Context ctx) {
		return prefs(ctx).getBoolean(key, false);
	}

	public void setBooleanPreference(String key, boolean value, Context ctx) {
		// apply updates the in-memory values at once and writes to disk asynchronously; no success
		// result is returned.
		prefs(ctx).edit().putBoolean(key, value).apply();
	}

	public String getStringPreference(String key, Context ctx) {
		return prefs(ctx).getString(key, null);
	}

	public void setStringPreference(String key, String value, Context ctx) {
		prefs(ctx).edit().putString(key, value).apply();
	}

	public long getLongPreference(String key, Context ctx) {
		return prefs(ctx).getLong(key, 0L);
	}

	public void setLongPreference(String key, long value, Context ctx) {
		prefs(ctx).edit().putLong(key, value).apply();
	}

	/**
	 * No preferences object is cached, so a different Context of the same app still reaches the
	 * same default file.
	 */
	private SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
}
