/*
 * Provides shared helpers for status view models that turn their settings into a write Bundle. The
 * helpers parse raw dataset strings into numbers and yes/no flags. They also store each value as a
 * DatasetParameter keyed by its tag name, in the same text forms they parse.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import com.welritor.IntellusControl.services.DatasetParameter;

public abstract class BaseStatus {

    public abstract Bundle getWriteBundle();

    /**
     * Keeps only the text before the first space, e.g. "23.5 C" → 23.5. A non-numeric first word
     * makes Double.parseDouble throw NumberFormatException.
     */
    public static double parseDoubleWithoutUnits(String rawString) {
        String[] strArray = rawString.split(" ");
        double d = Double.parseDouble(strArray[0]);
        return d;
    }

    /**
     * Only the exact string "Yes" gives true; "yes" or "YES" give false.
     */
    protected static boolean parseYesNo(String rawString) {
        return rawString.equals("Yes");
    }

    // time is written as its total number of seconds
    protected static String formatTime(TimeUnit time) {
        return String.format("%1d", time.getTotalSeconds());
    }

    /**
     * Doubles are written via Double.toString, e.g. 2.0 → "2.0". Booleans are written as
     * "Yes"/"No", matching parseYesNo.
     */
    void addWriteParameter(Bundle bundle, String key, double value) {
        String valueString = Double.toString(value);
        bundle.putParcelable(key, new DatasetParameter(key, valueString));
    }

    void addWriteParameter(Bundle bundle, String key, boolean value) {
        String valueString = value ? "Yes" : "No";
        bundle.putParcelable(key, new DatasetParameter(key, valueString));
    }

    void  addWriteParameter(Bundle bundle, String key, String value) {
        bundle.putParcelable(key, new DatasetParameter(key, value));
    }

    /**
     * Writes only the unit's current value, through the double overload.
     */
    void addWriteParameter(Bundle bundle, String key, SettingUnit unit) {
        addWriteParameter(bundle, key, unit.getCurrentValue());
    }
}
