/*
 * Launches the app against the chamber before each test and waits up to 20 s for the login screen,
 * with its login button enabled. The tests then check the screen's readings, logging in with and
 * without a password, logging out, and the screensaver. Time-based behaviour is driven by idling
 * the main looper's clock rather than by waiting in real time.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.activities.MainActivity;
import com.welritor.IntellusControl.dialogs.ScreensaverDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start, connect, log in and the login screen's screensaver, from LaunchActivity on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Host host = new Host();

	@Before
	public void start() throws Exception {
		host.startChamber("Stand-in chamber");
		host.launch();
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && host.top().findViewById(R.id.button_login).isEnabled(), 20000));
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void loginScreenShowsTheChambersTemperatureAndLights() {
		assertTrue(host.waitFor(() -> "23.4°C".equals(text(R.id.textTemperature)), 5000));
		ImageView lights = host.top().findViewById(R.id.imageLights);
		assertEquals(R.drawable.status_lights_partial, shadowOf(lights.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void securityOffLetsAnEmptyPasswordInAndLogoutLeavesNoScreenBehindTheLogin() {
		// Two seconds on the main looper's clock let delayed start-up work run before the launch
		// log entries are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		host.pump();
		// the start's configuration round is read once: no second round opens the login screen again
		assertEquals(1, ShadowLog.getLogs().stream().filter(log -> "Launching initial activity".equals(log.msg)).count());
		// With no level password set, an empty password is accepted.
		login("");
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 10000));
		host.openFromDrawer("Time");
		shadowOf(host.top()).clickMenuItem(R.id.action_authentication);
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
		// After logout, Back on the login screen finishes it with no activity left behind, so
		// top() is null.
		host.top().onBackPressed();
		host.pump();
		assertNull(host.top());
	}

	@Test
	public void securityOnTakesTheLevelsPasswordAndRefusesAWrongOne() {
		// Once a level-2 password is set the login checks it: a wrong password is refused and the
		// login screen stays.
		host.controller.set("PWD_Level_2", "2468");
		login("1357");
		assertTrue(host.waitFor(() -> "Password Invalid".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.top() instanceof LoginActivity);
		login("2468");
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 10000));
	}

	@Test
	public void screensaverAfterFiveMinutesWithoutATouch() {
		// After 4 minutes no dialog is showing; the next 62 seconds bring the idle time to 5:02,
		// past five minutes, and only then does the screensaver dialog appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ScreensaverDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	private void login(String password) {
		((EditText) host.top().findViewById(R.id.textPassword)).setText(password);
		host.top().findViewById(R.id.button_login).performClick();
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}
}
