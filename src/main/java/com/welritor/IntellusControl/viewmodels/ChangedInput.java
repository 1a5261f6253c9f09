/*
 * Pairs a changed tag name with a new value, which stays null until assigned.
 */
package com.welritor.IntellusControl.viewmodels;

public class ChangedInput {
    public String newValue;

    public String changedTag;

    public ChangedInput(String changedTag) {
        this.changedTag = changedTag;
    }
}
