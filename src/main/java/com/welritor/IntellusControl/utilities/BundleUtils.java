package com.welritor.IntellusControl.utilities;

import android.os.Bundle;
import android.util.Log;

/**
 * Utility class to safely extract typed values from a Bundle when the
 * actual stored type may not match what the caller expects.
 *
 * A Bundle key that logically holds a number may physically contain a
 * String.  The {@code getInt}/{@code getDouble} family of methods handles
 * this with a try/catch ClassCastException fallback and a
 * String.parseXxx() retry.
 */
public class BundleUtils {

    private static final String TAG = "BundleUtils";

    /**
     * Safely get an integer from the bundle, handling ClassCastException.
     *
     * If the value at {@code key} is stored as an Integer, returns it
     * directly.  If it is stored as a String, attempts to parse it as an
     * integer.  Returns {@code defaultValue} on any failure.
     *
     * @param bundle      The bundle to read from (may be null)
     * @param key         The key to retrieve
     * @param defaultValue Value to return if the key is missing or unparseable
     * @return The integer value, or defaultValue
     */
    public static int getInt(Bundle bundle, String key, int defaultValue) {
        if (bundle == null) return defaultValue;
        try {
            // A String value is routed to the parse fallback below; for a missing key or another
            // type the primitive getter returns defaultValue without throwing.
            Object raw = bundle.get(key);
            if (raw instanceof String) throw new ClassCastException();
            return bundle.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            Log.w(TAG, "getInt: ClassCastException for key=" + key
                    + ", attempting String parse");
            // Only a String value gets a second chance; any other stored type yields null here and
            // falls through to defaultValue.
            String strVal = bundle.getString(key);
            if (strVal != null) {
                try {
                    // Surrounding whitespace or a decimal such as "3.5" throws
                    // NumberFormatException and yields the default; "42" parses to 42.
                    return Integer.parseInt(strVal);
                } catch (NumberFormatException nfe) {
                    Log.w(TAG, "getInt: could not parse \"" + strVal
                            + "\" for key=" + key + ", returning default="
                            + defaultValue);
                }
            }
            return defaultValue;
        }
    }

    /**
     * Safely get an integer from the bundle with a default of 0.
     */
    public static int getInt(Bundle bundle, String key) {
        return getInt(bundle, key, 0);
    }

    /**
     * Safely get a double from the bundle, handling ClassCastException.
     *
     * If the value at {@code key} is stored as a Double, returns it
     * directly.  If it is stored as a String, attempts to parse it as a
     * double.  Returns {@code defaultValue} on any failure.
     *
     * @param bundle       The bundle to read from (may be null)
     * @param key          The key to retrieve
     * @param defaultValue Value to return if the key is missing or unparseable
     * @return The double value, or defaultValue
     */
    public static double getDouble(Bundle bundle, String key, double defaultValue) {
        if (bundle == null) return defaultValue;
        try {
            // Only a stored Double is returned directly; a stored Integer or Float is no String
            // and ends in defaultValue.
            Object raw = bundle.get(key);
            if (raw instanceof String) throw new ClassCastException();
            return bundle.getDouble(key, defaultValue);
        } catch (ClassCastException e) {
            Log.w(TAG, "getDouble: ClassCastException for key=" + key
                    + ", attempting String parse");
            String strVal = bundle.getString(key);
            if (strVal != null) {
                try {
                    // Accepts forms like "1e3", giving 1000.0, and "NaN"; a malformed string falls
                    // back to defaultValue.
                    return Double.parseDouble(strVal);
                } catch (NumberFormatException nfe) {
                    Log.w(TAG, "getDouble: could not parse \"" + strVal
                            + "\" for key=" + key + ", returning default="
                            + defaultValue);
                }
            }
            return defaultValue;
        }
    }

    /**
     * Safely get a boolean from the bundle, handling ClassCastException.
     *
     * If the value is stored as a String, it is parsed with
     * {@link Boolean#parseBoolean(String)}, so any value other than
     * "true" (ignoring case) yields false.
     *
     * @param bundle       The bundle to read from (may be null)
     * @param key          The key to retrieve
     * @param defaultValue Value to return if the bundle or String value is missing
     * @return The boolean value, or defaultValue
     */
    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        if (bundle == null) return defaultValue;
        try {
            Object raw = bundle.get(key);
            if (raw instanceof String) throw new ClassCastException();
            return bundle.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            Log.w(TAG, "getBoolean: ClassCastException for key=" + key
                    + ", attempting String parse");
            String strVal = bundle.getString(key);
            if (strVal != null) {
                // A non-null String never returns defaultValue: "yes" or "" yield false even if
                // defaultValue is true.
                return Boolean.parseBoolean(strVal);
            }
            return defaultValue;
        }
    }

    /**
     * Safely get a String from the bundle, handling ClassCastException.
     *
     * If the value at {@code key} is stored as a non-String type, calls
     * {@code toString()} on it.  Returns {@code defaultValue} when the
     * key is absent.
     *
     * @param bundle       The bundle to read from (may be null)
     * @param key          The key to retrieve
     * @param defaultValue Value to return if the key is missing
     * @return The string value, or defaultValue
     */
    public static String getString(Bundle bundle, String key, String defaultValue) {
        if (bundle == null) return defaultValue;
        try {
            // A key mapped explicitly to null returns null from getString, so the ternary below
            // restores defaultValue in that case too.
            Object raw = bundle.get(key);
            if (raw != null && !(raw instanceof String)) throw new ClassCastException();
            String val = bundle.getString(key, defaultValue);
            return val != null ? val : defaultValue;
        } catch (ClassCastException e) {
            Log.w(TAG, "getString: ClassCastException for key=" + key
                    + ", attempting toString");
            // Any stored type is converted with toString, e.g. an Integer 5 becomes "5".
            Object obj = bundle.get(key);
            return obj != null ? obj.toString() : defaultValue;
        }
    }

    /**
     * Safely get a String from the bundle with a default of null.
     */
    public static String getString(Bundle bundle, String key) {
        return getString(bundle, key, null);
    }
}
