/*
 * Robolectric tests for the Diurnal, DLI and Two-Step editors. Each starts at the login and opens
 * the screen from the drawer. The statically imported InputsTest helpers find pickers by key on a
 * page fragment, enter values and save. Because pages are filled asynchronously, each test waits
 * for its pickers to exist before editing. After saving, a test checks the controller's keys and,
 * for Diurnal and DLI, opens the screen again to check what it shows.
 */
package com.welritor.IntellusControl;

import static com.welritor.IntellusControl.InputsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welritor.IntellusControl.dialogs.ProgramCustomAddParameterDialogFragment;
import com.welritor.IntellusControl.dialogs.ProgramWarningDialog;
import com.welritor.IntellusControl.dialogs.ValueGridDialogFragment;
import com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.fragments.picker.ParameterTimePickerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The Diurnal, DLI and Two-Step program editors, from the login on. */
@RunWith(RobolectricTestRunner.class)
public class ProgramEditorsTest {
	private final Host host = new Host();

	@Before
	public void start() throws Exception {
		host.startChamber("Stand-in chamber");
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void diurnalSavesTheDayAndTheNightAndShowsThemAgain() {
		host.login();
		Activity screen = host.openFromDrawer("Diurnal");
		Fragment day = page(screen, 0);
		// The page's pickers appear only once the controller's values have loaded.
		assertTrue(host.waitFor(() -> picker(day, "dliDayEventsPowered") != null, 10000));
		type(picker(day, "diurnalDayTempSetPoint"), "28");
		pickTime(host, picker(day, "dliDayEnd"), 21, 0);
		click(picker(day, "dliDayEventsPowered").getView().findViewById(R.id.param_checkbox));
		save(host, screen);
		assertTrue(host.waitFor(() -> "28.0".equals(host.controller.get("CM_SP_1_Day")), 10000));
		// 9:00 PM is stored as 21 × 3600 = 75600 seconds.
		assertEquals("75600", host.controller.get("CM_DIURNAL_DAY_END_TIME"));
		// Clicking the events checkbox changes it, and the change is stored as "No".
		assertEquals("No", host.controller.get("CM_DIURNAL_DAY_EVENTS"));

		Fragment night = page(screen, 1);
		tab(screen, "Night");
		type(picker(night, "diurnalNightTempSetPoint"), "18");
		save(host, screen);
		assertTrue(host.waitFor(() -> "18.0".equals(host.controller.get("CM_SP_1_Night")), 10000));
		// Saving the night page leaves the day value untouched.
		assertEquals("28.0", host.controller.get("CM_SP_1_Day"));

		// A fresh screen instance reads its values from the controller, so these checks prove the
		// values round-trip.
		Activity again = host.openFromDrawer("Diurnal");
		Fragment dayShown = page(again, 0), nightShown = page(again, 1);
		assertTrue(host.waitFor(() -> picker(nightShown, "diurnalNightTempSetPoint") != null, 10000));
		assertEquals("28.0", text(picker(dayShown, "diurnalDayTempSetPoint"), R.id.param_picker));
		assertEquals("9:00 PM", text(picker(dayShown, "dliDayEnd"), R.id.param_picker));
		assertEquals("18.0", text(picker(nightShown, "diurnalNightTempSetPoint"), R.id.param_picker));
	}

	@Test
	public void dliSavesTheDayAndTheNightAndShowsItsChannel() {
		// DLI is turned on at the controller before the login, so the DLI screen has an enabled
		// program to show.
		host.controller.set("CM_DLI_Enabled", "Yes");
		host.login();
		Activity screen = host.openFromDrawer("DLI");
		Fragment day = page(screen, 0);
		assertTrue(host.waitFor(() -> picker(day, "dliDayEventsPowered") != null, 10000));
		assertEquals("DLI Channel: Aux Input (Auxiliary)", text(picker(day, "dliChannel"), R.id.dummy_text));
		type(picker(day, "dliDayTempSetPoint"), "27");
		type(picker(day, "dliDayIntegralSetPoint"), "25");
		pickTime(host, picker(day, "dliDayStart"), 7, 0);
		save(host, screen);
		assertTrue(host.waitFor(() -> "27.0".equals(host.controller.get("CM_DLI_SP_1_Day")), 10000));
		assertEquals("25.0", host.controller.get("CM_Daily_Light_Integral"));
		// 7:00 AM is stored as 7 × 3600 = 25200 seconds.
		assertEquals("25200", host.controller.get("CM_DLI_DAY_START_TIME"));

		Fragment night = page(screen, 1);
		tab(screen, "Night");
		type(picker(night, "dliNightRhSetPoint"), "75");
		save(host, screen);
		assertTrue(host.waitFor(() -> "75.0".equals(host.controller.get("CM_DLI_SP_2_Night")), 10000));

		Activity again = host.openFromDrawer("DLI");
		Fragment dayShown = page(again, 0), nightShown = page(again, 1);
		assertTrue(host.waitFor(() -> picker(nightShown, "dliNightRhSetPoint") != null, 10000));
		assertEquals("27.0", text(picker(dayShown, "dliDayTempSetPoint"), R.id.param_picker));
		assertEquals("7:00 AM", text(picker(dayShown, "dliDayStart"), R.id.param_picker));
		// Humidity is shown without a decimal, even though it is stored as "75.0".
		assertEquals("75", text(picker(nightShown, "dliNightRhSetPoint"), R.id.param_picker));
	}

	@Test
	public void aDiurnalDayTooShortForItsChangeOrOutsideTheAlarmsIsWarnedButSaved() {
		host.login();
		Activity screen = host.openFromDrawer("Diurnal");
		Fragment day = page(screen, 0);
		assertTrue(host.waitFor(() -> picker(day, "dliDayEnd") != null, 10000));
		type(picker(day, "diurnalDayTempSetPoint"), "40");
		pickTime(host, picker(day, "dliDayEnd"), 6, 10);
		save(host, screen);
		// The save goes through first, and the warnings are checked afterwards.
		assertTrue(host.waitFor(() -> "40.0".equals(host.controller.get("CM_SP_1_Day")), 10000));
		assertEquals(Arrays.asList("Temperature has at least one setpoint that is outside the current alarm ranges.  Please consider changing the setpoint or your alarm conditions."), warnings(screen));
		// The warnings appear one at a time: OK on the alarm warning brings up the ramp warning.
		click(warningOk(screen));
		host.pump();
		assertEquals(Arrays.asList("This program has steps that appear to ramp too quickly, and might not be attainable within the given timeframe."), warnings(screen));
	}

	@Test
	public void twoStepCreatesTheProgramAndTheControllerListsIt() {
		host.login();
		Activity screen = host.openFromDrawer("Two-Step");
		Fragment step1 = page(screen, 0), step2 = page(screen, 1);
		assertTrue(host.waitFor(() -> picker(step1, "SP1") != null && picker(step2, "SP1") != null, 10000));
		// The name is typed in lower case and stored in capitals as NEW1.
		keys(screen.findViewById(R.id.param_string), "new1");
		type(picker(step1, "SP1"), "22");
		tab(screen, "Step 2");
		// Step 2's start is 18:30, which is stored as 18 × 3600 + 30 × 60 = 66600 seconds.
		pickTime(host, child(step2, ParameterTimePickerFragment.class), 18, 30);

		tab(screen, "Step 1");
		// The lights icon opens the output grid. A long-press on EO3 opens its editor, whose
		// checkbox turns that output on before OK and close.
		click(picker(step1, "Lights").getView().findViewById(R.id.param_icon));
		host.pump();
		ProgramStepParameterFragment event3 = child(step1, ProgramStepParameterFragment.class, "EO3");
		event3.getView().findViewById(R.id.parameter_layout).performLongClick();
		host.pump();
		ProgramCustomAddParameterDialogFragment edit = child(step1, ProgramCustomAddParameterDialogFragment.class, null);
		click(child(edit, OnOffPickerFragment.class).getView().findViewById(R.id.param_checkbox));
		click(edit.getView().findViewById(R.id.button_ok));
		host.pump();
		click(child(step1, ValueGridDialogFragment.class).getView().findViewById(R.id.button_close));
		host.pump();

		click(screen.findViewById(R.id.program_two_step_create_button));
		assertTrue(host.waitFor(() -> "Program written successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
		List<Map<String, String>> steps = host.controller.getProgram("NEW1");
		assertEquals(2, steps.size());
		assertEquals("0", steps.get(0).get("Time"));
		assertEquals("22000", steps.get(0).get("SP1"));
		// Only step 1's EO3 was switched, so it is 100 while step 2 keeps 0.
		assertEquals("100", steps.get(0).get("EO3"));
		assertEquals(String.valueOf(18 * 3600 + 30 * 60), steps.get(1).get("Time"));
		assertEquals("0", steps.get(1).get("EO3"));
		assertTrue(host.controller.getProgramNames().contains("NEW1"));
	}

	@Test
	public void stepOneMustStartBeforeStepTwo() {
		host.login();
		Activity screen = host.openFromDrawer("Two-Step");
		Fragment step1 = page(screen, 0);
		assertTrue(host.waitFor(() -> picker(step1, "SP1") != null, 10000));
		pickTime(host, child(step1, ParameterTimePickerFragment.class), 13, 0);
		// 1:00 PM is refused and step 1 stays at 12:00 AM, while 11:00 AM is accepted. So step 2
		// starts after 11:00 AM and no later than 1:00 PM.
		assertEquals("Step 1 start time must be earlier than Step 2 start time", ShadowToast.getTextOfLatestToast());
		assertEquals("12:00 AM", text(child(step1, ParameterTimePickerFragment.class), R.id.param_picker));
		pickTime(host, child(step1, ParameterTimePickerFragment.class), 11, 0);
		keys(screen.findViewById(R.id.param_string), "T1");
		click(screen.findViewById(R.id.program_two_step_create_button));
		assertTrue(host.waitFor(() -> "Program written successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// 11:00 AM is stored as 39600 seconds.
		assertEquals("39600", host.controller.getProgram("T1").get(0).get("Time"));
	}

	@Test
	public void aProgramNameTakesOnlyItsCharactersAndMustBeGivenAndNew() {
		host.login();
		Activity screen = host.openFromDrawer("Two-Step");
		assertTrue(host.waitFor(() -> picker(page(screen, 0), "SP1") != null, 10000));
		click(screen.findViewById(R.id.program_two_step_create_button));
		// With no name entered, create is refused.
		assertEquals("Invalid program name.", ShadowToast.getTextOfLatestToast());

		keys(screen.findViewById(R.id.param_string), "p_1!");
		// Typed characters are turned to capitals and anything not allowed is dropped, so "p_1!"
		// becomes "P1".
		assertEquals("P1", ((TextView) screen.findViewById(R.id.param_string)).getText().toString());
		click(screen.findViewById(R.id.program_two_step_create_button));
		assertEquals("Program name already exists. Could not create new program.", ShadowToast.getTextOfLatestToast());
		// The existing P1 is not overwritten: its first step still starts at 28800 seconds.
		assertEquals("28800", host.controller.getProgram("P1").get(0).get("Time"));

		keys(screen.findViewById(R.id.param_string), "new-2 abcd");
		// Input stops at eight characters, so "new-2 abcd" becomes "NEW-2 AB".
		assertEquals("NEW-2 AB", ((TextView) screen.findViewById(R.id.param_string)).getText().toString());
	}

	@Test
	public void aProgramOutsideTheAlarmRangesIsWrittenOnlyOnceTheUserConfirms() {
		host.login();
		Activity screen = host.openFromDrawer("Two-Step");
		Fragment step1 = page(screen, 0);
		assertTrue(host.waitFor(() -> picker(step1, "SP1") != null, 10000));
		keys(screen.findViewById(R.id.param_string), "HOT");
		type(picker(step1, "SP1"), "40");
		click(screen.findViewById(R.id.program_two_step_create_button));
		host.pump();
		ProgramWarningDialog warning = warningDialog(screen);
		assertEquals("Temperature has at least one setpoint that is outside the current alarm ranges.  Please consider changing the setpoint or your alarm conditions.",
				text(warning, R.id.message));
		// Choosing later writes nothing, so HOT is not listed.
		click(warning.getView().findViewById(R.id.later));
		host.pump();
		assertFalse(host.controller.getProgramNames().contains("HOT"));

		click(screen.findViewById(R.id.program_two_step_create_button));
		host.pump();
		// The second attempt confirms the same warning, and the write goes ahead.
		click(warningDialog(screen).getView().findViewById(R.id.finished));
		assertTrue(host.waitFor(() -> "Program written successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("40000", host.controller.getProgram("HOT").get(0).get("SP1"));
	}

	private static ProgramWarningDialog warningDialog(Activity screen) {
		for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			// Requiring a view passes over any warning fragment still held by the manager without
			// a view.
			if (f instanceof ProgramWarningDialog && f.getView() != null) {
				return (ProgramWarningDialog) f;
			}
		}
		throw new AssertionError("no warning");
	}
}
