/*
 * Shows one step of a program sequence: a spinner that picks a program by its position in a list
 * of names, an iteration count edited through the number picker inherited from the base class, and
 * a delete button guarded by a confirmation dialog. Arguments built by makeArgs feed two methods:
 * setupValuesFromArguments fills the name list and step number, and setupUiFromArguments selects
 * the program and enables or disables every control together. Changes leave through three optional
 * listeners, each given the step number so the owner can tell steps apart. The iterations listener
 * is muted while the base class builds the view and loads argument values, so only later changes
 * reach it.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.views.PercivalEditText;

import java.util.ArrayList;

public class ProgramSequenceStepFragment extends BaseNumberPickerFragment {
	public static final String KEY_EDITABLE = "com.welritor.IntellusControl.fragments.ProgramSequenceStepFragment.editable";
	public static final String KEY_PROGRAM_NAMES = "com.welritor.IntellusControl.fragments.ProgramSequenceStepFragment.programNames";
	public static final String KEY_SELECTED_PROGRAM = "com.welritor.IntellusControl.fragments.ProgramSequenceStepFragment.selectedProgram";
	public static final String KEY_STEP_NUMBER = "com.welritor.IntellusControl.fragments.ProgramSequenceStepFragment.stepNumber";
	private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.ProgramSequenceStepFragment.";
	
	public interface OnDeleteStepListener {
		public void onDeletedStep(int stepNumber);
	}

	public interface OnProgramChangeListener {
		public void onProgramChange(int stepNumber, String programName);
	}

	public interface OnIterationsChangeListener {
		public void onIterationsChange(int stepNumber, int iterations);
	}

	/**
	 * The same list instance backs nameAdapter, so it is refilled in place and never replaced.
	 */
	protected ArrayList<String> programNames = new ArrayList<String>();
	protected OnDeleteStepListener deleteListener;
	protected OnIterationsChangeListener iterationsListener;
	protected OnProgramChangeListener programListener;
	protected ArrayAdapter<String> nameAdapter;
	protected Spinner stepSpinner;
	protected ImageButton deleteStepButton;
	protected int stepNumber;
	/**
	 * Spinner position last reported or taken from arguments; a selection callback at this
	 * position is ignored.
	 */
	protected int oldPosition;
	/**
	 * Muting flag read by setCurrentValue; it is cleared around base-class setup and then restored
	 * to its prior value.
	 */
	protected boolean notifyIterationsListener = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter must exist before super.onCreateView, so that setupValuesFromArguments can
		// notify it if it runs during view creation.
		idLayout = R.layout.fragment_program_sequence_step;
		nameAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.sequence_adapter_text, programNames);
		// suppress the iterations listener while the base view is built
		final boolean notify = notifyIterationsListener;
		notifyIterationsListener = false;
		View view = super.onCreateView(inflater, container, savedInstanceState);
		notifyIterationsListener = notify;
		toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.out_of_range), Toast.LENGTH_SHORT);
		// stepSpinner and deleteStepButton are used right after the base call, so this relies on
		// setupUiFromView having run inside it.
		stepSpinner.setAdapter(nameAdapter);
		// getArguments() is dereferenced directly, so the fragment needs arguments, normally from
		// makeArgs; Integer.MIN_VALUE marks a missing selection and leaves the spinner at its
		// default.
		int program = getArguments().getInt(KEY_SELECTED_PROGRAM,
				Integer.MIN_VALUE);
		if (program != Integer.MIN_VALUE) {
			oldPosition = program;
			stepSpinner.setSelection(program);
		}
		stepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// A callback for the recorded position, such as the spinner reporting the
				// selection just set from arguments, is dropped. For example, with oldPosition 2,
				// selecting 2 does nothing, while selecting 3 records 3 and reports the name at
				// position 3.
				if (position != oldPosition) {
					oldPosition = position;
					if (programListener != null) {
						programListener.onProgramChange(stepNumber,
								nameAdapter.getItem(position));
					}
					valueChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		deleteStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(getActivity())
						.setTitle("Delete Step?")
						.setPositiveButton("Delete",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The fragment does not remove itself; the listener's
										// owner must drop the step, and with no listener the
										// confirmation has no effect.
										if (deleteListener != null) {
											deleteListener
													.onDeletedStep(stepNumber);
										}
										dialog.dismiss();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create().show();
			}
		});
		return view;
	}

	public void setOnDeleteStepListener(OnDeleteStepListener listener) {
		deleteListener = listener;
	}

	public void setOnProgramChangeListener(OnProgramChangeListener listener) {
		programListener = listener;
	}

	public void setOnIterationsListener(OnIterationsChangeListener listener) {
		iterationsListener = listener;
	}

	@Override
	protected void setCurrentValue(final double value) {
		super.setCurrentValue(value);
		// Reads back the stored value and truncates it to int, so 2.7 is reported as 2; nothing is
		// sent while the flag is cleared.
		if (iterationsListener != null && notifyIterationsListener) {
			iterationsListener.onIterationsChange(stepNumber,
					(int) getCurrentValue());
		}
	}

	@Override
	protected void setupUiFromView(View v) {
		// mainLabel, picker and slider are inherited fields filled here; the ids must exist in
		// fragment_program_sequence_step.
		mainLabel = (TextView) v.findViewById(R.id.step_number);
		deleteStepButton = (ImageButton) v.findViewById(R.id.button_delete_step);
		stepSpinner = (Spinner) v.findViewById(R.id.spinner_sequence_step);
		picker = (PercivalEditText) v.findViewById(R.id.iteration_text);
		slider = (SeekBar) v.findViewById(R.id.iteration_slider);
	}

	@Override
	protected void setupValuesFromArguments(Bundle args) {
		if (args != null) {
			// Restoring the saved flag rather than setting true keeps the listener muted if this
			// runs inside onCreateView, which has already cleared it.
			final boolean notify = notifyIterationsListener;
			notifyIterationsListener = false;
			super.setupValuesFromArguments(args);
			notifyIterationsListener = notify;
			ArrayList<String> programNames = args.getStringArrayList(KEY_PROGRAM_NAMES);
			// Copying into the existing list keeps nameAdapter bound to it; a missing list leaves
			// the previous names.
			if (programNames != null) {
				this.programNames.clear();
				this.programNames.addAll(programNames);
				nameAdapter.notifyDataSetChanged();
			}
			// Only the remembered position changes here; the spinner selection itself is applied
			// in setupUiFromArguments.
			int program = args.getInt(KEY_SELECTED_PROGRAM,Integer.MIN_VALUE);
			if (program != Integer.MIN_VALUE) {
				oldPosition = program;
			}
			// The local variable shadows the field; a missing key keeps the previous step number.
			int stepNumber = args.getInt(KEY_STEP_NUMBER, Integer.MIN_VALUE);
			if (stepNumber != Integer.MIN_VALUE) {
				this.stepNumber = stepNumber;
			}
		}
	}

	@Override
	protected void setupUiFromArguments(Bundle args) {
		if (args != null) {
			super.setupUiFromArguments(args);

			int program = args.getInt(KEY_SELECTED_PROGRAM,
					Integer.MIN_VALUE);
			if (program != Integer.MIN_VALUE) {
				stepSpinner.setSelection(program);
			}
			// Editable defaults to true when absent; false disables all four controls together.
			boolean enable = args.getBoolean(KEY_EDITABLE, true);
			deleteStepButton.setEnabled(enable);
			stepSpinner.setEnabled(enable);
			picker.setEnabled(enable);
			slider.setEnabled(enable);
		}
	}

	public static Bundle makeArgs(int stepNumber, double currentValue,
								  String label, ArrayList<String> programNames, int selectedProgram,
								  boolean editable) {
		// Base entries come from the six-argument makeArgs with the fixed values 1.0 and 500.0;
		// the keys below add this fragment's data, and selectedProgram is a position in
		// programNames.
		Bundle args = makeArgs(currentValue, 1.0, 500.0, label, null,
				0);
		args.putInt(KEY_STEP_NUMBER, stepNumber);
		args.putStringArrayList(KEY_PROGRAM_NAMES, programNames);
		args.putInt(KEY_SELECTED_PROGRAM, selectedProgram);
		args.putBoolean(KEY_EDITABLE, editable);
		return args;
	}
}
