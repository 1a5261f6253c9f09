/*
 * Works through the settings screens as a user would, using SettingsUser, whose calls name
 * settings rows by their labels. Each test begins at the main screen after a chamber is started
 * and a login. Saves are checked with SettingsUser.saved and by reading the StandInController
 * directly, so a value that never reached the chamber fails the test.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Security passwords, IP/Cloud network settings and the app's options, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSpinner.class)
public class SecurityNetworkOptionsTest {
	private final Host host = new Host();
	private final SettingsUser user = new SettingsUser(host);

	@Before
	public void start() throws Exception {
		host.startChamber("Stand-in chamber");
		host.login();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** A new level 3 password logs in, and level 3 sees no light life tab and no safety limits. */
	@Test
	public void newPasswordLogsInAndItsLevelGatesTheAlarms() {
		host.openFromDrawer("Security");
		user.type("Level 3 Password", "3579");
		// a look at another screen before Save keeps the edit when the screen reads its data again
		shadowOf(host.top()).clickMenuItem(R.id.action_chambers);
		host.pump();
		// Finishing the chambers screen returns to Security, where the typed password must still
		// be in its field after pause().
		host.top().finish();
		user.pause();
		assertEquals("3579", user.text("Level 3 Password"));
		user.save();
		user.saved("PWD_Level_3", "3579");

		shadowOf(host.top()).clickMenuItem(R.id.action_authentication);
		// The login button must be enabled before the new password is typed.
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && host.top().findViewById(R.id.button_login).isEnabled(), 10000));
		((EditText) host.top().findViewById(R.id.textPassword)).setText("3579");
		host.top().findViewById(R.id.button_login).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 10000));

		host.openFromDrawer("Alarms");
		user.waitForRow("Alarm High");
		// Level 3 sees exactly these three tabs, with no light life tab.
		assertEquals("Temperature, Humidity, Options", user.tabs());
		assertNull(user.row("Limit 1 High"));
		assertNull(user.row("Deviation Alarm"));
	}

	/** A password shorter than 4 digits is refused and the edit cancelled; a longer one is cut to 4. */
	@Test
	public void passwordsAreFourDigits() {
		host.openFromDrawer("Security");
		user.type("Level 2 Password", "24");
		assertEquals("Password is not 4 characters long. Reverting to previously known value", ShadowToast.getTextOfLatestToast());
		// The refused edit falls back to the earlier value, 0002.
		assertEquals("0002", user.text("Level 2 Password"));
		// The Save button stays hidden because the edit was cancelled.
		assertFalse(host.top().findViewById(R.id.save_button).isShown());

		user.type("Level 2 Password", "246813");
		// Six digits, 246813, are cut to the first four, 2468.
		assertEquals("2468", user.text("Level 2 Password"));
	}

	@Test
	public void ipAndCloudSettingsAreSaved() {
		host.openFromDrawer("IP/Cloud");
		user.waitForRow("IP Method");
		assertEquals("IP, Cloud", user.tabs());
		assertTrue(host.visibleTexts().contains("Active IP Address: 10.0.2.2"));
		// Picks index 1 of IP Method; after the save, the controller must hold Fixed for
		// IP_Method.
		Host.find(user.row("IP Method"), Spinner.class).setSelection(1);
		host.pump();
		user.type("Fixed IP Address", "192.168.1.50");
		user.save();
		user.saved("Fixed_IP_Address", "192.168.1.50");
		assertEquals("Fixed", host.controller.get("IP_Method"));
		user.pause();

		user.tab("Cloud");
		user.toggle("Cloud Connection");
		user.type("Secure Port", "8443");
		user.save();
		// The toggle stores Yes, and the port typed on the same tab reaches the controller as
		// Cloud_Secure_Port.
		user.saved("Cloud_Connection_Enabled", "Yes");
		assertEquals("8443", host.controller.get("Cloud_Secure_Port"));
	}

	/** 24-hour time and maintenance reminders are stored; the time screen then shows 24-hour time. */
	@Test
	public void optionsAreStoredAndTheTimeScreenFollows() {
		host.openFromDrawer("Options");
		user.toggle("24 Hour Time");
		user.toggle("Maintenance Reminders");
		user.save();
		IntellusControlApplication app = (IntellusControlApplication) host.app;
		assertTrue(app.getUse24HourTime());
		assertTrue(app.getMaintenanceRemindersFlag());

		host.openFromDrawer("Time");
		TextView time = user.waitForRow("Time").findViewById(R.id.param_picker);
		// The text must be two digits, a colon and two digits, such as 14:05; the same text serves
		// as the failure message.
		assertTrue(time.getText().toString(), time.getText().toString().matches("\\d\\d:\\d\\d"));
	}
}
