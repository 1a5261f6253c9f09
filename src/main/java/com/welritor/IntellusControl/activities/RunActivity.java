/*
 * Provides a run-control screen. Five buttons start manual, diurnal, DLI, program or sequence mode
 * through a shared RunStatus, which also supplies the spinner adapters and listeners and the list
 * of datasets to read. Incoming datasets are routed to RunStatus. Dataset 23 also records the soft
 * high and low temperature alarms, and setManualTemp writes their midpoint as the manual
 * temperature before a program or sequence run. RunStatus calls back setCurrentlyRunningProgram so
 * that only the active mode's holder is visible.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.dialogs.InputWarningFragment;
import com.welritor.IntellusControl.utilities.InputChannelChecker;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.ManualStatus;
import com.welritor.IntellusControl.viewmodels.RunStatus;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.List;

public class RunActivity extends BaseActivity implements RunStatus.RunStatusListener {

	private ManualStatus manualStatus;
	private RunStatus status;
	/**
	 * Read once in onCreate. The precision of input 1 is used for both temperature alarm settings.
	 */
	private ChamberConfiguration.Inputs inputs;

	private Button buttonRunManual, buttonRunDiurnal, buttonRunDLI, buttonRunProgram, buttonRunSequence;
	private Spinner spinnerProgramName, spinnerSequenceStep, spinnerSequenceIteration;

	/**
	 * Both stay null until dataset 23 arrives carrying their tags, and setManualTemp does nothing
	 * while either is null.
	 */
	private SettingUnit tempSoftAlarmHigh, tempSoftAlarmLow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layout_id = R.layout.activity_run_program;
		drawer_layout_id = R.id.run_program_drawer_layout;
		nav_menu_id = R.id.run_program_nav_drawer_list;
		title_string_id = R.string.activity_title_run;

		super.onCreate(savedInstanceState);

		getApp().sendReadRequest(25, 1);
		ChamberConfiguration config = new ChamberConfiguration(this);
		inputs = config.getInputs();

		// The DLI row is hidden when the chamber configuration has DLI disabled.
		if(!config.isDliEnabled()) {
			LinearLayout layoutDli = (LinearLayout)findViewById(R.id.layout_program_run_dli);
			layoutDli.setVisibility(View.GONE);
		}

		status = new RunStatus(getApp());
		status.setRunStatusListener(this);

		buttonRunManual = (Button)findViewById(R.id.button_program_run_manual);
		// The manual button uses RunStatus's listener directly, so it skips checkChannels and
		// setManualTemp.
		buttonRunManual.setOnClickListener(status.getRunManualListener());

		buttonRunDiurnal = (Button)findViewById(R.id.button_program_run_diurnal);
		buttonRunDiurnal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkChannels only shows a warning dialog; the run command below is sent whether
				// or not the warning appears.
				checkChannels();
				status.runDiurnal();
			}
		});

		buttonRunDLI = (Button)findViewById(R.id.button_program_run_dli);
		buttonRunDLI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkChannels();
				status.runDli();
			}
		});

		buttonRunProgram = (Button)findViewById(R.id.button_program_run_program);
		buttonRunProgram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkChannels();
				// The temperature write is sent before the run command.
				setManualTemp();
				status.runProgram();
			}
		});

		buttonRunSequence = (Button)findViewById(R.id.button_program_run_sequence);
		buttonRunSequence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkChannels();
				setManualTemp();
				status.runThisSequence();
			}
		});

		spinnerProgramName = (Spinner)findViewById(R.id.spinner_program_name);
		spinnerProgramName.setAdapter(status.getProgramNameAdapter(this));
		spinnerProgramName.setOnItemSelectedListener(status.getProgramListener());

		spinnerSequenceStep = (Spinner)findViewById(R.id.spinner_sequence_step);
		spinnerSequenceStep.setAdapter(status.getSequenceNameAdapter(this));
		spinnerSequenceStep.setOnItemSelectedListener(status.getSequenceStepListener());

		spinnerSequenceIteration = (Spinner)findViewById(R.id.spinner_sequence_iteration);
		spinnerSequenceIteration.setAdapter(status.getSequenceIterationAdapter(this));
		spinnerSequenceIteration.setOnItemSelectedListener(status.getSequenceIterationListener());
	}

	@Override
	protected void onResume() {
		super.onResume();

		getApp().sendReadRequest(23, 1);
		getApp().sendReadRequest(25, 1);
		getApp().sendReadRequest(74, 1);

		// After the three fixed reads, each pair from RunStatus is sent as a read of dataset id
		// first with count second.
		List<Pair<Integer,Integer>> readList = status.getRequiredDatasetList();
		for(Pair<Integer,Integer> request : readList) {
			getApp().sendReadRequest(request.first, request.second);
		}
	}

	@Override
	public void receiveDataSet(DatasetViewModel ds)	{
		super.receiveDataSet(ds);
		if(ds != null && ds.success()) {
			switch(ds.getDatasetId()) {
				case 23:
					// Case 23 has no break, so after capturing the alarms it falls into case 25.
					// It rebuilds ManualStatus from this dataset, loads RunStatus and returns
					// without the success toast.
					if(ds.hasTag("ALM_Temp_Soft_Alarm_High")) {
						tempSoftAlarmHigh = new SettingUnit(ds.getParameter("ALM_Temp_Soft_Alarm_High"), inputs.getPrecision(1));
					}
					if(ds.hasTag("ALM_Temp_Soft_Alarm_Low")) {
						tempSoftAlarmLow = new SettingUnit(ds.getParameter("ALM_Temp_Soft_Alarm_Low"), inputs.getPrecision(1));
					}
				case 25:
					manualStatus = new ManualStatus(ds, inputs);
					status.loadDataset(ds, getApp());
					return;
				// Only datasets 36 and 37 reach the success announcement below.
				case 36:
				case 37:
					break;
				default:
					// Other datasets skip the success announcement
					status.loadDataset(ds, getApp());
					return;
			}
			// The toast needs both RunStatus's announce flag and a non-empty message. RunStatus
			// loads this dataset only after the toast decision.
			if(status.announceSuccess() && status.getSuccessfulModeRunMessage().length() > 0) {
				Toast.makeText(this, status.getSuccessfulModeRunMessage(), Toast.LENGTH_LONG).show();
			}
			status.loadDataset(ds, getApp());
		} else {
			if(ds != null && !ds.success()) {
				switch(ds.getDatasetId())
				{
				case 37:
					if(ds.errorMessage().startsWith("Autotune running"))
					{
					}
					break;
				}
			}
		}
	}

	@Override
	public void setCurrentlyRunningProgram(int currentlyRunningProgram, String name) {
		setHolderVisibility(R.id.holder_program_run_manual, currentlyRunningProgram, 0, name);
		setHolderVisibility(R.id.holder_program_run_diurnal, currentlyRunningProgram, 1, name);
		setHolderVisibility(R.id.holder_program_run_dli, currentlyRunningProgram, 2, name);
		setHolderVisibility(R.id.holder_program_run_program, currentlyRunningProgram, 3, name);
		setHolderVisibility(R.id.holder_program_run_sequence, currentlyRunningProgram, 4, name);
	}

	@Override
	protected void doErrorToast(DatasetViewModel ds) {
		// Errors whose text starts with "Autotune running" produce no toast; all other errors use
		// the base behaviour.
		if(ds.errorMessage().startsWith("Autotune running"))
		{
			return;
		}
		super.doErrorToast(ds);
	}

	private void setManualTemp() {
		// The configuration is built again here, so whether input 1 is enabled is read at click
		// time. For example, a high alarm of 30.0 and a low of 20.0 give a setpoint of 25.0, and
		// the whole manual write bundle is sent.
		ChamberConfiguration config = new ChamberConfiguration(this);
		if(config.getInputs().isEnabled(1) && manualStatus != null && tempSoftAlarmLow != null && tempSoftAlarmHigh != null) {
			double setpointValue = (tempSoftAlarmHigh.getCurrentValue() + tempSoftAlarmLow.getCurrentValue()) / 2.0;
			manualStatus.getTemperature().setCurrentValue(setpointValue);
			getApp().sendWriteMessage(manualStatus.getWriteBundle());
		}
	}

	private void setHolderVisibility(int holderId, int currentlyRunningProgram, int holderOperatingMode, String programName) {
		LinearLayout holder = (LinearLayout)findViewById(holderId);
		// A missing holder is skipped both for its text and for its visibility.
		if(holder != null) ((TextView)holder.findViewById(R.id.running_extra_text)).setText(programName);
		if(currentlyRunningProgram == holderOperatingMode) {
			if(holder != null) holder.setVisibility(View.VISIBLE);
		} else {
			if(holder != null) holder.setVisibility(View.GONE);
		}
	}

	private void checkChannels() {
		InputWarningFragment warning = InputChannelChecker.checkAllChannels(this);
		if(warning.inputsAffected()) {
			warning.show(getSupportFragmentManager(), "inputWarning");
		}
	}

}
