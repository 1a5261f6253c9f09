package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Multi-step programs from the drawer: list, load, new, copy, delete, step edits, save and its warnings. */
@RunWith(RobolectricTestRunner.class)
public class MultiStepTest {
	private final Host host = new Host();

	@Before
	public void start() throws Exception {
		// spinners report a choice with the chosen row, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		host.startChamber("Stand-in chamber");
	}

	@After
	public void stop() {
		host.stop();
		// Cleared after the host stops, so the property does not carry over into other test
		// classes run in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void listsTheControllersProgramsAndLoadsTheChosenOneStepByStep() {
		Spinner list = open();
		// The first entry is a placeholder, and the controller's program names follow it in their
		// stored order.
		assertEquals(Arrays.asList("Choose...", "P1", "P2"), items(list));
		choose(list, "P1");
		// row collects the non-empty texts in layout order: step label, time label, time,
		// temperature, unit, humidity, unit and light state.
		assertEquals(Arrays.asList("Step 1", "Start Time:", "8:00 AM", "25.0", "°C", "60", "%RH", "Partial"), row(1));
		assertEquals(Arrays.asList("Step 2", "Start Time:", "8:00 PM", "20.0", "°C", "70", "%RH", "Partial"), row(2));
	}

	@Test
	public void newProgramIsWrittenOnSaveACopyAtOnceAndDeleteAfterConfirmation() {
		Spinner list = open();
		click(R.id.button_program_custom_new);
		name("NEW 1");
		assertEquals("NEW 1", list.getSelectedItem());
		assertEquals(Arrays.asList("Step 1", "Start Time:", "12:00 AM", "24.0", "°C", "70", "%RH", "Off"), row(1));
		// A new program exists only on screen until it is saved.
		assertNull(host.controller.getProgram("NEW 1"));
		save("Program written successfully");
		assertEquals(1, host.controller.getProgram("NEW 1").size());
		// 12:00 AM is stored as 0 seconds, and 24.0 is stored as 24000.
		assertStep(host.controller.getProgram("NEW 1").get(0), "0", "24000", "0");

		choose(list, "P2");
		click(R.id.button_program_custom_rename);
		name("P2 COPY");
		// A copy is written at once, with no save. The wait needs both the stored program and the
		// toast, because the write finishes asynchronously.
		assertTrue(host.waitFor(() -> host.controller.getProgram("P2 COPY") != null
				&& "Program written successfully".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertStep(host.controller.getProgram("P2 COPY").get(0), "0", "22000", "100");
		assertEquals("P2 COPY", list.getSelectedItem());

		click(R.id.button_program_custom_delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Delete this program from the controller?", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
		confirm.findViewById(R.id.finished).performClick();
		assertTrue(host.waitFor(() -> "Program deleted successfully.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Only the copy is removed. The list then falls back to the placeholder and the step rows
		// are cleared.
		assertEquals(Arrays.asList("P1", "P2", "NEW 1"), host.controller.getProgramNames());
		assertEquals("Choose...", list.getSelectedItem());
		assertEquals(0, steps().getChildCount());
	}

	@Test
	public void editedStepsAreWrittenAsShown() {
		choose(open(), "P1");
		click(R.id.button_program_custom_add_step);
		// An added step starts one minute after the last one, so 8:00 PM becomes 8:01 PM.
		assertEquals("8:01 PM", row(3).get(2));
		setTime(3, 21, 30);
		step(1).findViewById(R.id.button_delete_step).performClick();
		host.pump();
		// the steps after the deleted one move up a number, and edits reach the step shown
		assertEquals(Arrays.asList("Step 1", "Start Time:", "8:00 PM", "20.0", "°C", "70", "%RH", "Partial"), row(1));
		assertEquals("Step 2", row(2).get(0));
		editParameter(1, 0, "22.5");
		assertEquals("22.5", row(1).get(3));

		// The third box of step 2 opens a grid dialog of outputs. Its all-lights button opens a
		// further dialog whose switch turns the lights on.
		boxes(2).get(2).performLongClick();
		host.pump();
		Dialog grid = ShadowDialog.getLatestDialog();
		grid.findViewById(R.id.button_all_lights_on_off).performClick();
		host.pump();
		Dialog master = ShadowDialog.getLatestDialog();
		Host.find(master.getWindow().getDecorView(), Switch.class).setChecked(true);
		master.findViewById(R.id.button_ok).performClick();
		host.pump();
		List<View> outputs = new ArrayList<>();
		// Only visible output boxes are counted, so index 1 is the second output shown in the
		// grid, and its long-press opens a dimming dialog.
		for (View v : shown(grid.getWindow().getDecorView(), View.class)) {
			if (v.getId() == R.id.parameter_layout) {
				outputs.add(v);
			}
		}
		outputs.get(1).performLongClick();
		host.pump();
		Dialog dimming = ShadowDialog.getLatestDialog();
		Host.find(dimming.getWindow().getDecorView(), EditText.class).setText("50");
		dimming.findViewById(R.id.button_ok).performClick();
		// This pause lets the dimming value reach the step before the grid is closed.
		host.waitFor(() -> false, 300);
		grid.findViewById(R.id.button_close).performClick();
		host.pump();

		save("Program written successfully");
		List<Map<String, String>> stored = host.controller.getProgram("P1");
		assertEquals(2, stored.size());
		// 8:00 PM is stored as 20 × 3600 = 72000 seconds, and 22.5 as 22500. 9:30 PM is stored as
		// 21 × 3600 + 30 × 60 = 77400.
		assertStep(stored.get(0), "72000", "22500", "0");
		assertStep(stored.get(1), "77400", "20000", "100");
		// The typed dimming value of 50 is stored as 5000, while EO3 stays fully on at 100.
		assertEquals(Arrays.asList("5000", "100"), Arrays.asList(stored.get(1).get("EO2"), stored.get(1).get("EO3")));
	}

	@Test
	public void aCancelledWarningSavesNothingAndCancelRestoresTheProgram() {
		choose(open(), "P1");
		editParameter(1, 0, "45");
		click(R.id.save_button);
		Dialog warning = ShadowDialog.getLatestDialog();
		// Setting 45 lies outside the alarm range, so save first shows a warning instead of
		// writing.
		assertTrue(((TextView) warning.findViewById(R.id.message)).getText().toString()
				.startsWith("Temperature has at least one setpoint that is outside the current alarm ranges."));
		warning.findViewById(R.id.later).performClick();
		host.waitFor(() -> false, 1000);
		// Choosing later writes nothing: the controller still holds 25.0 as 25000, and the save
		// button stays up because the edit is still pending.
		assertEquals("25000", host.controller.getProgram("P1").get(0).get("SP1"));
		assertTrue(host.top().findViewById(R.id.save_button).isShown());

		// Cancel reloads the stored program, which drops the edit and hides the save button.
		click(R.id.cancel_button);
		assertEquals("25.0", row(1).get(3));
		assertFalse(host.top().findViewById(R.id.save_button).isShown());
	}

	@Test
	public void aRampTooSteepWarnsAndOkSavesAnyway() {
		choose(open(), "P1");
		click(R.id.button_program_custom_add_step);
		// The added step at 8:01 PM jumps from 20 to 30 in one minute, and that triggers the ramp
		// warning.
		editParameter(3, 0, "30");
		click(R.id.save_button);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals("This program has steps that appear to ramp too quickly, and might not be attainable within the given timeframe.",
				((TextView) warning.findViewById(R.id.message)).getText().toString());
		warning.findViewById(R.id.finished).performClick();
		assertTrue(host.waitFor(() -> "Program written successfully".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(3, host.controller.getProgram("P1").size());
		// 8:01 PM is stored as 72000 + 60 = 72060 seconds.
		assertStep(host.controller.getProgram("P1").get(2), "72060", "30000", "0");
	}

	@Test
	public void onlyTheRunningProgramIsReadOnly() {
		// This value marks P1 as the running program, at its step 2.
		host.controller.set("UI_Current_Info", "P1, Step 2");
		Spinner list = open();
		choose(list, "P1");
		assertEquals("Program is currently running. Program is in read-only mode.", ShadowToast.getTextOfLatestToast());
		assertFalse(host.top().findViewById(R.id.button_program_custom_add_step).isEnabled());
		assertFalse(host.top().findViewById(R.id.button_program_custom_delete).isEnabled());
		assertFalse(step(1).findViewById(R.id.button_delete_step).isEnabled());
		Dialog before = ShadowDialog.getLatestDialog();
		boxes(1).get(0).performLongClick();
		host.pump();
		// The latest dialog is still the same instance, which proves the long-press opened no
		// editor.
		assertTrue(ShadowDialog.getLatestDialog() == before);

		choose(list, "P2");
		assertTrue(host.top().findViewById(R.id.button_program_custom_add_step).isEnabled());
		assertTrue(step(1).findViewById(R.id.button_delete_step).isEnabled());
	}

	@Test
	public void programNamesAreUpToEightCapitalsDigitsDashesPercentsOrSpaces() {
		Spinner list = open();
		// Refused names in turn: lower case, nine characters, an underscore, and an empty name.
		for (String bad : new String[]{"new", "TOOLONG12", "P_1", ""}) {
			click(R.id.button_program_custom_new);
			name(bad);
			assertEquals(bad, "Invalid program name.", ShadowToast.getTextOfLatestToast());
		}
		click(R.id.button_program_custom_new);
		name("P1");
		assertEquals("Program name already exists. Could not create new program.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Choose...", "P1", "P2"), items(list));
		click(R.id.button_program_custom_new);
		name("A-1 %");
		assertEquals("A-1 %", list.getSelectedItem());
		// a copy under a taken name is refused and leaves no progress dialog up
		click(R.id.button_program_custom_rename);
		name("P1");
		assertEquals("Program name already exists. Could not create copy program.", ShadowToast.getTextOfLatestToast());
		// The latest dialog here is the progress dialog, and it must already be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// a program left without steps takes a new first step
		step(1).findViewById(R.id.button_delete_step).performClick();
		host.pump();
		click(R.id.button_program_custom_add_step);
		assertEquals(1, steps().getChildCount());
	}

	@Test
	public void stepTimesStayUniqueAndWithinTheDay() {
		choose(open(), "P1");
		// 8:00 AM is step 1's time, so the move is refused and step 2 keeps 8:00 PM.
		setTime(2, 8, 0);
		assertEquals("Cannot change time: A step at that time already exists.", ShadowToast.getTextOfLatestToast());
		assertEquals("8:00 PM", row(2).get(2));
		// a step moved past another is put in time order
		setTime(1, 23, 59);
		assertEquals("8:00 PM", row(1).get(2));
		assertEquals(Arrays.asList("Step 2", "Start Time:", "11:59 PM", "25.0"), row(2).subList(0, 4));
		click(R.id.button_program_custom_add_step);
		assertEquals("Cannot add step after 11:59 PM. Please delete the 11:59 PM step in order to add more steps.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(2, steps().getChildCount());
		save("Program written successfully");
		assertEquals("72000", host.controller.getProgram("P1").get(0).get("Time"));
		// 11:59 PM is stored as 23 × 3600 + 59 × 60 = 86340 seconds.
		assertEquals("86340", host.controller.getProgram("P1").get(1).get("Time"));
	}

	@Test
	public void elapsedStepsMayRunPastADay() {
		// In elapsed mode, times are durations shown as "hours : minutes" rather than times of
		// day.
		host.controller.set("CM_Step_Type", "Elapsed");
		choose(open(), "P1");
		assertEquals(Arrays.asList("Step 1", "Elapsed Time:", "8 : 0"), row(1).subList(0, 3));
		// The hour wheel takes 30 here, which is past a day.
		setTime(2, 30, 15);
		click(R.id.button_program_custom_add_step);
		assertEquals("0 : 1", row(3).get(2));
		save("Program written successfully");
		List<Map<String, String>> stored = host.controller.getProgram("P1");
		// 8 h is 28800 s, 30 h 15 min is 108900 s, and the added step's "0 : 1" is 60 s.
		assertEquals(Arrays.asList("28800", "108900", "60"),
				Arrays.asList(stored.get(0).get("Time"), stored.get(1).get("Time"), stored.get(2).get("Time")));
	}

	// ---- as a user does ------------------------------------------------------------------------

	private Spinner open() {
		host.login();
		host.openFromDrawer("Multi-step");
		Spinner list = host.top().findViewById(R.id.spinner_select_program);
		// Loading is done when the spinner holds every controller name plus the placeholder.
		assertTrue(host.waitFor(() -> list.getCount() == host.controller.getProgramNames().size() + 1, 5000));
		return list;
	}

	private void choose(Spinner list, String program) {
		// The position is found among the spinner's own items, so the index counts the
		// placeholder.
		list.setSelection(items(list).indexOf(program));
		int count = host.controller.getProgram(program).size();
		// Selection alone is not enough: the wait also needs one step row for each stored step.
		assertTrue(host.waitFor(() -> program.equals(list.getSelectedItem()) && steps().getChildCount() == count, 5000));
	}

	private void click(int id) {
		host.top().findViewById(id).performClick();
		// The condition is always false, so waitFor runs its full 300 ms as a pause for the
		// click's effects, and its result is ignored.
		host.waitFor(() -> false, 300);
	}

	/** Types a name into the new/copy dialog and confirms it. */
	private void name(String name) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.new_program_name)).setText(name);
		d.findViewById(R.id.button_ok).performClick();
		host.waitFor(() -> false, 300);
	}

	/** Long-presses a parameter box of a step, types the value and confirms. */
	private void editParameter(int step, int box, String value) {
		boxes(step).get(box).performLongClick();
		host.pump();
		Dialog d = ShadowDialog.getLatestDialog();
		Host.find(d.getWindow().getDecorView(), EditText.class).setText(value);
		d.findViewById(R.id.button_ok).performClick();
		host.waitFor(() -> false, 300);
	}

	/** Opens the step's time picker (time of day or elapsed), turns its wheels and confirms. */
	private void setTime(int step, int hours, int minutes) {
		step(step).findViewById(R.id.param_picker).performClick();
		host.pump();
		Dialog d = ShadowDialog.getLatestDialog();
		List<NumberPicker> wheels = new ArrayList<>();
		collect(d.getWindow().getDecorView(), NumberPicker.class, wheels);
		// The first wheel found is hours and the second is minutes, following the picker's layout
		// order.
		wheels.get(0).setValue(hours);
		wheels.get(1).setValue(minutes);
		// Pickers come either as an AlertDialog with a positive button or as a dialog with its own
		// OK view, and both are handled.
		if (d instanceof AlertDialog) {
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else {
			d.findViewById(R.id.button_ok).performClick();
		}
		host.waitFor(() -> false, 300);
	}

	private void save(String toast) {
		click(R.id.save_button);
		assertTrue(host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	private static void assertStep(Map<String, String> step, String time, String sp1, String eo1) {
		// All three keys are compared in one list, so a failure shows every mismatch at once.
		assertEquals(Arrays.asList(time, sp1, eo1), Arrays.asList(step.get("Time"), step.get("SP1"), step.get("EO1")));
	}

	// ---- what a user sees ------------------------------------------------------------------------

	private ViewGroup steps() {
		return host.top().findViewById(R.id.layout_step_fragments);
	}

	private View step(int number) {
		// Steps are numbered from 1, while child views are indexed from 0.
		return steps().getChildAt(number - 1);
	}

	private List<String> row(int number) {
		List<String> texts = new ArrayList<>();
		for (TextView t : shown(step(number), TextView.class)) {
			// Empty texts are skipped, so blank labels do not shift the positions that the tests
			// assert.
			if (t.getText().length() > 0) {
				texts.add(t.getText().toString());
			}
		}
		return texts;
	}

	private List<View> boxes(int number) {
		List<View> boxes = new ArrayList<>();
		for (View v : shown(step(number), View.class)) {
			if (v.getId() == R.id.parameter_layout) {
				boxes.add(v);
			}
		}
		return boxes;
	}

	private static List<String> items(Spinner list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			items.add(String.valueOf(list.getItemAtPosition(i)));
		}
		return items;
	}

	private static <V extends View> List<V> shown(View root, Class<V> type) {
		List<V> out = new ArrayList<>();
		collect(root, type, out);
		// Hidden views are dropped only after the whole tree is collected, so views inside hidden
		// parents are removed too.
		out.removeIf(v -> !v.isShown());
		return out;
	}

	private static <V extends View> void collect(View v, Class<V> type, List<V> out) {
		// The walk is depth-first with each parent before its children, so results follow the
		// on-screen layout order.
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, out);
			}
		}
	}
}
