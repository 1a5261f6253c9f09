package com.welritor.IntellusControl.viewmodels.programcustom;

/**
 * This class provides information for a parameter's maximum and minimum values.
 */

public class ProgramMaxMin {
    public String parameterTag;
    /**
     * Boxed types, so max and min can be null when unset.
     */
    public Double max;
    public Double min;
}
