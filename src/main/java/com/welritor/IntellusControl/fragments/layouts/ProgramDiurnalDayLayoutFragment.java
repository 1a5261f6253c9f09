/*
 * Builds the editable day-phase settings for a diurnal program and writes the user's choices back
 * into a dataset bundle. loadDataset reads the current day values through DiurnalStatus and
 * creates one child picker per enabled setpoint, plus start-time, end-time and powered-events
 * pickers. updateViewModel runs afterwards on a fresh DiurnalStatus over the dataset it is given.
 * It copies each picker's value in, has ProgramVerifier check the changed setpoints and the
 * rate-of-change result, and returns diurnalStatus.getWriteBundle(). The picker fields are the
 * only state shared between the two calls, so loadDataset must run first for any value to be
 * written.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.fragments.picker.TimePickerFragment;
import com.welritor.IntellusControl.viewmodels.ChangedInput;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.DiurnalStatus;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.TimeUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.programcustom.ProgramVerifier;

import java.util.ArrayList;

public class ProgramDiurnalDayLayoutFragment extends BaseDataLayoutFragment {
	
	/**
	 * Each picker field stays null when loadDataset skipped its input; updateViewModel treats that
	 * null as "leave this setpoint unwritten".
	 */
	private NumberPickerFragment tempSetPoint;
	private NumberPickerFragment rhSetPoint;
	private NumberPickerFragment auxSetPoint;
	private NumberPickerFragment input4SetPoint;
	private NumberPickerFragment input5SetPoint;
	private NumberPickerFragment input6SetPoint;
	private NumberPickerFragment input7SetPoint;
	private TimePickerFragment dayStart;
	private TimePickerFragment dayEnd;
	private OnOffPickerFragment dayEventsPowered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The day and night layouts both use dataset 27 and command 1 and differ only in their
		// view and layout ids.
		idView = R.id.fragment_program_diurnal_day_layout;
		idDataset = 27;
		idCommand = 1;
		idLayout = R.layout.fragment_program_diurnal_day;
	}

	@Override
	public void loadDataset(DatasetViewModel dataset) {
		// A null dataset creates no pickers at all, so a later updateViewModel has nothing to
		// copy.
		if (dataset != null) {
			ChamberConfiguration config = new ChamberConfiguration(getActivity());
			// Units value 0 selects the Celsius label and any other value selects Fahrenheit; only
			// the input 1 picker uses this label.
			int unitsLabel = (config.getUnits() == 0)
					? R.string.label_units_celcius : R.string.label_units_farenheit;
			ChamberConfiguration.Inputs inputs = config.getInputs();
			// Each SettingUnit from diurnalStatus supplies the current value, minimum, maximum and
			// precision handed to its picker's makeArgs.
			DiurnalStatus diurnalStatus = new DiurnalStatus(dataset, config);
			FragmentManager fm = getChildFragmentManager();
			
			// Inputs 1 to 3 get a picker whenever they are enabled. The unit label comes from
			// resources for inputs 1 and 2 and from the configuration's auxUnits parameter for
			// input 3.
			if (inputs.isEnabled(1)) {
				SettingUnit temp = diurnalStatus.getDayTemperature();
				Bundle args = NumberPickerFragment.makeArgs(temp.getCurrentValue(), temp.getMinimum(), temp.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input1Name"), R.string.label_inn_set_point),
						getResources().getString(unitsLabel),
						temp.getPrecision());
				// Every picker has its own tag within this fragment's child FragmentManager.
				tempSetPoint = setupNumberPickerFragment(args, "diurnalDayTempSetPoint", fm);
			}
			if (inputs.isEnabled(2)) {
				SettingUnit rh = diurnalStatus.getDayHumidity();
				Bundle args = NumberPickerFragment.makeArgs(rh.getCurrentValue(), rh.getMinimum(), rh.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input2Name"), R.string.label_inn_set_point),
						getResources().getString(R.string.label_units_humidity),
						rh.getPrecision());
				rhSetPoint = setupNumberPickerFragment(args, "diurnalDayRhSetpPoint", fm);
			}
			if (inputs.isEnabled(3)) {
				SettingUnit aux = diurnalStatus.getDayAuxiliary();
				Bundle args = NumberPickerFragment.makeArgs(aux.getCurrentValue(), aux.getMinimum(), aux.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input3Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits"),
						aux.getPrecision());
				auxSetPoint = setupNumberPickerFragment(args, "diurnalDayAuxSetPoint", fm);
			}
			// Inputs 4 to 7 also need to be not read-only, so a read-only input gets no picker and
			// its field stays null.
			if (inputs.isEnabled(4) && !inputs.isReadOnly(4)) {
				SettingUnit in4 = diurnalStatus.getDayInput4();
				Bundle args = NumberPickerFragment.makeArgs(in4.getCurrentValue(), in4.getMinimum(), in4.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input4Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units"),
						in4.getPrecision());
				input4SetPoint = setupNumberPickerFragment(args, "diurnalDayInput4SetPoint", fm);
			}
			if (inputs.isEnabled(5) && !inputs.isReadOnly(5)) {
				SettingUnit in5 = diurnalStatus.getDayInput5();
				Bundle args = NumberPickerFragment.makeArgs(in5.getCurrentValue(), in5.getMinimum(), in5.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input5Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units"),
						in5.getPrecision());
				input5SetPoint = setupNumberPickerFragment(args, "diurnalDayInput5SetPoint", fm);
			}
			if (inputs.isEnabled(6) && !inputs.isReadOnly(6)) {
				SettingUnit in6 = diurnalStatus.getDayInput6();
				Bundle args = NumberPickerFragment.makeArgs(in6.getCurrentValue(), in6.getMinimum(), in6.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input6Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units"),
						in6.getPrecision());
				input6SetPoint = setupNumberPickerFragment(args, "diurnalDayInput6SetPoint", fm);
			}
			if (inputs.isEnabled(7) && !inputs.isReadOnly(7)) {
				SettingUnit in7 = diurnalStatus.getDayInput7();
				Bundle args = NumberPickerFragment.makeArgs(in7.getCurrentValue(), in7.getMinimum(), in7.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input7Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units"),
						in7.getPrecision());
				input7SetPoint = setupNumberPickerFragment(args, "diurnalDayInput7SetPoint", fm);
			}
			
			// The start and end time pickers are created on every load, whatever inputs are
			// enabled.
			TimeUnit start = diurnalStatus.getDayStartTime();
			// The app's 24-hour setting chooses the picker's clock format; hour and minute come
			// straight from the stored TimeUnit.
			Bundle args = TimePickerFragment.makeArgs(getResources().getString(R.string.label_start_time),
					start.getHour(), start.getMinute(), getApp().getUse24HourTime());
			dayStart = setupTimePickerFragment(args, "dliDayStart", fm);
			
			TimeUnit end = diurnalStatus.getDayStopTime();
			args = TimePickerFragment.makeArgs(getResources().getString(R.string.label_end_time),
					end.getHour(), end.getMinute(), getApp().getUse24HourTime());
			dayEnd = setupTimePickerFragment(args, "dliDayEnd", fm);

			Bundle onOffArgs = OnOffPickerFragment.makeArgs(getResources().getString(R.string.label_powered_events),
					diurnalStatus.getDayEventsPowered());
			dayEventsPowered = setupOnOffPickerFragment(onOffArgs, "dliDayEventsPowered", fm);
			// Visibility follows whether the outputs report an event output. The picker is still
			// created either way, so updateViewModel writes its value even when it is hidden.
			setVisibility(dayEventsPowered, config.getOutputs().hasEventOutput());
		}
	}

	/**
	 * Copies picker values into a new DiurnalStatus built from the dataset passed in, rather than
	 * the one built during loadDataset, then verifies and returns the write bundle.
	 */
	@Override
	public Bundle updateViewModel(DatasetViewModel dataset) {
		ChamberConfiguration config = new ChamberConfiguration(getActivity());
		ArrayList<ChangedInput> changedInputs = new ArrayList<>();
		DiurnalStatus diurnalStatus = new DiurnalStatus(dataset, config);
		ChamberConfiguration.Inputs inputs = config.getInputs();
		
		// A setpoint is written only when its input is enabled, its picker exists and its
		// SettingUnit is non-null. The picker check is what skips read-only inputs 4 to 7, because
		// loadDataset made no picker for them.
		if (inputs.isEnabled(1)) {
			SettingUnit temp = diurnalStatus.getDayTemperature();
			if ((tempSetPoint != null) && (temp != null)) {
				// The key SP1 to SP7 ties each picker to its input number. The same changedInputs
				// list is later handed to ProgramVerifier.
				diurnalStatus.setDayStatus(tempSetPoint.getCurrentValue(), "SP1", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(2)) {
			SettingUnit rh = diurnalStatus.getDayHumidity();
			if ((rhSetPoint != null) && (rh != null)) {
				diurnalStatus.setDayStatus(rhSetPoint.getCurrentValue(), "SP2", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(3)) {
			SettingUnit aux = diurnalStatus.getDayAuxiliary();
			if ((auxSetPoint != null) && (aux != null)) {
				diurnalStatus.setDayStatus(auxSetPoint.getCurrentValue(), "SP3", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(4)) {
			SettingUnit in4 = diurnalStatus.getDayInput4();
			if ((input4SetPoint != null) && (in4 != null)) {
				diurnalStatus.setDayStatus(input4SetPoint.getCurrentValue(), "SP4", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(5)) {
			SettingUnit in5 = diurnalStatus.getDayInput5();
			if ((input5SetPoint != null) && (in5 != null)) {
				diurnalStatus.setDayStatus(input5SetPoint.getCurrentValue(), "SP5", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(6)) {
			SettingUnit in6 = diurnalStatus.getDayInput6();
			if ((input6SetPoint != null) && (in6 != null)) {
				diurnalStatus.setDayStatus(input6SetPoint.getCurrentValue(), "SP6", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(7)) {
			SettingUnit in7 = diurnalStatus.getDayInput7();
			if ((input7SetPoint != null) && (in7 != null)) {
				diurnalStatus.setDayStatus(input7SetPoint.getCurrentValue(), "SP7", changedInputs);
			}
		}
		
		TimeUnit start = diurnalStatus.getDayStartTime();
		if ((dayStart != null) && (start != null)) {
			// Moves the picker time across as total seconds, so 06:30 becomes 23400 seconds, into
			// the TimeUnit held by diurnalStatus.
			start.setTimeFromSeconds(dayStart.getTimeUnit().getTotalSeconds());
		}
		TimeUnit end = diurnalStatus.getDayStopTime();
		if ((dayEnd != null) && (end != null)) {
			end.setTimeFromSeconds(dayEnd.getTimeUnit().getTotalSeconds());
		}
		if (dayEventsPowered != null) {
			// Writes the on/off state whenever the picker exists, including when it was hidden for
			// lack of an event output.
			diurnalStatus.setDayEventsPowered(dayEventsPowered.isOn());
		}

		// Uses the same units value 0 that selects the Celsius label in loadDataset.
		boolean ignoreRateOfChangeLimit = config.getUnits() == 0;
		boolean rateOfChangeCheckPassed = diurnalStatus.passedRateOfChangeCheck(ignoreRateOfChangeLimit);

		// Runs after every setDayStatus call, so it sees the complete changedInputs list together
		// with the day temperature as diurnalStatus reports it at this point. Any resulting
		// warning is shown under the tag "input".
		ProgramVerifier.checkManualSetpoints((BaseActivity) getActivity(), changedInputs, rateOfChangeCheckPassed, diurnalStatus.getDayTemperature().getCurrentValue()).displayAlarmWarning(getFragmentManager(), "input");

		// The bundle returned here is what this fragment hands back to be written.
		return diurnalStatus.getWriteBundle();
	}
}
