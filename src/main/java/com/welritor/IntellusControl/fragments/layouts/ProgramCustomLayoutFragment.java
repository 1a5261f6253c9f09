package com.welritor.IntellusControl.fragments.layouts;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.dialogs.ProgramCustomDeleteDialogFragment;
import com.welritor.IntellusControl.dialogs.ProgramCustomNewDialogFragment;
import com.welritor.IntellusControl.dialogs.ProgramWarningDialog;
import com.welritor.IntellusControl.dialogs.ValueGridDialogFragment;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.fragments.SaveCancelFragment;
import com.welritor.IntellusControl.fragments.custom.ProgramStepFragment;
import com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment;
import com.welritor.IntellusControl.viewmodels.BaseProgramWriter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.programcustom.CustomProgramViewModel;
import com.welritor.IntellusControl.viewmodels.programcustom.LoadProgramResults;
import com.welritor.IntellusControl.viewmodels.programcustom.ProgramVerifier;
import com.welritor.IntellusControl.views.SizeNotifyLinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Hosts one child ProgramStepFragment per step of the selected custom program and routes edits,
 * saves, copies and deletes through CustomProgramViewModel. Step fragments are kept in stepTagMap,
 * whose positions match 1-based step numbers.
 */
public class ProgramCustomLayoutFragment extends BaseValueChangeFragment
		implements SaveCancelFragment.OnCommitListener,
		ProgramStepFragment.OnChangeStepListener,
		ProgramStepParameterFragment.OnParameterChangeListener,
		ProgramWarningDialog.ProgramWarningDialogListener {

	
	private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.layouts.programCustomLayoutFragment.";
	private static final String KEY_STEP_TAGS = KEY_PREFIX + "tags";
	private static final String KEY_CURRENT_PROGRAM = KEY_PREFIX + "currentProgram";

	private static final String defaultProgramSuccessful = "Program written successfully";
	private static final String defaultProgramUnsuccessful = "Program written unsuccessfully";

	private static final String STEP_TAG_PREFIX = "step:";

	private static final String LOG_TAG = "ProgramCustomLayoutFrag";

	// UI components
	private Spinner programList;
	private Button newProgram;
	private Button deleteProgram;
	private Button copyProgram;
	private Button addStep;
	private ScrollView scroll;
	private SizeNotifyLinearLayout stepFragmentWrapper;

	// View model
	private CustomProgramViewModel programs;

	private ArrayAdapter<String> programListAdapter;

	// Flag for valueChanged()
	private boolean valueChanged = false;

	// Tags of the step fragments, indexed by step number
	private LinkedList<String> stepTagMap;

	// String storing toast that informs the user if program was saved successfully
	private String programSuccessful;
	private String programUnsuccessful;

	// Integer for naming the fragment steps
	private int tagSuffix = 0;

	// Progress dialog
	private ProgressDialog progressDialog;

	private int oldProgramCount;
	private boolean programLoading;

	private int spinnerPosition;

	private ValueGridDialogFragment lightsDialog;

	public ProgramCustomLayoutFragment() {
		// Required empty constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate
		View root = inflater.inflate(R.layout.fragment_program_custom, container, false);

		// Get components and set listeners
		programList = (Spinner)root.findViewById(R.id.spinner_select_program);
		newProgram = (Button)root.findViewById(R.id.button_program_custom_new);
		deleteProgram = (Button) root.findViewById(R.id.button_program_custom_delete);
		copyProgram = (Button) root.findViewById(R.id.button_program_custom_rename);
		addStep = (Button)root.findViewById(R.id.button_program_custom_add_step);
		scroll = (ScrollView)root.findViewById(R.id.scroll_program_custom_steps);
		stepFragmentWrapper = (SizeNotifyLinearLayout)root.findViewById(R.id.layout_step_fragments_sizer);

		// Listeners and callbacks
		ProgramListener programListener = new ProgramListener();
		programList.setOnItemSelectedListener(programListener);
		NewListener newListener = new NewListener();
		newProgram.setOnClickListener(newListener);
		AddListener addListener = new AddListener();
		addStep.setOnClickListener(addListener);
		stepFragmentWrapper.setOnSizeChangedListener(addListener);
		CopyListener copyListener = new CopyListener();
		copyProgram.setOnClickListener(copyListener);
		DeleteListener deleteListener = new DeleteListener();
		deleteProgram.setOnClickListener(deleteListener);

		// Restore
		if(savedInstanceState != null) {
			// The saved tag list still includes the placeholder at index 0, so step numbers keep
			// lining up with list positions after a restore.
			stepTagMap = new LinkedList<>(savedInstanceState.getStringArrayList(KEY_STEP_TAGS));
			spinnerPosition = savedInstanceState.getInt(KEY_CURRENT_PROGRAM);
			programList.setSelection(spinnerPosition);
		}

		// Create list of tags if restore failed
		if(stepTagMap == null) {
			stepTagMap = new LinkedList<>();
			resetStepTagMap();
		}

		// Initialize the program view model
		programs = new CustomProgramViewModel((IntellusControlApplication)getActivity().getApplication());
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save states:
		// - Tags of step fragments
		// - Selected program position
		outState.putStringArrayList(KEY_STEP_TAGS, new ArrayList<>(stepTagMap));
		// spinnerPosition is saved rather than asking the spinner, because onItemSelected keeps it
		// current and onResume reapplies it.
		outState.putInt(KEY_CURRENT_PROGRAM, spinnerPosition);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is rebuilt on every resume, so the program list reflects the view model's
		// current contents.
		programListAdapter = programs.getProgramListAdapter(
				getActivity(), R.layout.program_custom_spinner_text);
		oldProgramCount = programListAdapter.getCount();
		programList.setAdapter(programListAdapter);
		programList.setSelection(spinnerPosition);
		updateButtons();
		restoreSaveToastStrings();
	}

	////////////////////////
	//region UPDATE FUNCTIONS
	////////////////////////

	/**
	 * Resets the step tag map.
	 */
	private void resetStepTagMap() {
		// Keeps the invariant stepTagMap.size() == number of step fragments + 1. Every user of the
		// map relies on it, including updateAll, which computes the old step count as size() - 1.
		stepTagMap.clear();
		// Start with a dummy path at index 0 so our index and step number
		// line up.
		stepTagMap.add("dummy");
	}

	/**
	 * Update this layout. Disables fields if program is running or if there
	 * is no selected program and enables them otherwise. Also updates the
	 * different fragment steps, if needed.
	 */
	public void updateAll() {
		// Update the top part of the layout
		updateButtons();

		// Determine if we need to update some steps or remove or add
		int stepsOld = stepTagMap.size() - 1;
		// Example: with 5 fragments shown and a program of 3 steps, steps 1 to 3 are refreshed in
		// place and steps 5 and 4 are removed.
		int stepsNew = programs.numberOfSteps();
		int stepsMax = Math.min(stepsOld, stepsNew);

		// Traverse both until we get to smallest group
		for(int i = 1; i <= stepsMax; i++) {
			// Don't notify listener for this, we don't want to set "value changed" here
			boolean prevNotify = reportToListener;
			// A refresh from the model is not a user edit. With reporting off, valueChanged()
			// inside updateStep leaves the unsaved flag alone. The old value is restored so
			// callers keep their own setting.
			reportToListener = false;
			updateStep(i);
			reportToListener = prevNotify;
		}

		// Step fragments are managed by the child fragment manager

		// Need to add more steps
		if(stepsNew > stepsOld) {
			// Each new fragment takes the next tag, appended at the end, so steps must be added in
			// ascending order to keep index equal to step number.
			for(int i = stepsOld + 1; i <= stepsNew; i++) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				addStep(programs.getStepArgs(i), i, transaction);
				transaction.commit();
			}
			// Runs the queued adds now, so a later updateStep in the same pass can find the new
			// fragments by tag.
			getChildFragmentManager().executePendingTransactions();
		}
		// Need to delete steps
		else if(stepsOld > stepsNew) {
			// Removes from the highest step down, so removing a tag never shifts the indices of
			// steps still to be removed.
			for(int i = stepsOld; i > stepsNew; i--) {
				deleteStep(i);
			}
		}

		// Toast saying program is running
		if(!programs.isCurrentProgramEditable()) {
			Toast.makeText(getActivity(), "Program is currently running. Program is in read-only mode.",
					Toast.LENGTH_LONG).show();
		}
		updateProgramList();
	}

	private void updateProgramList() {
		programListAdapter.notifyDataSetChanged();
	}

	private void updateButtons() {
		// Update the top part of the layout
		boolean programLoaded = programs.programLoaded();
		boolean programEditable = programs.isCurrentProgramEditable();
		addStep.setEnabled(programLoaded && programEditable);
		// While edits are unsaved, switching, creating or copying a program is blocked. Otherwise
		// the pending changes would be lost or mixed with another program.
		programList.setEnabled(!valueChanged);
		newProgram.setEnabled(!valueChanged);
		copyProgram.setEnabled(programs.programLoaded() && !valueChanged);
		// Deleting requires both an editable program and the copy button's conditions: a loaded
		// program and no unsaved changes.
		deleteProgram.setEnabled(programEditable & copyProgram.isEnabled());

	}

	/**
	 * Updates the step fragment at the specified 1-indexed step number
	 * @param stepNumber 1-indexed step number
	 */
	public void updateStep(int stepNumber) {
		// Expects a fragment to exist for this step number; index 0 holds only the placeholder
		// tag.
		String tag = stepTagMap.get(stepNumber);
		ProgramStepFragment stepFrag = (ProgramStepFragment)
				getChildFragmentManager().findFragmentByTag(tag);

		// Update fragment
		stepFrag.setArgumentsPostCreate(programs.getStepArgs(stepNumber));
		valueChanged();
	}

	private void deleteStep(int stepNumber) {
		// Remove step fragment from view
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		String tag = stepTagMap.get(stepNumber);
		Fragment frag = fm.findFragmentByTag(tag);
		transaction.remove(frag);

		// The tag is dropped right away while the removal commits asynchronously, so later indices
		// shift at once and stay aligned with the model.
		stepTagMap.remove(stepNumber);
		transaction.commit();
	}

	private void addStep(Bundle stepData, int stepNumber, FragmentTransaction transaction) {
		// Add step from current transaction
		String tag = STEP_TAG_PREFIX + nextTagSuffix();
		stepTagMap.add(tag);
		ProgramStepFragment stepFrag = new ProgramStepFragment();
		stepFrag.setArguments(stepData);
		transaction.add(R.id.layout_step_fragments, stepFrag, tag);
	}

	private int nextTagSuffix() {
		// Tags start at "step:1". The counter wraps to 0 at Integer.MAX_VALUE so it never
		// overflows, and the next tag after the wrap is "step:1" again.
		int retVal = tagSuffix + 1;
		tagSuffix = retVal;
		if(tagSuffix == Integer.MAX_VALUE) {
			tagSuffix = 0;
		}
		return retVal;
	}

	/**
	 * Selects the program with the specified name.
	 * @param value Program name to look for
	 * @return true if selection is successful, false otherwise.
	 */
	private boolean selectProgram(String value) {
		// The spinner is moved only once the model accepts the name. On failure the spinner is
		// left as it was.
		boolean retVal = programs.setCurrentProgramByName(value);
		if(retVal) {
			// If succeeded, update program list
			programListAdapter.notifyDataSetChanged();
			int index = programListAdapter.getPosition(value);
			Log.i(LOG_TAG, "selectProgram value=" + value + " index=" + index);
			setProgramSelection(index, false);
		}
		return retVal;
	}

	private void setProgramSelection(int selection, boolean notify) {
		// Unregister itemSelectedListener
		AdapterView.OnItemSelectedListener temp = programList.getOnItemSelectedListener();
		programList.setOnItemSelectedListener(null);

		programList.setSelection(selection);

		// Re-register listener
		programList.setOnItemSelectedListener(temp);
	}

	private void requestProgram(String name) {
		// Flag loading
		programLoading = true;

		// Show progress dialog
		BaseActivity activity = (BaseActivity)getActivity();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("Program is loading, please wait.");
		progressDialog.show();

		// Fire messages
		// TODO data set ID
		activity.getApp().sendReadRequest(14, 1);
		// Reading starts at step 1. updateProgram asks for later steps until the result says
		// nothing more is needed.
		activity.getApp().sendReadProgramMessage(name, 1);
	}

	private void scrollStepsToBottom() {
		// Called both on click and again from sizeChanged, because the new fragment's height only
		// shows up after layout.
		scroll.scrollTo(0, scroll.getBottom());
	}

	//endregion

	///////////////////////////
	// region VALUE_CHANGE
	///////////////////////////

	@Override
	protected void valueChanged() {
		super.valueChanged();
		// Only edits made while reporting is on mark unsaved changes. Model-driven refreshes keep
		// the flag clear.
		if(reportToListener) {
			valueChanged = true;
		}
		updateButtons();
	}

	@Override
	public void onCommit(SaveCancelFragment.CommitValue commitValue) {
		// The flag is cleared before branching, so save, cancel and failed-verification paths all
		// start from a clean state. A declined warning sets it again through
		// onFinishedWarningDialog.
		valueChanged = false;
		updateButtons();
		if(commitValue == SaveCancelFragment.CommitValue.CANCEL) {
			// The view is rebuilt only when a snapshot existed to roll back to.
			if(programs.restoreFromSnapshot()) {
				programs.discardSnapshot();
				updateAll();
			}
			return;
		}

		// An empty program is never verified or sent to the device.
		if(programs.numberOfSteps() > 0) {
			ProgramVerifier verifier = programs.checkProgramLogic((BaseActivity) getActivity());
			if (!verifier.getVerificationPassed()) {
				// Saving continues from onFinishedWarningDialog once the user confirms the
				// warnings.
				verifier.getWarningDialog().show(getFragmentManager(), "testDialog");
			} else {
				saveProgram();
			}
		} else {
			Toast.makeText(getActivity(), "Save aborted. Cannot save a program with 0 steps.",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFinishedWarningDialog(Boolean confirmValue) {
		if(confirmValue) {
			saveProgram();
		} else {
			// Set unsaved changes flag
			valueChanged();
		}

	}

	private void saveProgram() {
		// Show progress dialog
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("Saving program to Intellus. Please wait.");
		progressDialog.show();

		// The dialog shown here is dismissed in SaveListener.onFinishedWriting.
		programs.saveCurrentProgram(new SaveListener());
	}

	private void restoreSaveToastStrings() {
		// Delete changes these messages for one operation; SaveListener resets them after each
		// write, and every resume resets them too.
		programSuccessful = defaultProgramSuccessful;
		programUnsuccessful = defaultProgramUnsuccessful;
	}

	// endregion

	///////////////////////
	//region STEP LISTENER
	///////////////////////
	@Override
	public void deleteStep(String uuid) {
		// Delete step with the given tag. Assumes no duplicates.
		int index = stepTagMap.indexOf(uuid);

		// Update model
		if(programs.deleteStep(index)) {
			// The model is changed first. The fragment and its tag are removed only if the model
			// accepted the delete, so both stay in step. The later steps moved up one number, so
			// their fragments are refreshed with their new step numbers.
			valueChanged();
			deleteStep(index);
			updateAll();
		}
	}

	@Override
	public void changeTime(String uuid, int oldTime, int newTime) {
		int index = stepTagMap.indexOf(uuid);
		// The model refuses a time already used by another step. Steps may be reordered, so the
		// whole layout is rebuilt.
		if(programs.changeTime(index, oldTime, newTime)) {
			updateAll();
			valueChanged();
		} else {
			Toast.makeText(getActivity(), "Cannot change time: A step at that time already exists.",
					Toast.LENGTH_LONG).show();
		}
	}

	//endregion

	////////////////////////////
	//region PARAMETER LISTENER
	////////////////////////////
	@Override
	public void parameterChanged(Bundle data) {
		int stepNumber = data.getInt(
				"com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber", -1);
		// We didn't get a step number, so exit
		if(stepNumber == -1) {
			// -1 is the default meaning the bundle carried no step number.
			return;
		}

		// Check if data came from the master control dialog
		String key = "com.welritor.IntellusControl.dialogs.ValueGridDialogFragment.tag";
		// Values from the master control grid are already in the model; only the step's display
		// needs refreshing.
		if(data.containsKey(key) && "masterControl".equals(data.getString(key))) {
			updateStep(stepNumber);
			return;
		}

		// Check if we need to pop up the lights dialog
		String paramTag = data.getString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag");
		// A Lights parameter is edited in the grid dialog instead of inline; its changes come back
		// through this method.
		if(paramTag.startsWith("Lights")) {
			// Open dialog, wait for changes to be made there
			lightsDialog = ValueGridDialogFragment.newInstance(
					programs.getLightsParametersForStep(stepNumber), programs);
			lightsDialog.show(getChildFragmentManager(), null);
			return;
		}

		// Update the step
		if(programs.updateParameterForStep(stepNumber, data)) {
			valueChanged();
			// Keeps an open lights dialog showing current values after a change from elsewhere.
			if(lightsDialog != null && lightsDialog.getDialog() != null &&
				lightsDialog.getDialog().isShowing()) {
				lightsDialog.setArgumentsPostCreate(
						programs.getLightsParametersForStep(stepNumber));
			}
			updateAll();
		}
	}

	//endregion

	////////////////////
	//region DATA INPUT
	////////////////////

	public void loadDataset(DatasetViewModel data) {
		if(data == null) {
			Log.i(LOG_TAG, "loadDataset: data was null");
			return;
		}

		// Check if successful
		if(!data.success()) {
			Log.i(LOG_TAG, "loadDataset: data not successful");
			programLoading = false;
			// Dismiss the progress dialog, if there is one
			if(progressDialog != null) {
				// A failed read ends any pending load or save wait, so the dialog is closed
				// instead of being left up.
				progressDialog.dismiss();
			}
			return;
		}

		// Determine the DataSet ID
		int datasetId = data.getDatasetId();
		switch (datasetId) {
			case 14:
				programs.loadDataset(data);
				break;
			case 31:
				Log.i(LOG_TAG, "Recieved data: program listing");
				// Update listing
				updateProgramList(data);
				break;
			case 32:
				// Check if needed for more data, load program or request more data from device
				Log.i(LOG_TAG, "Recieved data: read program");
				updateProgram(data);
				break;
			case 33:
				Log.i(LOG_TAG, "Recieved data: alter program");
				programs.loadDataset(data);
				break;
		}
	}

	private void updateProgramList(DatasetViewModel data) {
		// Update the program list
		if(programs.loadDataset(data)) {
			updateProgramList();
		}
	}

	private void updateProgram(DatasetViewModel data) {
		// Programs arrive in parts. Each reply either completes the load or tells which step to
		// request next.
		LoadProgramResults result = programs.loadProgramFromDevice(data);
		// If complete, hide the progress dialog and update
		if(!result.shouldRequestMore()) {
			// Update spinner
			programs.setCurrentProgramByName(result.getFileName());
			updateAll();
			// Hide progress dialog
			progressDialog.cancel();
			programLoading = false;
		} else {
			// Request more data
			BaseActivity activity = (BaseActivity)getActivity();
			activity.getApp().sendReadProgramMessage(result.getFileName(), result.getStep());
		}
	}

	 // endregion

	/////////////////////
	//region LISTENERS
	/////////////////////
	private class ProgramListener implements Spinner.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
			Log.i(LOG_TAG, "onProgramSelected: Selected " + i);
			// Recorded before the name check, so the position is saved even if the selection is
			// rejected.
			spinnerPosition = i;
			String name = (String)parent.getItemAtPosition(i);
			Log.i(LOG_TAG, "onProgramSelected: Selected " + name);
			if(!selectProgram(name)) {
				return;
			}

			// Check if the program has been read already or not
			// If not, request the program at name
			if(programs.programLoaded()) {
				updateAll();
			} else {
				// Only one program read runs at a time; selections made during a load do not start
				// another.
				if(!programLoading) {
					requestProgram(name);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			// TODO: Deal with no selection
			// Disable components or something
		}
	}

	/**
	 * Listener for handling program creation. Shows a new program input dialog
	 * and, once a name is confirmed, creates and selects the program if possible.
	 */
	private class NewListener implements Button.OnClickListener, ProgramCustomNewDialogFragment.NewDialogListener {

		@Override
		public void onClick(View view) {
			// Create the dialog
			ProgramCustomNewDialogFragment dialog = new ProgramCustomNewDialogFragment();
			dialog.setListener(this);
			dialog.show(getChildFragmentManager(), "NewDialog");
		}

		@Override
		public void onNewProgram(String name) {
			// Verify program name
			if(!programs.verifyProgramName(name)) {
				Toast.makeText(getActivity(), "Invalid program name.", Toast.LENGTH_SHORT).show();
				return;
			}

			// Create program if we can
			if(programs.newProgram(name)) {
				// Success! Set value changed flag
				valueChanged();

				// Select and display this program
				selectProgram(name);
				// New programs are written to the device only through the normal save; until then
				// the unsaved flag keeps navigation locked.
				updateAll();
			} else {
				// Notify failure
				Toast.makeText(getActivity(), "Program name already exists. Could not create new program.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class AddListener implements View.OnClickListener, SizeNotifyLinearLayout.OnSizeChangedListener {

		/**
		 * Set on click and consumed by the next size change, so only layout growth caused by an
		 * added step scrolls the list.
		 */
		private boolean doScroll;

		@Override
		public void onClick(View view) {
			if(programs.addStep()) {

				// Set flag to scroll to the bottom of the step list once layout inflation
				// completes
				doScroll = true;

				int size = programs.numberOfSteps();
				// Refreshes the step before the new last one, since adding a step can change it.
				if(size > 1) {
					updateStep(size - 1);
				}

				// Add step to the bottom of the list
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// The new step is the last one, so its tag is appended at index size, matching its
				// step number.
				addStep(programs.getStepArgs(size), size, transaction);
				transaction.commit();

				// Scroll down
				scrollStepsToBottom();

				// Set value changed flag
				valueChanged();
			} else {
				boolean is24Hour = ((IntellusControlApplication)getActivity().getApplication()).getUse24HourTime();
				// Matches the time format the user has set, 24-hour or 12-hour.
				String endTimeStr = is24Hour ? "23:59" : "11:59 PM";
				String toastMsg = String.format(
						"Cannot add step after %1$s. Please delete the %1$s step in order to add more steps.", endTimeStr);
				Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void sizeChanged() {
			// Scroll down
			if(doScroll) {
				scrollStepsToBottom();
				doScroll = false;
			}
		}
	}

	private class CopyListener implements View.OnClickListener, ProgramCustomNewDialogFragment.NewDialogListener {

		@Override
		public void onClick(View view) {
			// Create the dialog
			ProgramCustomNewDialogFragment dialog = new ProgramCustomNewDialogFragment();
			dialog.setListener(this);
			dialog.show(getChildFragmentManager(), "NewDialog");
		}

		@Override
		public void onNewProgram(String name) {
			// Show progress dialog
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Copying program from Intellus. Please wait.");
			progressDialog.show();

			// Create program if we can
			if(programs.copyCurrentProgram(name, new SaveListener())) {
				// Success! Set value changed flag
				valueChanged();

				// Select and display this program
				selectProgram(name);
			} else {
				// Notify failure
				progressDialog.dismiss();
				Toast.makeText(getActivity(), "Program name already exists. Could not create copy program.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class DeleteListener implements View.OnClickListener, ProgramCustomDeleteDialogFragment.DeleteDialogListener {

		@Override
		public void onClick(View view) {
			// Create the dialog
			ProgramCustomDeleteDialogFragment dialog = new ProgramCustomDeleteDialogFragment();
			dialog.setMessage(R.string.program_custom_delete_program_message);
			dialog.setListener(this);
			dialog.show(getChildFragmentManager(), "DeleteDialog");
		}

		@Override
		public void onDeleteProgram(boolean value) {
			if(value) {
				// Show progress dialog
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("Deleting program from Intellus. Please wait.");
				progressDialog.show();
				// Store old/new toast strings
				programSuccessful = "Program deleted successfully.";
				programUnsuccessful = "Program failed to delete.";

				// Delete program if we can
				if (programs.deleteCurrentProgram(new SaveListener())) {
					// Set program list to first program
					setProgramSelection(0, false);

					updateAll();
				}
			}
		}
	}

	/**
	 * Shared completion handler for save, copy and delete writes. Each starts a progress dialog
	 * that this handler dismisses.
	 */
	public class SaveListener implements BaseProgramWriter.RemoteDeviceListener {

		@Override
		public void onFinishedWriting(boolean success) {
			progressDialog.dismiss();
			String msg = success ? programSuccessful : programUnsuccessful;
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			restoreSaveToastStrings();
			updateAll();
			// Release any held changes
			cancelValueChanged();
		}
	}

	// endregion
}
