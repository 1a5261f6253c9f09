/*
 * Matched keywords and warnings, each held as a String array.
 */
package com.welritor.IntellusControl.utilities.email;

class ValidationInfo {
    public String[] matched_keywords;
    public String[] warnings;
}
