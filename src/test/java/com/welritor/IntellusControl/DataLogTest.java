/*
 * Robolectric tests of the Data Log screen opened from the drawer. They set USB_Present and the
 * transfer tags on host.controller, fill in the days field and press the screen's buttons, then
 * poll the most recent dialog's title and text views in real time until the progress that the
 * controller reports appears. dialog, dialogTitle and dialogText always read
 * ShadowDialog.getLatestDialog, so they follow whichever dialog was shown last. The timeouts are
 * real milliseconds handed to host.waitFor.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welritor.IntellusControl.activities.DatalogTransferActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Drawer "Data Log": export of the controller's data log to its USB stick. The stand-in copies one
 * day of data in 20 s of real time.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLogTest {
	/**
	 * The exact toast expected when the days field holds a number outside 1 to 366.
	 */
	private static final String OUT_OF_RANGE = "Value out of range. Please enter a whole number of days between 1 and 366.";
	private final Host host = new Host();

	@Before
	public void start() throws Exception {
		host.startChamber("Stand-in chamber");
	}

	@After
	public void stop() {
		// The screens are finished first and the chamber is stopped only after them.
		host.finishAll();
		host.stop();
	}

	@Test
	public void transferOfOneDayFollowsTheControllerToTheEnd() {
		// Set before login so the screen opens with the stick-present layout.
		host.controller.set("USB_Present", "Yes");
		host.login();
		Activity dataLog = host.openFromDrawer("Data Log");
		assertTrue(host.waitFor(() -> dataLog.findViewById(R.id.layout_usb_stick_present).getVisibility() == View.VISIBLE, 5000));
		((EditText) dataLog.findViewById(R.id.text_days)).setText("1");
		// Transfer writes the day count and Data_Transferring=Yes to the controller, which the
		// next two asserts read back.
		dataLog.findViewById(R.id.button_transfer).performClick();
		assertTrue(host.waitFor(() -> "Transferring day: 1".equals(dialogTitle()), 5000));
		assertEquals("1", host.controller.get("Data_Transfer_Days"));
		assertEquals("Yes", host.controller.get("Data_Transferring"));

		// the stand-in copies 1440 minutes of data in 20 s
		assertTrue(host.waitFor(() -> Integer.parseInt(dialogText(R.id.text_minutes)) < 1000, 15000));
		assertEquals("1", dialogText(R.id.text_days));
		ProgressBar bar = dialog().findViewById(R.id.progress_bar);
		// Progress is the copied minutes, 1440 minus the minutes left, allowing 100 of drift
		// because both views update independently; 900 left gives about 540.
		assertEquals(1440 - Integer.parseInt(dialogText(R.id.text_minutes)), bar.getProgress(), 100);

		assertTrue(host.waitFor(() -> "Transfer successful".equals(dialogTitle()), 20000));
		assertEquals(1440, bar.getProgress());
		dialog().findViewById(R.id.button_ok).performClick();
		host.pump();
		assertFalse(dialog().isShowing());
	}

	@Test
	public void cancelStopsTheTransferAndNoLogoutInterruptsIt() {
		host.controller.set("USB_Present", "Yes");
		host.login();
		Activity dataLog = host.openFromDrawer("Data Log");
		((EditText) dataLog.findViewById(R.id.text_days)).setText("366");
		dataLog.findViewById(R.id.button_transfer).performClick();
		assertTrue(host.waitFor(() -> "Transferring day: 1".equals(dialogTitle()), 5000));

		// ten minutes without a touch would otherwise go back to the login screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		host.pump();
		assertTrue(host.top() == dataLog);

		// Cancel shows the cancelled title and sets Data_Transferring back to No on the
		// controller.
		dialog().findViewById(R.id.button_cancel).performClick();
		assertTrue(host.waitFor(() -> "Transfer cancelled".equals(dialogTitle()), 5000));
		assertEquals("No", host.controller.get("Data_Transferring"));
	}

	@Test
	public void aTransferAlreadyRunningOnTheControllerReopensTheProgress() {
		host.controller.set("USB_Present", "Yes");
		// Primes the controller's write.xml reply with a three-day export already under way, so
		// opening Data Log reopens its progress dialog without pressing Transfer.
		host.controller.answer("write.xml", "Cmd=write&Data_Transfer_Days=3&Export_Data=Yes");
		host.login();
		host.openFromDrawer("Data Log");
		assertTrue(host.waitFor(() -> "Transferring day: 1".equals(dialogTitle()), 5000));
		assertEquals("3", dialogText(R.id.text_days));
		// Three days of minutes: 3 * 1440 = 4320 is the bar's maximum.
		assertEquals(3 * 1440, ((ProgressBar) dialog().findViewById(R.id.progress_bar)).getMax());
		// Back stops the transfer as Cancel does
		dialog().onBackPressed();
		assertTrue(host.waitFor(() -> "No".equals(host.controller.get("Data_Transferring")), 5000));
	}

	@Test
	public void withoutAStickThereIsNothingToTransferUntilOneIsPluggedIn() {
		host.login();
		Activity dataLog = host.openFromDrawer("Data Log");
		// A condition that is never true just waits 2 s of real time so the screen can hear from
		// the controller before the layouts are checked.
		host.waitFor(() -> false, 2000);
		assertEquals(View.VISIBLE, dataLog.findViewById(R.id.layout_usb_stick_absent).getVisibility());
		assertEquals(View.GONE, dataLog.findViewById(R.id.layout_usb_stick_present).getVisibility());
		// Plugging the stick in swaps the two layouts with no action on the screen.
		host.controller.set("USB_Present", "Yes");
		assertTrue(host.waitFor(() -> dataLog.findViewById(R.id.layout_usb_stick_present).getVisibility() == View.VISIBLE
				&& dataLog.findViewById(R.id.layout_usb_stick_absent).getVisibility() == View.GONE, 5000));
	}

	@Test
	public void daysOutside1To366AreRefused() {
		host.controller.set("USB_Present", "Yes");
		host.login();
		DatalogTransferActivity dataLog = (DatalogTransferActivity) host.openFromDrawer("Data Log");
		EditText days = dataLog.findViewById(R.id.text_days);
		View transfer = dataLog.findViewById(R.id.button_transfer);
		// Each setText is checked at once, without a click: 366 and 1 are accepted, while 367, 0
		// and an empty field disable Transfer.
		days.setText("366");
		assertTrue(transfer.isEnabled());
		days.setText("367");
		assertFalse(transfer.isEnabled());
		assertEquals(OUT_OF_RANGE, ShadowToast.getTextOfLatestToast());
		days.setText("1");
		assertTrue(transfer.isEnabled());
		days.setText("0");
		assertFalse(transfer.isEnabled());
		days.setText("");
		assertFalse(transfer.isEnabled());
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String dialogTitle() {
		Dialog d = dialog();
		// Returns null while no dialog is showing, so waitFor can keep polling without a null
		// pointer.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
	}

	private static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}
}
