/*
 * Runs three controller file commands, save state (dataset 68), restore state (69) and firmware
 * install (73), from button press to result dialog. restoreConfiguration and installFirmware only
 * record the button and return a confirmation dialog; saveConfiguration sends at once unless a
 * reply is already pending. sendCommand acts on the recorded button: it enters the awaiting state,
 * which shows a progress dialog and stores the restart flag and old firmware version in
 * preferences, then writes to the matching dataset. While awaiting, overMaxCycles counts polls;
 * cycleTimeOut or processesButtonResponse ends the wait and returns the dialog to show.
 */
package com.welritor.IntellusControl.viewmodels;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;

import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.dialogs.InformUserDialogFragment;
import com.welritor.IntellusControl.dialogs.YesNoDialogFragment;
import com.welritor.IntellusControl.utilities.SharedPreferencesHelper;

public class FirmwareUpdate {

	/**
	 * NA is the starting value; sendCommand sends nothing for it.
	 */
	public enum ButtonPressed {SAVE_STATE, RESTORE_STATE, INSTALL_FIRMWARE, NA}
	/**
	 * Changes only to STATE_RESTORED, after a successful restore reply; nothing in this class
	 * resets it to NA.
	 */
	public enum InfoAcknowledged {STATE_RESTORED, NA}

	/**
	 * The keys are joined to this prefix with no separator.
	 */
	private static final String KEY_PREFIX = "com.welritor.IntellusControl.viewmodels.FirmwareUpdate";
	public static final String KEY_UPDATING_FIRMWARE = KEY_PREFIX + "updatingFirmware";
    public static final String KEY_RESTARTED_AFTER_FILE_COMMAND = KEY_PREFIX + "restartedAfterFileCommand";
    public static final String KEY_OLD_FIRMWARE_VERSION = KEY_PREFIX + "oldFirmwareVersion";

	public InfoAcknowledged acknowledged;
	/**
	 * volatile makes a write from one thread visible to reads on another. The flag is true from
	 * sendCommand until setStateAwaiting(false), and saveConfiguration checks it to avoid a second
	 * send.
	 */
	public volatile boolean awaitingResponse = false;
	public volatile ButtonPressed currentButton = ButtonPressed.NA;
	public String firmwareVersion = "";
	/**
	 * Stands in for a missing reply tag; the save and restore handlers test for this word to
	 * report a disconnected controller.
	 */
	private final String empty = "empty";
	private SharedPreferencesHelper preferencesHelper = new SharedPreferencesHelper();
	/**
	 * static, so one count is shared by every instance; setStateAwaiting resets it to 0 in both
	 * directions.
	 */
	public static int cyclesWaited = 0;
	private static int maxCycles = 120;
	private ProgressDialog progressDialog;

	public FirmwareUpdate() {
		acknowledged = InfoAcknowledged.NA;
	}

	/**
	 * The counter increments before the comparison, so with maxCycles at 120 the first 120 calls
	 * return false and the 121st returns true.
	 */
	public boolean overMaxCycles(){
		cyclesWaited++;
		return cyclesWaited > maxCycles;
	}

	/**
	 * Ends the wait just as a reply would: it dismisses the progress dialog and clears both
	 * preference flags. It returns the error dialog for the caller to show.
	 */
	public DialogFragment cycleTimeOut(BaseActivity activity){
		setStateAwaiting(false, activity);
		String message = "The controller failed to respond correctly to the button press. Please try again.";
        InformUserDialogFragment informUserDialogFragment = new InformUserDialogFragment();
        informUserDialogFragment.addText(message, "Error");
		return informUserDialogFragment;
	}

	public InformUserDialogFragment processesButtonResponse(DatasetViewModel dataset, Context context) {
        // A missing reply becomes the "empty" sentinel, so the checks below never see null.
        String buttonResponse = dataset.hasTag("reply") ? dataset.getParameter("reply").getValue() : null;
        if(buttonResponse == null)
            buttonResponse = empty;

        // Checked before the dataset id, so a "No USB" reply ends the wait for any command.
        if (buttonResponse.contains("No USB")) {
            setStateAwaiting(false, context);
            InformUserDialogFragment informUserDialogFragment = new InformUserDialogFragment();
            informUserDialogFragment.addText("No USB Memory Device Present, Insert USB Memory Device and Try Again.", "No USB Device");
            return informUserDialogFragment;
        }

        // The ids match those written by sendCommand. For 73 the handler decides whether to end
        // the wait; for 68 and 69 the wait always ends before the reply is read.
        if (dataset.getDatasetId() == 73)
            return processResponseToFirmwareUpdate(buttonResponse, context);
        else if (dataset.getDatasetId() == 68) {
            setStateAwaiting(false, context);
            return processResponseToStateSave(buttonResponse);
        }
        else if (dataset.getDatasetId() == 69) {
            setStateAwaiting(false, context);
            return processResponseToStateRestore(buttonResponse);
        }
        // Any other dataset id ends the wait and reports the missing-file error.
        setStateAwaiting(false, context);
        InformUserDialogFragment fragment = new InformUserDialogFragment();
        fragment.addText("Could not find a suitable file on the memory device to update firmware.", "Error");
        return fragment;
    }

    /**
     * Only "Incorrect file" ends the wait here. After "Download started" or an unknown reply,
     * awaitingResponse, the progress dialog and both preference flags stay set.
     */
    private InformUserDialogFragment processResponseToFirmwareUpdate(String buttonResponse, Context context){
		InformUserDialogFragment informUserDialogFragment = new InformUserDialogFragment();
        if (buttonResponse.contains("Incorrect file")) {
            setStateAwaiting(false, context);
            informUserDialogFragment.addText("Could not find a suitable file on the memory device to update firmware.", "Error");
        } else if (buttonResponse.contains("Download started"))
			informUserDialogFragment.addText("Firmware updated is in progress. Please wait for the controller to restart.", "Firmware Updated Started.");
        else
            informUserDialogFragment.addText("The firmware update has failed. Please try again.", "Error");
        return informUserDialogFragment;
    }

