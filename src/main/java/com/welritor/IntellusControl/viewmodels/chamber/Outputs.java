/*
 * Holds the type code and dimming level of 47 numbered outputs in two parallel arrays and converts
 * them to and from a compact string. Callers use output numbers 1 to 47 while the arrays are
 * 0-indexed, and out-of-range numbers are ignored when set and read as 0. The string lists each
 * array's values separated by dots, with a colon between the type list and the dimming list, and
 * parseOutputType maps text labels to type codes.
 */
package com.welritor.IntellusControl.viewmodels.chamber;

public class Outputs {

    private static final int NUM_OF_OUTPUTS = 47;

    /**
     * Per-output type codes; parseOutputType returns INVALID for labels it does not recognise.
     */
    public static final int INVALID = -1;
    public static final int OFF = 0;
    public static final int EVENT_ON_OFF = 1;
    public static final int LIGHT_ON_OFF = 2;
    public static final int LIGHT_DIMMING = 3;
    public static final int LOGIC = 4;

    private int[] type;
    private int[] dimming;

    protected Outputs(String s) {
        deserialize(s);
    }

    public Outputs() {
        type = new int[NUM_OF_OUTPUTS];
        dimming = new int[NUM_OF_OUTPUTS];
    }

    /**
     * Only positive codes count as active, so OFF and INVALID do not.
     */
    public boolean hasActiveOutputs() {
        for(int a : type) {
            if (a > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasActiveLights() {
        for(int a : type) {
            if (a == LIGHT_ON_OFF || a == LIGHT_DIMMING) {
                return true;
            }
        }
        return false;
    }

    // Outputs are numbered 1-47, our internal lists are 0 indexed, so handle it here
    public int getType(int index) {
        int i = index - 1;
        if (i < 0 || i >= type.length) {
            return 0;
        }
        return type[i];
    }

    // Outputs are numbered 1-47, our internal lists are 0 indexed, so handle it here
    public void setType(int index, int output) {
        int i = index - 1;
        if (i < 0 || i >= type.length) {
            return;
        }
        type[i] = output;
    }

    // Outputs are numbered 1-47, our internal lists are 0 indexed, so handle it here
    public double getDimming(int index) {
        int i = index - 1;
        if (i < 0 || i >= dimming.length) {
            return 0;
        }
        return dimming[i];
    }

    /**
     * Output numbers are 1-based here too, so setDimming(1, x) writes dimming[0]; numbers outside
     * 1 to 47 are ignored.
     */
    public void setDimming(int index, int output) {
        int i = index - 1;
        if (i < 0 || i >= dimming.length) {
            return;
        }
        dimming[i] = output;
    }

    /**
     * Both constructors produce arrays of length 47, so this returns 47.
     */
    public int numberOfOutputs() {
        return type.length;
    }

    public boolean hasEventOutput() {
        for (int i : type) if (i == EVENT_ON_OFF) return true;
        return false;
    }

    /**
     * Same check as hasActiveLights, done through the 1-based getType.
     */
    public boolean hasLightEnabled() {
        for (int i = 1; i <= numberOfOutputs(); i++) {
            int t = getType(i);
            if (t == LIGHT_ON_OFF || t == LIGHT_DIMMING) return true;
        }
        return false;

    }

    /**
     * Example: with only output 1 set to type 2 and dimming 50, the result starts 2.0.0 and, after
     * the colon, 50.0.0, and each list holds 47 values.
     */
    protected String getSerialized() {
        String s = "";
        s += serializeIntArray(type);
        s += ":";
        s += serializeIntArray(dimming);
        return s;
    }

    protected String serializeIntArray(int[] array) {
        String s = "";
        for (int i : array) {
            s += Integer.toString(i);
            s += ".";
        }
        // Removes the trailing dot that the loop leaves after the last value.
        s = s.substring(0, s.length() - 1);
        return s;
    }

    protected int[] deserializeIntArray(String s) {
        // The dot is bracketed because split takes a regular expression, in which a bare dot
        // matches any character.
        String[] nums = s.split("[.]");
        // Always 47 slots; a string with fewer numbers leaves the remaining slots at 0.
        int[] ret = new int[NUM_OF_OUTPUTS];
        for (int i = 0; i < nums.length; i++) {
            ret[i] = Integer.parseInt(nums[i]);
        }
        return ret;
    }

    protected void deserialize(String s) {
        // Part 0 is the type list and part 1 the dimming list, in the order getSerialized writes
        // them.
        String[] mainAttributes = s.split("[:]");
        type = deserializeIntArray(mainAttributes[0]);
        dimming = deserializeIntArray(mainAttributes[1]);
    }

    /**
     * Matches label prefixes in order: Logic and Timer map to OFF, DALI Dim shares LIGHT_DIMMING
     * with Light Dim, and anything else returns INVALID. For example, Light Dimmer gives
     * LIGHT_DIMMING.
     */
    protected static int parseOutputType(String type) {
        if (type.startsWith("Off")) {
            return OFF;
        } else if (type.startsWith("Light On")) {
            return LIGHT_ON_OFF;
        } else if (type.startsWith("Light Dim")) {
            return LIGHT_DIMMING;
        }else if (type.startsWith("DALI Dim")) {
            return LIGHT_DIMMING;
        } else if (type.startsWith("Event")) {
            return EVENT_ON_OFF;
        } else if (type.startsWith("Logic")) {
            return OFF;
        } else if (type.startsWith("Timer")) {
            return OFF;
        }
        return INVALID;
    }

}
