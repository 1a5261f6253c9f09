/*
 * Drives the Diagnostics screen through Robolectric against host.controller, whose values each
 * test sets before logging in and opening the screen from the drawer. Each test then clicks one of
 * the screen's buttons and polls the UI until an expected row value or dialog message appears. row
 * and text read the screen's two text columns. dialogTexts and collect walk the views of every
 * showing dialog, and clickInDialog presses a button found there by its text. Dialog waits go
 * through waitInRealTime, which keeps the main looper in step with the wall clock that drives the
 * screen's ticks.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInController;

/**
 * Drawer "Diagnostics": the controller's information, the USB stick, and save state, restore state and
 * firmware install with their result dialogs, over the network against the stand-in controller.
 * The screen acts on a reply only after 15 of its one-second ticks, so each command takes about 16 s.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
	/**
	 * Roughly twice the 16 s one command takes, so a slow reply still arrives before a dialog wait
	 * gives up.
	 */
	private static final long REPLY_WAIT = 30000;
	/**
	 * JUnit makes a new test instance for each test, so every test gets its own Host and no
	 * controller values carry over.
	 */
	private final Host host = new Host();

	@Before
	public void start() throws Exception {
		// Runs before each test, so every test starts from a freshly started chamber with the same
		// name.
		host.startChamber("Stand-in chamber");
	}

	@After
	public void stop() {
		// Activities are finished before the host stops, so no screen is left open when it does.
		host.finishAll();
		host.stop();
	}

	@Test
	public void showsTheControllersInformationAndSavesTheStateToTheStick() {
		// The stick is reported before login, so the screen's first reading already shows it as
		// present.
		host.controller.set("USB_Present", "Yes");
		host.login();
		Activity diagnostics = host.openFromDrawer("Diagnostics");
		// The serial number and the SD row arrive with the screen's first reading, so 10 s is
		// enough here; the alarm row is not there yet.
		assertTrue(host.waitFor(() -> "STANDIN01".equals(row("Chamber Serial Number")) && row("SD Card Present") != null, 10000));
		// the alarm status comes with the once-a-minute reading of dataset 10
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The 61 s advance above covers one full minute plus a second, so the dataset 10 reading
		// is due by now.
		assertTrue(host.waitFor(() -> row("Alarm Status") != null, 10000));
		assertEquals("16.1", row("Firmware Revision"));
		assertEquals("None", row("Alarm Status"));
		assertEquals("Manual", row("Program Mode"));
		assertEquals("10.0.2.2", row("Active IP Address"));
		assertEquals("Level Security", row("Security Level"));
		// Only the shape of the time is checked, because its value depends on when the test runs:
		// for example "9:05 AM" and "12:40 PM" both match.
		assertTrue(row("Last Successful Command Sent").matches("\\d+:\\d\\d [AP]M"));
		assertEquals(View.VISIBLE, diagnostics.findViewById(R.id.usbPresent).getVisibility());

		diagnostics.findViewById(R.id.uploadConfiguration).performClick();
		// The result dialog waits in real time, because the screen acts on the reply only after
		// its 15 ticks.
		assertTrue(waitForDialog("Intellus State Saved to USB Stick, File Name: STATE01.CFG"));

		// The stick is pulled while the screen stays open, and the two USB indicators must swap
		// within 5 s.
		host.controller.set("USB_Present", "No");
		assertTrue(host.waitFor(() -> diagnostics.findViewById(R.id.noUsb).getVisibility() == View.VISIBLE
				&& diagnostics.findViewById(R.id.usbPresent).getVisibility() == View.GONE, 5000));
	}

	@Test
	@Config(shadows = Host.AccessoryPort.class)
	public void overTheUsbAccessoryTheSaveReportsTheFileToo() throws Exception {
		// A second controller with its own values, reached through the accessory shadow named in
		// @Config and not through host.controller.
		StandInController device = new StandInController(0);
		device.set("USB_Present", "Yes");
		host.attachAccessory(device);
		host.logIn();
		host.openFromDrawer("Diagnostics").findViewById(R.id.uploadConfiguration).performClick();
		assertTrue(waitForDialog("Intellus State Saved to USB Stick, File Name: STATE01.CFG"));
	}

	@Test
	public void aStickPulledBeforeTheSaveIsReportedMissing() {
		host.controller.set("USB_Present", "Yes");
		host.login();
		host.openFromDrawer("Diagnostics").findViewById(R.id.uploadConfiguration).performClick();
		// The stick goes missing after the click but before the screen acts on the reply about 16
		// s later, so the save reports no stick.
		host.controller.set("USB_Present", "No");
		assertTrue(waitForDialog("No USB Memory Device Present, Insert USB Memory Device and Try Again."));
	}

	@Test
	public void restoreAfterConfirmationPutsTheSavedStateBackAndLogsOut() {
		host.controller.set("USB_Present", "Yes");
		// The state saved here holds the set point as it is now; after it is set to 30.0, the
		// restore must bring back 25.0.
		host.controller.answer("savestate.xml", "Cmd=save");
		host.controller.set("CM_SP_1_Manual", "30.0");
		host.login();
		host.openFromDrawer("Diagnostics").findViewById(R.id.downloadConfiguration).performClick();
		// Nothing is restored until the confirmation's OK is pressed.
		assertTrue(waitForDialog("This will redo the chamber configuration, please be sure you want to proceed."));
		clickInDialog("OK");
		assertTrue(waitForDialog("Intellus State Restored from USB Stick, File Name: STATE01.CFG You will now be logged out. Please login to see the restored state."));
		// The restore is checked on the controller itself, not on the screen.
		assertEquals("25.0", host.controller.get("CM_SP_1_Manual"));
		clickInDialog("OK");
		// Pressing OK on the restore result logs out, so the login screen must come to the top.
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 5000));
	}

	@Test
	public void firmwareInstallWaitsForTheRestartAndTheStatusScreenReportsTheNewRevision() {
		host.controller.set("USB_Present", "Yes");
		host.login();
		host.openFromDrawer("Diagnostics");
		// Waits for the first reading so that the revision before the install, 16.1, is known.
		assertTrue(host.waitFor(() -> "16.1".equals(row("Firmware Revision")), 5000));
		host.top().findViewById(R.id.downloadFirmware).performClick();
		assertTrue(waitForDialog("This will upload new firmware and reset the chamber power, please be sure you want to proceed."));
		clickInDialog("OK");
		assertTrue(waitForDialog("Firmware updated is in progress. Please wait for the controller to restart."));
		// The controller holds the new revision as soon as the in-progress dialog shows, before
		// any restart.
		assertEquals("16.2", host.controller.get("SYS_Firmware_Revision"));
		clickInDialog("OK");

		// After 36 ticks the screen goes back to the login screen, as the controller restarts.
		assertTrue(waitInRealTime(() -> host.top() instanceof LoginActivity && host.top().findViewById(R.id.button_login).isEnabled(), REPLY_WAIT));
		((EditText) host.top().findViewById(R.id.textPassword)).setText("");
		host.top().findViewById(R.id.button_login).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 20000));
		// The success message shows only after logging in again, on the main screen.
		assertTrue(waitForDialog("The firmware has been updated successfully."));
	}

	@Test
	public void failedCommandsShowTheControllersAnswer() {
		host.controller.set("USB_Present", "Yes");
		// With no USB_Firmware_Revision on the controller, the install is expected to end with the
		// no-suitable-file message below.
		host.controller.set("USB_Firmware_Revision", null);
		host.login();
		Activity diagnostics = host.openFromDrawer("Diagnostics");
		// Nothing was saved on the controller in this test, so the restore fails, and the
		// controller's answer "No saved state" follows the failure text.
		diagnostics.findViewById(R.id.downloadConfiguration).performClick();
		clickInDialog("OK");
		assertTrue(waitForDialog("Command Failed. Please try again. No saved state"));
		clickInDialog("OK");
		// A failed restore keeps the same Diagnostics activity on top, unlike a successful one,
		// which logs out.
		assertTrue(host.top() == diagnostics);

		diagnostics.findViewById(R.id.downloadFirmware).performClick();
		clickInDialog("OK");
		assertTrue(waitForDialog("Could not find a suitable file on the memory device to update firmware."));
		// The failed install leaves the controller's revision unchanged.
		assertEquals("16.1", host.controller.get("SYS_Firmware_Revision"));
	}

	/** The value beside a label of the two columns, or null while the label is not shown. */
	private String row(String label) {
		// The two columns are parallel lines: the n-th label on the left goes with the n-th value
		// on the right. For example, left "Chamber Serial Number\nFirmware Revision" and right
		// "STANDIN01\n16.1" give row("Firmware Revision") = "16.1".
		List<String> left = Arrays.asList(text(R.id.left_column_text).split("\n"));
		String[] right = text(R.id.right_column_text).split("\n");
		int at = left.indexOf(label);
		// A label not on the left gives null, which the waits above read as not shown yet.
		return at < 0 ? null : right[at];
	}

	private String text(int id) {
		// Reads from whatever activity is on top at the moment of the call, not from a saved
		// activity.
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private boolean waitForDialog(String message) {
		// The message must equal the whole text of one TextView in a showing dialog; a substring
		// does not match.
		return waitInRealTime(() -> dialogTexts().contains(message), REPLY_WAIT);
	}

	/**
	 * Like Host.waitFor, but the clock goes no faster than real time: the screen's ticks come from a
	 * java.util.Timer, and a faster clock would let the inactivity logout (10 min) fire first.
	 */
	private boolean waitInRealTime(BooleanSupplier condition, long timeoutMs) {
		// Wall-clock deadline, because this loop advances the looper by real elapsed time rather
		// than by large test-clock steps.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Pumping before the first check lets a condition that is already true return without
			// sleeping.
			host.pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The condition is checked once more after the deadline passes, just before false is
			// returned.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// 100 ms of wall time first, then the same 100 ms on the looper, so the Timer
				// ticks and the main-thread work keep pace with each other.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The texts of every shown dialog; with views, also the TextViews (buttons too) that hold them. */
	private static List<String> dialogTexts(List<View> views) {
		List<String> texts = new ArrayList<>();
		// The shown list can also hold dialogs that have since been closed; isShowing keeps only
		// the open ones.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				collect(dialog.getWindow().getDecorView(), texts, views);
			}
		}
		return texts;
	}

	/**
	 * The text-only form passes no view list, so collect gathers strings alone.
	 */
	private static List<String> dialogTexts() {
		return dialogTexts(null);
	}

	private void clickInDialog(String label) {
		List<View> found = new ArrayList<>();
		// Each poll clears found first, so views from earlier polls do not pile up; the failure
		// message lists the texts that were shown instead.
		assertTrue("no " + label + " in " + dialogTexts(), host.waitFor(() -> {
			found.clear();
			return dialogTexts(found).contains(label);
		}, 5000));
		// Goes through the matches from the last collected backwards, so when a label appears more
		// than once, the match collected last is clicked.
		for (int i = found.size() - 1; i >= 0; i--) {
			if (label.equals(((TextView) found.get(i)).getText().toString())) {
				found.get(i).performClick();
				// Pumping after the click lets the click's work run before the caller's next step.
				host.pump();
				return;
			}
		}
	}

	private static void collect(View v, List<String> texts, List<View> views) {
		// Hidden and empty TextViews are skipped, so a hidden button's label is never collected or
		// clicked.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
			if (views != null) {
				views.add(v);
			}
		}
		// Depth first, each parent before its children, which fixes the order the views are
		// collected in.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts, views);
			}
		}
	}
}