    private InformUserDialogFragment processResponseToStateSave(String buttonResponse) {
        InformUserDialogFragment informUserDialogFragment = new InformUserDialogFragment();
        if (buttonResponse.contains("State Saved"))
            informUserDialogFragment.addText("Intellus State Saved to USB Stick, File Name: " + getFileName(buttonResponse), "State Saved");
        else if (buttonResponse.contains(empty))
			informUserDialogFragment.addText("Command Failed. It appears the controller may have disconnected. You may need to logout and try again. ", "Error");
        else
			informUserDialogFragment.addText("Command Failed. Please try again. " + getMessage(buttonResponse), "Error");
        return informUserDialogFragment;
    }

	private InformUserDialogFragment processResponseToStateRestore(String buttonResponse) {
		InformUserDialogFragment informUserDialogFragment = new InformUserDialogFragment();
		if (buttonResponse.contains("State Restored")) {
			informUserDialogFragment.addText("Intellus State Restored from USB Stick, File Name: " + getFileName(buttonResponse) + " You will now be logged out. Please login to see the restored state.", "State Saved");
			acknowledged = InfoAcknowledged.STATE_RESTORED;
		}
		else if (buttonResponse.contains(empty))
			informUserDialogFragment.addText("Command Failed. It appears the controller may have disconnected. You may need to logout and try again. ", "Error");
		else
			informUserDialogFragment.addText("Command Failed. Please try again. " + getMessage(buttonResponse), "Error");
		return informUserDialogFragment;
	}

    /**
     * Returns the text between the last ':' and the last '<'; for "Saved:abc.txt<" that is
     * "abc.txt". Both characters must be present, with the ':' before the '<', or substring
     * throws.
     */
    private String getFileName(String message) {
        String fileName = message.substring(message.lastIndexOf(':') + 1, message.lastIndexOf('<'));
        return fileName;
    }

    /**
     * Returns the text from just after the last "Cmd>" up to the last '<'. If "Cmd>" is absent,
     * lastIndexOf gives -1 and the start index becomes 3.
     */
    private String getMessage(String message) {
        String text = message.substring(message.lastIndexOf("Cmd>") + 4, message.lastIndexOf('<'));
        return text;
    }

	/**
	 * Only records the button and sends nothing; the command goes out when sendCommand is later
	 * called.
	 */
	public YesNoDialogFragment restoreConfiguration() {
        currentButton = ButtonPressed.RESTORE_STATE;
        YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment();
		yesNoDialogFragment.setMessage("This will redo the chamber configuration, please be sure you want to proceed.", "Warning");
        return yesNoDialogFragment;
    }

	/**
	 * Unlike restore and install, save has no confirmation step, and a press is ignored while a
	 * reply is pending.
	 */
	public void saveConfiguration(BaseActivity activity) {
        if(!awaitingResponse){
            currentButton = ButtonPressed.SAVE_STATE;
            sendCommand(activity);
        }
	}

    /**
     * Like restoreConfiguration, this records the button and returns a confirmation dialog without
     * sending anything.
     */
    public YesNoDialogFragment installFirmware() {
        currentButton = ButtonPressed.INSTALL_FIRMWARE;
        YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment();
        yesNoDialogFragment.setMessage("This will upload new firmware and reset the chamber power, please be sure you want to proceed.", "Warning");
        return yesNoDialogFragment;
    }

	/**
	 * Enters the awaiting state before writing and does not check awaitingResponse itself. With NA
	 * recorded it shows the progress dialog but sends nothing.
	 */
	public void sendCommand(BaseActivity activity){
        setStateAwaiting(true, activity);
        if( currentButton == ButtonPressed.RESTORE_STATE )
            activity.getApp().sendWriteMessage(null, 69, 19);
        else if (currentButton == ButtonPressed.SAVE_STATE)
            activity.getApp().sendWriteMessage(null, 68, 18);
        else if (currentButton == ButtonPressed.INSTALL_FIRMWARE) {
			// Set before the write; it stays true until setStateAwaiting(false) clears it.
			preferencesHelper.setBooleanPreference(KEY_UPDATING_FIRMWARE, true, activity);
            activity.getApp().sendWriteMessage(null, 73, 20);
        }
    }

	/**
	 * true resets the cycle count, stores the restart flag and the current firmwareVersion, and
	 * shows a new progress dialog. false clears both preference flags, resets the count and
	 * dismisses the last dialog created, if there is one.
	 */
	private void setStateAwaiting(boolean value, Context context){
        if(value){
			cyclesWaited = 0;
			awaitingResponse = true;
			preferencesHelper.setBooleanPreference(KEY_RESTARTED_AFTER_FILE_COMMAND, true, context);
			preferencesHelper.setStringPreference(KEY_OLD_FIRMWARE_VERSION, firmwareVersion, context);
            progressDialog = new ProgressDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);   //does not allow pressing outside of popup to cancel it
            progressDialog.setMessage("Busy. Please wait.");
            progressDialog.show();
        }else {
			preferencesHelper.setBooleanPreference(KEY_RESTARTED_AFTER_FILE_COMMAND, false, context);
			preferencesHelper.setBooleanPreference(KEY_UPDATING_FIRMWARE, false, context);
			awaitingResponse = false;
            cyclesWaited = 0;
            if(progressDialog != null)
                progressDialog.dismiss();
        }
    }
}
