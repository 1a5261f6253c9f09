/*
 * Reads five values from the transfer dataset into fields once, at construction, and exposes them
 * through getters. getWriteBundle always returns an empty bundle, so sending this status changes
 * nothing on the device.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

/**
 * The controller's datalog transfer status (dataset 44): whether a USB stick is present, whether
 * a transfer to it is running, how many days it copies and how much is left. Absent or unreadable
 * tags read as false or 0.
 */
public class TransferStatus extends BaseStatus {
    private boolean usbPresent;
    private boolean dataTransferring;
    private int transferDays;
    private int daysRemaining;
    private int minutesRemaining;

    public TransferStatus(DatasetViewModel data) {
        // A null or failed dataset leaves every field at its Java default, false or 0, the same as
        // an absent tag.
        if (data == null || !data.success()) {
            return;
        }
        usbPresent = readYesNo(data, "USB_Present");
        dataTransferring = readYesNo(data, "Data_Transferring");
        transferDays = readInt(data, "Data_Transfer_Days");
        daysRemaining = readInt(data, "Data_Days_Remaining");
        minutesRemaining = readInt(data, "Data_Mins_Remaining");
    }

    private static boolean readYesNo(DatasetViewModel data, String tag) {
        // hasValidTag is checked first, so parseYesNo only ever sees the trimmed text of a tag
        // that passed that check.
        return data.hasValidTag(tag) && parseYesNo(data.getParameter(tag).getValue().trim());
    }

    private static int readInt(DatasetViewModel data, String tag) {
        if (!data.hasValidTag(tag)) {
            return 0;
        }
        try {
            // The value is parsed as a double and rounded to the nearest whole number, so 2.4
            // gives 2 and 2.5 gives 3. Text that fails to parse gives 0.
            return (int) Math.round(parseDoubleWithoutUnits(data.getParameter(tag).getValue().trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isUsbPresent() {
        return usbPresent;
    }

    public boolean isDataTransferring() {
        return dataTransferring;
    }

    /**
     * Days the running transfer copies in all.
     */
    public int getTransferDays() {
        return transferDays;
    }

    public int getDaysRemaining() {
        return daysRemaining;
    }

    public int getMinutesRemaining() {
        return minutesRemaining;
    }

    /**
     * Nothing of this status is written; transfers are started and cancelled through their own
     * parameters.
     */
    @Override
    public Bundle getWriteBundle() {
        return new Bundle();
    }
}
