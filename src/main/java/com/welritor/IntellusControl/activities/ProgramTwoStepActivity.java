/*
 * Builds the screen for creating a two-step program on the Intellus device. It requests device
 * datasets and shows a blocking progress dialog. It waits for the view model to report that the
 * time mode is loaded, and only then builds the two step pages inside a tabbed pager. The create
 * button runs the view model's program check. A failed check opens a warning dialog, and
 * confirming it returns through onFinishedWarningDialog into the same saveProgram path. When a
 * save finishes, SaveListener shows the result, resets the view model and refreshes the name
 * picker and both step pages.
 */
package com.welritor.IntellusControl.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.dialogs.ProgramWarningDialog;
import com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment;
import com.welritor.IntellusControl.fragments.layouts.ProgramTwoStepLayoutFragment;
import com.welritor.IntellusControl.fragments.picker.StringPickerFragment;
import com.welritor.IntellusControl.utilities.ProgramNameKeyListener;
import com.welritor.IntellusControl.viewmodels.BaseProgramWriter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.programcustom.ProgramVerifier;
import com.welritor.IntellusControl.viewmodels.programcustom.TwoStepProgramViewModel;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgramTwoStepActivity extends BaseActivity implements ProgramStepParameterFragment.OnParameterChangeListener,
		ProgramWarningDialog.ProgramWarningDialogListener{

	/**
	 * Fallback toast texts, copied into programSuccessful and programUnsuccessful by
	 * restoreSaveToastStrings on each resume and after each save result.
	 */
	private static final String defaultProgramSuccessful = "Program written successfully";
	private static final String defaultProgramUnsuccessful = "Program written unsuccessfully";

	private TwoStepProgramViewModel viewModel;

	/**
	 * timeModeProgress stays up from onCreate until the time-mode callback. saveProgramProgess is
	 * shown in saveProgram and dismissed either by SaveListener or at once when saveNewProgram
	 * returns false.
	 */
	private ProgressDialog timeModeProgress, saveProgramProgess;
	private String programSuccessful, programUnsuccessful;

	protected List<Fragment> pages;
	protected List<String> titles;
	protected SaveCancelPagerAdapter adapter;

	/**
	 * Both are created only inside the time-mode callback, so they stay null until the view model
	 * reports that the time mode is loaded.
	 */
	private ProgramTwoStepLayoutFragment step1Fragment, step2Fragment;

	private StringPickerFragment namePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// As in each activity here, these ids are assigned before super.onCreate runs.
		layout_id = R.layout.activity_program_two_step;
		drawer_layout_id = R.id.program_two_step_drawer_layout;
		nav_menu_id = R.id.program_two_step_nav_drawer_list;
		title_string_id = R.string.activity_title_two_step;
		
		super.onCreate(savedInstanceState);

		timeModeProgress = new ProgressDialog(this);
		// A touch outside cannot dismiss the dialog, so the empty pager stays covered until the
		// time-mode callback dismisses it.
		timeModeProgress.setCanceledOnTouchOutside(false);
		timeModeProgress.setMessage("Loading Intellus mode info. Please wait.");
		timeModeProgress.show();

		// The adapter is installed with an empty page list, so the pager and tabs exist before the
		// steps can be built.
		pages = new ArrayList<Fragment>();
		titles = Arrays.asList(getResources().getStringArray(R.array.program_two_step_pager_tab_titles));

		adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
		setPagerAdapter(adapter);

		namePicker = (StringPickerFragment)getSupportFragmentManager().findFragmentById(R.id.program_two_step_name_picker);
		// The name picker is seeded with an empty value and the program-name key listener.
		Bundle pickerArgs = StringPickerFragment.makeArgs("Program Name", "", new ProgramNameKeyListener(), 8);
		namePicker.setArgumentsPostCreate(pickerArgs);

		findViewById(R.id.program_two_step_create_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				verifyProgram();
			}
		});

		viewModel = new TwoStepProgramViewModel(getApp());
		// The callback gives both pages the same argument key, with step number 1 and step number
		// 2. It appends the pages to the list and installs a fresh adapter so the pager sees both
		// pages. It then dismisses the loading dialog.
		viewModel.setTimeModeLoadedListener(new TwoStepProgramViewModel.OnTimeModeLoadedListener() {
			@Override
			public void onTimeModeLoaded() {
				Bundle stepOneArgs = new Bundle();
				stepOneArgs.putInt("com.welritor.IntellusControl.fragments.layouts.programTwoStepLayoutFragment.stepNumber", 1);
				Bundle stepTwoArgs = new Bundle();
				stepTwoArgs.putInt("com.welritor.IntellusControl.fragments.layouts.programTwoStepLayoutFragment.stepNumber", 2);

				step1Fragment = new ProgramTwoStepLayoutFragment();
				step1Fragment.setArguments(stepOneArgs);
				step2Fragment = new ProgramTwoStepLayoutFragment();
				step2Fragment.setArguments(stepTwoArgs);
				pages.add(step1Fragment);
				pages.add(step2Fragment);
				adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);

				setPagerAdapter(adapter);
				timeModeProgress.dismiss();
			}
		});

		// These reads are sent only after viewModel and its listener exist, because receiveDataSet
		// forwards replies only when viewModel is non-null.
		getApp().sendReadRequest(14, 1);
		getApp().sendReadRequest(31, 4);
		getApp().sendReadRequest(72, 1);
	}

	private void verifyProgram() {
		// If the check fails, its warning dialog is shown instead of saving. The user's answer
		// arrives later in onFinishedWarningDialog.
		ProgramVerifier verifier = viewModel.checkProgramLogic(this);

		if(!verifier.getVerificationPassed()) {
			verifier.getWarningDialog().show(getSupportFragmentManager(), "");
		} else {
			saveProgram();
		}
	}

	@Override
	public void onFinishedWarningDialog(Boolean confirmed) {
		if (confirmed) {
			saveProgram();
		}
	}

	private void saveProgram() {
		String programName = namePicker.getValue();
		// The name is checked before any dialog appears, so an invalid name only produces a toast.
		if (!viewModel.verifyProgramName(programName)) {
			Toast.makeText(this, "Invalid program name.", Toast.LENGTH_SHORT).show();
			return;
		}

		saveProgramProgess = new ProgressDialog(this);
		saveProgramProgess.setCanceledOnTouchOutside(false);
		saveProgramProgess.setMessage("Saving program to Intellus. Please wait.");
		saveProgramProgess.show();

		// When saveNewProgram returns true, the progress dialog stays up until
		// SaveListener.onFinishedWriting dismisses it.
		if (!viewModel.saveNewProgram(programName, new SaveListener())) {
			saveProgramProgess.dismiss();
			Toast.makeText(this, "Program name already exists. Could not create new program.",
					Toast.LENGTH_SHORT).show();
		}
	}

	public TwoStepProgramViewModel getViewModel() {
		return viewModel;
	}

	@Override
	protected void onResume() {
		super.onResume();
		restoreSaveToastStrings();
	}

	/**
	 * notifyDataSetChanged makes the tab strip redraw its titles for the adapter's current page
	 * count, for example going from zero pages to two.
	 */
	protected void setPagerAdapter(FragmentPagerAdapter adapter) {
		ViewPager pager = (ViewPager)findViewById(R.id.program_two_step_view_pager);
		pager.setAdapter(adapter);

		TabPageIndicator tabs = (TabPageIndicator)findViewById(R.id.program_two_step_pager_title_strip);
		tabs.setViewPager(pager);
		tabs.notifyDataSetChanged();
	}

	@Override
	public void receiveDataSet(DatasetViewModel ds) {
		super.receiveDataSet(ds);
		// Only datasets 14, 31 and 33 reach the view model. viewModel is assigned after
		// super.onCreate, so the null check covers datasets delivered before that.
		if(ds != null) {
			int datasetId = ds.getDatasetId();
			if(datasetId == 14 ||
					datasetId == 31 ||
					datasetId == 33) {
				if(viewModel != null) viewModel.loadDataset(ds);
			}
		}
	}

	/**
	 * If the picker has arguments, they are reused with only the value key overwritten by the view
	 * model's current program name; otherwise new arguments are built. Both step pages are then
	 * refreshed from the view model.
	 */
	private void updateAll() {
		Bundle args = namePicker.getArguments();
		String programName = viewModel.getCurrentProgramName();
		if(args == null) {
			args = StringPickerFragment.makeArgs("Program Name", programName, new ProgramNameKeyListener());
		} else {
			args.putString("com.welritor.IntellusControl.fragments.picker.StringPicker.value", programName);
		}
		namePicker.setArgumentsPostCreate(args);

		step1Fragment.updateAll();
		step2Fragment.updateAll();
	}

	@Override
	public void parameterChanged(Bundle args) {
		// The step number is read under the ProgramStepFragment key. Its default of -1 matches
		// neither step, so such a change refreshes no page.
		int stepNumber = args.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber", -1);
		if(stepNumber == 1) {
			step1Fragment.updateAll();
		} else if(stepNumber == 2) {
			step2Fragment.updateAll();
		}
	}

	private void restoreSaveToastStrings() {
		programSuccessful = defaultProgramSuccessful;
		programUnsuccessful = defaultProgramUnsuccessful;
	}

	/**
	 * Receives the write result from the view model's program writer after a save started in
	 * saveProgram.
	 */
	public class SaveListener implements BaseProgramWriter.RemoteDeviceListener {

		@Override
		public void onFinishedWriting(boolean successful) {
			if (successful) {
				// After a successful write, the dataset 31 read from onCreate is repeated so the
				// view model receives the device's current copy.
				getApp().sendReadRequest(31, 4);
			}

			saveProgramProgess.dismiss();
			String programSaveStatus = successful ? programSuccessful : programUnsuccessful;
			Toast.makeText(ProgramTwoStepActivity.this, programSaveStatus, Toast.LENGTH_SHORT).show();
			restoreSaveToastStrings();

			// The view model is reset before updateAll, so the picker and pages show the reset
			// state rather than the program just written.
			viewModel.resetCurrentProgram();
			updateAll();
		}

	}

}
