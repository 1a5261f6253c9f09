/*
 * Robolectric tests that drive the sequence editor, the program type screen and the Run Mode
 * screen through their views as a user would. Each test then checks both what the screen shows and
 * what host.controller holds. Each test starts the chamber in start() and stops it in stop(). The
 * helpers below either act and then pause so that posted work can run, or read the views back. The
 * assertions expect the loaded controller state to hold the programs P1 and P2 and a sequence of
 * P1 for two iterations followed by P2 for one. Rows of the sequence screen are compared as lists
 * of the texts in each step view.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welritor.IntellusControl.activities.RunActivity;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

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

/** The sequence of programs, the program type and Run Mode, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SequenceRunTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test works with its own Host
	 * and controller state.
	 */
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
		// Cleared after the host stops so the property does not carry over into other test classes
		// run in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void sequenceStepsAreEditedAndSaved() {
		openSequence();
		// Each row holds the texts found in one step view, in the order Host.collect gathers them:
		// step label, program, the Iterations label and the count.
		assertEquals(Arrays.asList(Arrays.asList("Step 1", "P1", "Iterations", "2"), Arrays.asList("Step 2", "P2", "Iterations", "1")), rows());
		click(R.id.button_program_sequence_add_step);
		// The new step is appended after the existing two and is numbered 3.
		assertEquals(Arrays.asList("Step 3", "P1", "Iterations", "1"), rows().get(2));
		chooseProgram(3, "P2");
		typeIterations(3, "7");
		// Deleting asks for confirmation: the pump lets the dialog show, its positive button
		// confirms, and the second pump lets the list redraw.
		step(1).findViewById(R.id.button_delete_step).performClick();
		host.pump();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// Removing Step 1 moves the others up and renumbers them: the old Step 2 (P2, 1) becomes
		// Step 1 and the edited Step 3 (P2, 7) becomes Step 2.
		assertEquals(Arrays.asList(Arrays.asList("Step 1", "P2", "Iterations", "1"), Arrays.asList("Step 2", "P2", "Iterations", "7")), rows());

		click(R.id.save_button);
		// The stored sequence is read only after the success toast appears, which marks that the
		// write has finished.
		assertTrue(host.waitFor(() -> "Sequence successfully written.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(Arrays.asList("P2 1", "P2 7"), stored());
	}

	@Test
	public void clearingAsksFirstAndCancelRestoresTheSequence() {
		openSequence();
		// The typed 5 is accepted on screen, and Cancel then restores the value loaded from the
		// controller, 2.
		typeIterations(1, "5");
		click(R.id.cancel_button);
		assertEquals("2", rows().get(0).get(3));

		click(R.id.button_program_sequence_clear);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The later button declines the clear. After a one-second pause, both the screen and the
		// controller still hold both steps.
		confirm.findViewById(R.id.later).performClick();
		host.waitFor(() -> false, 1000);
		assertEquals(2, rows().size());
		assertEquals(Arrays.asList("P1 2", "P2 1"), stored());

		click(R.id.button_program_sequence_clear);
		// The finished button confirms, and both the step views and the controller's sequence end
		// up empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.finished).performClick();
		assertTrue(host.waitFor(() -> "Successfully removed all sequence steps.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, rows().size());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void iterationsRunFromOneTo500() {
		openSequence();
		// 0 lies below and 600 above the accepted range of 1 to 500; each one draws the
		// out-of-range toast once Done is pressed.
		for (String bad : new String[]{"0", "600"}) {
			typeIterations(1, bad);
			assertEquals("Value was out of range, and has been restored to last known good value.", ShadowToast.getTextOfLatestToast());
		}
		// 500, the upper bound itself, is accepted and written.
		typeIterations(1, "500");
		click(R.id.save_button);
		assertTrue(host.waitFor(() -> "Sequence successfully written.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(Arrays.asList("P1 500", "P2 1"), stored());
	}

	@Test
	public void aRunningSequenceIsReadOnly() {
		// The controller reports a running sequence before the screen opens, so the editor opens
		// read-only with its editing controls disabled.
		host.controller.set("UI_Current_Info", "Sequence Step 1 Iteration 1");
		openSequence();
		assertEquals("Sequence is currently running. Opening in read only mode.", ShadowToast.getTextOfLatestToast());
		assertFalse(host.top().findViewById(R.id.button_program_sequence_add_step).isEnabled());
		assertFalse(host.top().findViewById(R.id.button_program_sequence_clear).isEnabled());
		assertFalse(step(1).findViewById(R.id.iteration_text).isEnabled());
		assertFalse(step(1).findViewById(R.id.button_delete_step).isEnabled());
	}

	@Test
	public void programTypeIsSavedAndTheRunningProgramStops() {
		// The controller reports a running program, so the save below can show that changing the
		// type stops it and leaves the chamber in manual mode.
		host.controller.set("UI_Current_Info", "P1, Step 2");
		host.login();
		host.openFromDrawer("Prog Type");
		Spinner types = host.top().findViewById(R.id.param_spinner);
		// The spinner is filled once the controller is read: two types, with 24 Hour selected
		// first.
		assertTrue(host.waitFor(() -> types.getCount() == 2 && "24 Hour".equals(types.getSelectedItem()), 5000));
		// Position 1 is Elapsed, as the final assertion shows; the pause lets the selection reach
		// the screen before Save.
		types.setSelection(1);
		host.waitFor(() -> false, 300);
		click(R.id.save_button);
		// On a write, the controller records Program_Type and also copies it into CM_Step_Type.
		assertTrue(host.waitFor(() -> "Elapsed".equals(host.controller.get("Program_Type")), 5000));
		assertEquals("Running Manual", host.controller.get("UI_Current_Info"));
		// the configuration is read again, so program screens time steps as elapsed from now on
		assertTrue(host.waitFor(() -> new ChamberConfiguration(host.app).getStepType() == ChamberConfiguration.PROGRAM_ELAPSED_MODE, 5000));
		assertEquals("Elapsed", types.getSelectedItem());
	}

	@Test
	public void eachRunButtonStartsItsMode() {
		// DLI is enabled before the screen opens so that the DLI run button can be used; in the
		// next test, without this setting, the DLI layout is hidden.
		host.controller.set("CM_DLI_Enabled", "Yes");
		openRun();
		// The visible holder follows the controller's current mode, which is manual at the start.
		assertEquals(R.id.holder_program_run_manual, shownHolder());

		// Each run checks the toast, then that the controller's UI_Current_Info names the mode,
		// then that the screen switched to the matching holder.
		run(R.id.button_program_run_diurnal, "Diurnal mode successfully started", "Running Diurnal");
		assertEquals(R.id.holder_program_run_diurnal, shownHolder());
		run(R.id.button_program_run_dli, "DLI mode successfully started", "Running DLI");
		assertEquals(R.id.holder_program_run_dli, shownHolder());

		// Position 1 of the program list is P2; the controller answers a program run with the
		// program name followed by ", Step 1".
		select(R.id.spinner_program_name, 1);
		run(R.id.button_program_run_program, "Custom Program successfully started", "P2, Step 1");
		assertEquals(R.id.holder_program_run_program, shownHolder());
		assertTrue(host.waitFor(() -> "P2, Step 1".equals(runningText()), 5000));
		// a program starts from the middle of the temperature soft alarm range (15..35)
		assertEquals("25.0", host.controller.get("CM_SP_1_Manual"));

		// Spinner positions count from 0 while the controller counts from 1: step position 0 and
		// iteration position 1 start Sequence Step 1 Iteration 2.
		select(R.id.spinner_sequence_step, 0);
		select(R.id.spinner_sequence_iteration, 1);
		run(R.id.button_program_run_sequence, "Sequence successfully started", "Sequence Step 1 Iteration 2");
		assertEquals(R.id.holder_program_run_sequence, shownHolder());
		assertTrue(host.waitFor(() -> "Sequence Step 1 Iteration 2".equals(runningText()), 5000));

		// Manual runs last, which leaves the chamber in manual mode again.
		run(R.id.button_program_run_manual, "Manual mode successfully started", "Running Manual");
		assertEquals(R.id.holder_program_run_manual, shownHolder());
	}

	@Test
	public void runModeOffersWhatTheControllerHolds() {
		openRun();
		// With the loaded state DLI is not enabled, so its layout is not shown.
		assertFalse(host.top().findViewById(R.id.layout_program_run_dli).isShown());
		// the iterations offered are those of the chosen sequence step
		assertEquals(2, ((Spinner) host.top().findViewById(R.id.spinner_sequence_iteration)).getCount());
		// Step 1 runs P1 twice and offers two iterations; step 2 runs P2 once and offers one.
		select(R.id.spinner_sequence_step, 1);
		assertEquals(1, ((Spinner) host.top().findViewById(R.id.spinner_sequence_iteration)).getCount());

		// a program deleted on the controller meanwhile is refused, and the mode stays
		host.controller.answer("alterprogram.xml", "Cmd=deleteprogram&Name=P2");
		// P2 is still listed, because the program names were read before the program was deleted
		// on the controller.
		select(R.id.spinner_program_name, 1);
		host.top().findViewById(R.id.button_program_run_program).performClick();
		assertTrue(host.waitFor(() -> "No such program".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("Running Manual", host.controller.get("UI_Current_Info"));

		// coming back to the screen rereads its data, which announces no start
		host.openFromDrawer("Diurnal");
		// Returning to Run Mode makes it load its data again; the two-second pause gives it time
		// to do so. No start toast may follow, so restoring the program spinner's selection starts
		// nothing.
		host.top().onBackPressed();
		assertTrue(host.waitFor(() -> host.top() instanceof RunActivity, 5000));
		host.waitFor(() -> false, 2000);
		assertFalse(ShadowToast.showedToast("Custom Program successfully started"));
	}

	// ---- as a user does ------------------------------------------------------------------------

	private void openSequence() {
		// Waits until there is one step view per step on the controller and no dialog is still
		// showing, so each test begins from a fully loaded editor.
		host.login();
		host.openFromDrawer("Sequence");
		int count = host.controller.getSequence().size();
		assertTrue(host.waitFor(() -> steps().getChildCount() == count
				&& !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()), 5000));
	}

	private void openRun() {
		host.login();
		host.openFromDrawer("Run Mode");
		Spinner programs = host.top().findViewById(R.id.spinner_program_name);
		// The screen is ready once both programs are listed and one mode holder is visible.
		assertTrue(host.waitFor(() -> programs.getCount() == 2 && shownHolder() != 0, 5000));
	}

	private void click(int id) {
		host.top().findViewById(id).performClick();
		// The condition is never true, so the wait serves as a 300 ms pause in which the work
		// posted by the click can run.
		host.waitFor(() -> false, 300);
	}

	private void select(int spinner, int position) {
		((Spinner) host.top().findViewById(spinner)).setSelection(position);
		host.waitFor(() -> false, 300);
	}

	private void run(int button, String toast, String info) {
		host.top().findViewById(button).performClick();
		assertTrue(host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(info, host.controller.get("UI_Current_Info"));
	}

	/**
	 * Selects by name, not by position: with no match nothing changes, and with several matches
	 * the last one stays selected.
	 */
	private void chooseProgram(int step, String program) {
		Spinner names = step(step).findViewById(R.id.spinner_sequence_step);
		for (int i = 0; i < names.getCount(); i++) {
			if (program.equals(names.getItemAtPosition(i))) {
				names.setSelection(i);
			}
		}
		host.waitFor(() -> false, 300);
	}

	/** Types into a step's iterations field and presses Done on the keyboard. */
	private void typeIterations(int step, String value) {
		EditText field = step(step).findViewById(R.id.iteration_text);
		// The field takes focus first, as under a user's finger; Done is the action after which
		// the range test expects its toast.
		field.requestFocus();
		field.setText(value);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.waitFor(() -> false, 300);
	}

	// ---- what a user sees ------------------------------------------------------------------------

	private ViewGroup steps() {
		return host.top().findViewById(R.id.layout_step_fragments);
	}

	private View step(int number) {
		// Step numbers start at 1 and map to child index number - 1, so step(1) is the first view.
		return steps().getChildAt(number - 1);
	}

	private List<List<String>> rows() {
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < steps().getChildCount(); i++) {
			List<String> texts = new ArrayList<>();
			Host.collect(steps().getChildAt(i), texts);
			rows.add(texts);
		}
		return rows;
	}


	private List<String> stored() {
		List<String> steps = new ArrayList<>();
		for (String[] step : host.controller.getSequence()) {
			// Each controller step is a [program, iterations] pair, written here as "P1 2".
			steps.add(step[0] + " " + step[1]);
		}
		return steps;
	}

	private int shownHolder() {
		// Returns the first of the five holders that is visible, or 0 when none is; openRun waits
		// until the result is no longer 0.
		for (int id : new int[]{R.id.holder_program_run_manual, R.id.holder_program_run_diurnal, R.id.holder_program_run_dli,
				R.id.holder_program_run_program, R.id.holder_program_run_sequence}) {
			if (host.top().findViewById(id).getVisibility() == View.VISIBLE) {
				return id;
			}
		}
		return 0;
	}

	private String runningText() {
		// Call this only while a holder is shown, since shownHolder gives 0 otherwise.
		View holder = host.top().findViewById(shownHolder());
		return ((TextView) holder.findViewById(R.id.running_extra_text)).getText().toString();
	}
}
