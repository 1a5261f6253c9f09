/*
 * Tests the Inputs editor end to end, from login through Host against a controller on a loopback
 * port. Each test seeds controller values, opens Inputs from the drawer, acts on the real views of
 * one page, saves, and then checks the values the controller received. Most tests then reopen the
 * screen to check what it shows. Pickers appear only after the page has loaded, so each test first
 * waits for a picker it needs to be non-null. The static helpers stand for what a user does:
 * touching, typing, choosing a tab or a time, and reading texts and warnings.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;
import com.welritor.IntellusControl.dialogs.InputWarningFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Inputs editor (manual set points, lights and events, defrost), from the login on. */
@RunWith(RobolectricTestRunner.class)
public class InputsTest {
	private final Host host = new Host();

	@Before
	public void start() throws Exception {
		// Runs before each test, so every test gets a fresh controller that stop shuts down.
		host.startChamber("Stand-in chamber");
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void savedSetPointsReachTheControllerAndShowAgain() {
		host.login();
		Activity screen = host.openFromDrawer("Inputs");
		Fragment inputs = page(screen, 0);
		// humidifyEnable is waited for as the sign that the set point page has loaded.
		assertTrue(host.waitFor(() -> picker(inputs, "humidifyEnable") != null, 10000));
		type(picker(inputs, "tempSetPoint"), "28");
		// Cancel throws away the typed 28, and the field shows 25.0 again.
		click(screen.findViewById(R.id.cancel_button));
		host.pump();
		assertEquals("25.0", text(picker(inputs, "tempSetPoint"), R.id.param_picker));

		type(picker(inputs, "tempSetPoint"), "30.5");
		type(picker(inputs, "rhSetPoint"), "65");
		// Clicking the checkbox turns dehumidify off, so only CLC_Enable_Rh_2 is expected to
		// change to No.
		click(picker(inputs, "dehumidifyEnable").getView().findViewById(R.id.param_checkbox));
		save(host, screen);
		assertTrue(host.waitFor(() -> "30.5".equals(host.controller.get("CM_SP_1_Manual")), 10000));
		assertEquals("65.0", host.controller.get("CM_SP_2_Manual"));
		assertEquals("Yes", host.controller.get("CLC_Enable_Rh_1"));
		assertEquals("No", host.controller.get("CLC_Enable_Rh_2"));

		Activity again = host.openFromDrawer("Inputs");
		Fragment shown = page(again, 0);
		assertTrue(host.waitFor(() -> picker(shown, "dehumidifyEnable") != null, 10000));
		assertEquals("30.5", text(picker(shown, "tempSetPoint"), R.id.param_picker));
		assertEquals("65", text(picker(shown, "rhSetPoint"), R.id.param_picker));
		// On reopening, the saved values come back from the controller: 30.5, 65, and dehumidify
		// off.
		assertFalse(((OnOffPickerFragment) picker(shown, "dehumidifyEnable")).isOn());
	}

	@Test
	public void lightsAndEventsSaveTheirOutputs() {
		host.login();
		Activity screen = host.openFromDrawer("Inputs");
		// Page 1 is taken before its tab is chosen; the wait below covers the time it takes to
		// show.
		Fragment lights = page(screen, 1);
		tab(screen, "Lights & Events");
		assertTrue(host.waitFor(() -> picker(lights, "lightPicker3") != null, 10000));
		click(picker(lights, "lightPicker3").getView().findViewById(R.id.param_checkbox));
		type(picker(lights, "lightPicker2"), "40");
		save(host, screen);
		assertTrue(host.waitFor(() -> "On".equals(host.controller.get("EO_3_On_Off")), 10000));
		// A dimming of 40 is expected to reach the controller as 4000, which is 100 times the
		// shown value.
		assertEquals("4000", host.controller.get("EO_2_Dim"));
		// The first output is expected to read On while the test changes only outputs 2 and 3.
		assertEquals("On", host.controller.get("EO_1_On_Off"));

		Activity again = host.openFromDrawer("Inputs");
		Fragment shown = page(again, 1);
		assertTrue(host.waitFor(() -> picker(shown, "lightPicker3") != null, 10000));
		assertTrue(((OnOffPickerFragment) picker(shown, "lightPicker3")).isOn());
		assertEquals("40.0", text(picker(shown, "lightPicker2"), R.id.param_picker));
	}

	@Test
	public void defrostSavesItsDurationInSecondsAndTheStartTimes() {
		// Defrost is enabled before login, so that the Defrost page is offered.
		host.controller.set("DFS_Enable", "Yes");
		host.login();
		Activity screen = host.openFromDrawer("Inputs");
		Fragment defrost = page(screen, 2);
		tab(screen, "Defrost");
		assertTrue(host.waitFor(() -> picker(defrost, "defrostTime2") != null, 10000));
		assertEquals("30", text(picker(defrost, "defrostDuration"), R.id.param_picker));
		type(picker(defrost, "defrostDuration"), "45");
		type(picker(defrost, "defrostsNumber"), "3");
		// A 24-hour clock: 19:30 is 19 × 3600 + 30 × 60 = 70200 s and is expected to show as 7:30
		// PM.
		pickTime(host, picker(defrost, "defrostTime2"), 19, 30);
		save(host, screen);
		// A duration of 45 minutes is expected as 45 × 60 = 2700 s.
		assertTrue(host.waitFor(() -> "2700".equals(host.controller.get("DFS_Duration")), 10000));
		assertEquals(String.valueOf(19 * 3600 + 30 * 60), host.controller.get("DFS_Start_2"));
		// The first start time is not edited and keeps 21600 s, which is 6 × 3600.
		assertEquals("21600", host.controller.get("DFS_Start_1"));
		assertEquals("3", host.controller.get("DFS_Defrosts"));

		Activity again = host.openFromDrawer("Inputs");
		Fragment shown = page(again, 2);
		tab(again, "Defrost");
		assertTrue(host.waitFor(() -> picker(shown, "defrostTime2") != null, 10000));
		assertEquals("45", text(picker(shown, "defrostDuration"), R.id.param_picker));
		assertEquals("7:30 PM", text(picker(shown, "defrostTime2"), R.id.param_picker));
		assertTrue(host.waitFor(() -> picker(shown, "defrostTime3") != null, 10000));
		pickTime(host, picker(shown, "defrostTime3"), 23, 15);
		save(host, again);
		// 23:15 is 23 × 3600 + 15 × 60 = 83700 s.
		assertTrue(host.waitFor(() -> String.valueOf(23 * 3600 + 15 * 60).equals(host.controller.get("DFS_Start_3")), 10000));
	}

	@Test
	public void aSetPointOutOfRangeIsRefusedAndOneOutsideTheAlarmsOrWithAChannelOffIsWarned() {
		// Turning off the second humidity channel beforehand causes the channel-off warning.
		host.controller.set("CLC_Enable_Rh_2", "No");
		host.login();
		Activity screen = host.openFromDrawer("Inputs");
		Fragment inputs = page(screen, 0);
		assertTrue(host.waitFor(() -> picker(inputs, "humidifyEnable") != null, 10000));
		type(picker(inputs, "tempSetPoint"), "80");
		// 80 is refused when Done is pressed: a toast shows and the last good value, 25.0, comes
		// back.
		assertEquals("Value was out of range, and has been restored to last known good value.", ShadowToast.getTextOfLatestToast());
		assertEquals("25.0", text(picker(inputs, "tempSetPoint"), R.id.param_picker));

		type(picker(inputs, "tempSetPoint"), "40");
		type(picker(inputs, "rhSetPoint"), "65");
		save(host, screen);
		assertTrue(host.waitFor(() -> "40.0".equals(host.controller.get("CM_SP_1_Manual")), 10000));
		// 40 is in range and saved but lies outside the alarms, so two warnings are expected, with
		// the channel-off one first.
		assertTrue(host.waitFor(() -> warnings(screen).size() == 2, 10000));
		assertEquals(Arrays.asList("Humidity has a channel that is off. Please consider re-enabling it if it is needed.",
				"Temperature has at least one setpoint that is outside the current alarm ranges.  Please consider changing the setpoint or your alarm conditions."),
				warnings(screen));
	}

	@Test
	public void theMasterPickersDriveOnlyTheOutputsOfTheirKind() {
		// Output 1 starts Off, so the master switch turning it On is visible.
		host.controller.set("EO_1_On_Off", "Off");
		host.login();
		Activity screen = host.openFromDrawer("Inputs");
		Fragment lights = page(screen, 1);
		tab(screen, "Lights & Events");
		assertTrue(host.waitFor(() -> picker(lights, "masterLightsOnOff") != null, 10000));
		click(picker(lights, "masterLightsOnOff").getView().findViewById(R.id.param_checkbox));
		type(picker(lights, "masterLightsDimming"), "40");
		// Right after the master pickers change, before any save, lightPicker1 is on, lightPicker3
		// stays off and lightPicker2 shows 40.0.
		assertTrue(((OnOffPickerFragment) picker(lights, "lightPicker1")).isOn());
		assertFalse(((OnOffPickerFragment) picker(lights, "lightPicker3")).isOn());
		assertEquals("40.0", text(picker(lights, "lightPicker2"), R.id.param_picker));
		save(host, screen);
		assertTrue(host.waitFor(() -> "On".equals(host.controller.get("EO_1_On_Off")), 10000));
		assertEquals("4000", host.controller.get("EO_2_Dim"));
		assertEquals("Off", host.controller.get("EO_3_On_Off"));
	}

	@Test
	public void outsideManualModeOnlyTheLightsAndEventsAreEdited() {
		// When the controller reports something other than manual mode, the pager is expected to
		// keep only the Lights & Events page, even with defrost enabled.
		host.controller.set("UI_Current_Info", "Running Diurnal");
		host.controller.set("DFS_Enable", "Yes");
		host.login();
		Activity screen = host.openFromDrawer("Inputs");
		ViewPager pager = screen.findViewById(R.id.save_cancel_view_pager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("Lights & Events", pager.getAdapter().getPageTitle(0));
		assertTrue(host.waitFor(() -> picker(page(screen, 0), "lightPicker3") != null, 10000));
	}

	// ---- what a user does, on the real views ----

	/** The page of the screen's pager at this index. */
	static Fragment page(Activity screen, int index) {
		// Uses the first ViewPager found depth-first in the window.
		ViewPager pager = Host.find(screen.getWindow().getDecorView(), ViewPager.class);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
	}

	/** The first shown fragment of this type under the parent, at any depth. */
	static <F extends Fragment> F child(Fragment parent, Class<F> type) {
		return child(parent, type, null);
	}

	/** The first shown fragment of this type under the parent whose step parameter tag is paramTag (any, if null). */
	static <F extends Fragment> F child(Fragment parent, Class<F> type, String paramTag) {
		// Depth-first: a fragment's own children are searched right after it, and only when it is
		// added. A match must also have a view.
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null && (paramTag == null
					|| paramTag.equals(f.getArguments().getString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag")))) {
				return type.cast(f);
			}
			// Fragments that are not added are skipped with their subtrees.
			F inner = f.isAdded() ? child(f, type, paramTag) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** Types the text on the keyboard, key by key, into the field. */
	static void keys(View field, String text) {
		long now = SystemClock.uptimeMillis();
		// Touching first gives the field focus, as a finger would, before the keys arrive.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		field.requestFocus();
		// The virtual keyboard map turns each character into its down and up key events.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
			field.dispatchKeyEvent(key);
		}
		((TextView) field).onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** The shown picker with this tag on the page. */
	@SuppressWarnings("unchecked")
	static <F extends Fragment> F picker(Fragment page, String tag) {
		// Null until the page is added and the picker has a view; the tests wait on this.
		Fragment f = page.isAdded() ? page.getChildFragmentManager().findFragmentByTag(tag) : null;
		// The cast is unchecked: the caller's expected type is trusted, and a wrong one fails
		// where the result is used.
		return f != null && f.getView() != null ? (F) f : null;
	}

	static String text(Fragment picker, int id) {
		return ((TextView) picker.getView().findViewById(id)).getText().toString();
	}

	/** Touches the number field, types the text and presses Done. */
	static void type(Fragment picker, String text) {
		EditText field = picker.getView().findViewById(R.id.param_picker);
		long now = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// Sets the whole text at once, unlike keys. The Done action after it is where the
		// out-of-range check runs.
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	static void click(View v) {
		// A hidden or disabled view fails the test instead of being clicked.
		assertTrue(v.isShown() && v.isEnabled());
		v.performClick();
	}

	/** Opens the time picker of a time field, turns the hour and minute wheels and presses OK. */
	static void pickTime(Host host, Fragment picker, int hour, int minute) {
		click(picker.getView().findViewById(R.id.param_picker));
		host.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first NumberPicker in the dialog is the hour wheel; the minute wheel is taken as its
		// parent's second child.
		NumberPicker hours = Host.find(dialog.getWindow().getDecorView(), NumberPicker.class);
		NumberPicker minutes = (NumberPicker) ((ViewGroup) hours.getParent()).getChildAt(1);
		// Hours are given on a 24-hour scale, so 19 means 7 PM.
		hours.setValue(hour);
		minutes.setValue(minute);
		click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
		host.pump();
	}

	/** The messages of the warning dialogs shown. */
	static List<String> warnings(Activity screen) {
		List<String> texts = new ArrayList<>();
		for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			// Lists only warnings that have a view, in the fragment manager's order.
			if (f instanceof InputWarningFragment && f.getView() != null) {
				texts.add(text(f, R.id.message));
			}
		}
		return texts;
	}

	/** Touches the tab with this title. */
	static void tab(Activity screen, String title) {
		// The indicator's first child is the row of tab views, and each tab is read as a TextView.
		ViewGroup row = (ViewGroup) Host.find(screen.getWindow().getDecorView(), TabPageIndicator.class).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			if (title.equals(((TextView) row.getChildAt(i)).getText().toString())) {
				click(row.getChildAt(i));
				return;
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** The OK button of the warning dialog shown. */
	static View warningOk(Activity screen) {
		for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			if (f instanceof InputWarningFragment && f.getView() != null) {
				// Returns the OK button of the first warning shown; when none is shown, the test
				// fails.
				return f.getView().findViewById(R.id.button_ok);
			}
		}
		throw new AssertionError("no warning");
	}

	/** Presses Save and lets a second pass, in which the screen reads the saved values back. */
	static void save(Host host, Activity screen) {
		click(screen.findViewById(R.id.save_button));
		host.pump();
		// Moving the clock one second makes delayed work due, so the second pump can run the
		// read-back that follows the save.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.pump();
	}
}
