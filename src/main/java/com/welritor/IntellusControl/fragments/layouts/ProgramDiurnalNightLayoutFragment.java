/*
 * Night-phase counterpart of the day layout: it edits up to seven setpoints for the night part of
 * a diurnal program in the same dataset. loadDataset reads night values through DiurnalStatus and
 * creates a child number picker for each enabled input, skipping read-only inputs 4 to 7.
 * updateViewModel builds a new DiurnalStatus over the given dataset and copies each existing
 * picker's value into it with setNightStatus. It then runs the rate-of-change check and
 * ProgramVerifier and returns getWriteBundle(). Unlike the day layout there are no time or
 * powered-events pickers, and no value is written unless loadDataset created the pickers first.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.viewmodels.ChangedInput;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.DiurnalStatus;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.programcustom.ProgramVerifier;

import java.util.ArrayList;

public class ProgramDiurnalNightLayoutFragment extends BaseDataLayoutFragment {
	
	/**
	 * A picker field remains null for any input loadDataset did not set up, and updateViewModel
	 * relies on that null to skip the input.
	 */
	private NumberPickerFragment tempSetPoint;
	private NumberPickerFragment rhSetPoint;
	private NumberPickerFragment auxSetPoint;
	private NumberPickerFragment input4SetPoint;
	private NumberPickerFragment input5SetPoint;
	private NumberPickerFragment input6SetPoint;
	private NumberPickerFragment input7SetPoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idView = R.id.fragment_program_diurnal_night_layout;
		// Same dataset 27 and command 1 as the day layout, so both fragments edit one shared
		// dataset.
		idDataset = 27;
		idCommand = 1;
		idLayout = R.layout.fragment_program_diurnal_night;
	}
	
	@Override
	public void loadDataset(DatasetViewModel dataset) {
		// With a null dataset no picker is created and every field stays null.
		if (dataset != null) {
			ChamberConfiguration config = new ChamberConfiguration(getActivity());
			// Units value 0 gives the Celsius label and any other value Fahrenheit; only the
			// temperature picker uses it.
			int unitsLabel = (config.getUnits() == 0)
					? R.string.label_units_celcius : R.string.label_units_farenheit;
			ChamberConfiguration.Inputs inputs = config.getInputs();
			// getNight* SettingUnits supply the value, range and precision for each picker.
			DiurnalStatus diurnalStatus = new DiurnalStatus(dataset, config);
			FragmentManager fm = getChildFragmentManager();
			
			// Inputs 1 to 3 need only to be enabled. Their unit text comes from resources for
			// inputs 1 and 2 and from the auxUnits parameter for input 3.
			if (inputs.isEnabled(1)) {
				SettingUnit temp = diurnalStatus.getNightTemperature();
				Bundle args = NumberPickerFragment.makeArgs(temp.getCurrentValue(), temp.getMinimum(), temp.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input1Name"), R.string.label_inn_set_point),
						getResources().getString(unitsLabel),
						temp.getPrecision());
				tempSetPoint = setupNumberPickerFragment(args, "diurnalNightTempSetPoint", fm);
			}
			if (inputs.isEnabled(2)) {
				SettingUnit rh = diurnalStatus.getNightHumidity();
				Bundle args = NumberPickerFragment.makeArgs(rh.getCurrentValue(), rh.getMinimum(), rh.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input2Name"), R.string.label_inn_set_point),
						getResources().getString(R.string.label_units_humidity),
						rh.getPrecision());
				rhSetPoint = setupNumberPickerFragment(args, "diurnalNightRhSetpPoint", fm);
			}
			if (inputs.isEnabled(3)) {
				SettingUnit aux = diurnalStatus.getNightAuxiliary();
				Bundle args = NumberPickerFragment.makeArgs(aux.getCurrentValue(), aux.getMinimum(), aux.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input3Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits"),
						aux.getPrecision());
				auxSetPoint = setupNumberPickerFragment(args, "diurnalNightAuxSetpPoint", fm);
			}
			// Inputs 4 to 7 must be enabled and not read-only, so read-only ones get no picker.
			if (inputs.isEnabled(4) && !inputs.isReadOnly(4)) {
				SettingUnit in4 = diurnalStatus.getNightInput4();
				Bundle args = NumberPickerFragment.makeArgs(in4.getCurrentValue(), in4.getMinimum(), in4.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input4Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units"),
						in4.getPrecision());
				input4SetPoint = setupNumberPickerFragment(args, "diurnalNightInput4SetPoint", fm);
			}
			if (inputs.isEnabled(5) && !inputs.isReadOnly(5)) {
				SettingUnit in5 = diurnalStatus.getNightInput5();
				Bundle args = NumberPickerFragment.makeArgs(in5.getCurrentValue(), in5.getMinimum(), in5.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input5Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units"),
						in5.getPrecision());
				input5SetPoint = setupNumberPickerFragment(args, "diurnalNightInput5SetPoint", fm);
			}
			if (inputs.isEnabled(6) && !inputs.isReadOnly(6)) {
				SettingUnit in6 = diurnalStatus.getNightInput6();
				Bundle args = NumberPickerFragment.makeArgs(in6.getCurrentValue(), in6.getMinimum(), in6.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input6Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units"),
						in6.getPrecision());
				input6SetPoint = setupNumberPickerFragment(args, "diurnalNightInput6SetPoint", fm);
			}
			if (inputs.isEnabled(7) && !inputs.isReadOnly(7)) {
				SettingUnit in7 = diurnalStatus.getNightInput7();
				Bundle args = NumberPickerFragment.makeArgs(in7.getCurrentValue(), in7.getMinimum(), in7.getMaximum(),
						getInputNLabel(config, ("com.welritor.IntellusControl.ChamberConfiguration.input7Name"), R.string.label_inn_set_point),
						config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units"),
						in7.getPrecision());
				input7SetPoint = setupNumberPickerFragment(args, "diurnalNightInput7SetPoint", fm);
			}
		}
	}

	/**
	 * Writes night setpoints into a DiurnalStatus made from the dataset argument, independent of
	 * the instance used when loading.
	 */
	@Override
	public Bundle updateViewModel(DatasetViewModel dataset) {
		ChamberConfiguration config = new ChamberConfiguration(getActivity());
		ArrayList<ChangedInput> changedInputs = new ArrayList<>();
		DiurnalStatus diurnalStatus = new DiurnalStatus(dataset, config);
		ChamberConfiguration.Inputs inputs = config.getInputs();
		
		// Each block needs the input enabled, its picker non-null and its SettingUnit non-null. A
		// read-only input 4 to 7 fails the picker check because no picker was made for it.
		if (inputs.isEnabled(1)) {
			SettingUnit temp = diurnalStatus.getNightTemperature();
			if ((tempSetPoint != null) && (temp != null)) {
				// SP1 to SP7 name the input being set, and changedInputs is the list later given
				// to ProgramVerifier.
				diurnalStatus.setNightStatus(tempSetPoint.getCurrentValue(), "SP1", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(2)) {
			SettingUnit rh = diurnalStatus.getNightHumidity();
			if ((rhSetPoint != null) && (rh != null)) {
				diurnalStatus.setNightStatus(rhSetPoint.getCurrentValue(), "SP2", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(3)) {
			SettingUnit aux = diurnalStatus.getNightAuxiliary();
			if ((auxSetPoint != null) && (aux != null)) {
				diurnalStatus.setNightStatus(auxSetPoint.getCurrentValue(), "SP3", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(4)) {
			SettingUnit in4 = diurnalStatus.getNightInput4();
			if ((input4SetPoint != null) && (in4 != null)) {
				diurnalStatus.setNightStatus(input4SetPoint.getCurrentValue(), "SP4", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(5)) {
			SettingUnit in5 = diurnalStatus.getNightInput5();
			if ((input5SetPoint != null) && (in5 != null)) {
				diurnalStatus.setNightStatus(input5SetPoint.getCurrentValue(), "SP5", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(6)) {
			SettingUnit in6 = diurnalStatus.getNightInput6();
			if ((input6SetPoint != null) && (in6 != null)) {
				diurnalStatus.setNightStatus(input6SetPoint.getCurrentValue(), "SP6", changedInputs);
			}
		}
		if (config.getInputs().isEnabled(7)) {
			SettingUnit in7 = diurnalStatus.getNightInput7();
			if ((input7SetPoint != null) && (in7 != null)) {
				diurnalStatus.setNightStatus(input7SetPoint.getCurrentValue(), "SP7", changedInputs);
			}
		}

		// Matches the units value 0 that selects the Celsius label above.
		boolean ignoreRateOfChangeLimit = config.getUnits() == 0;
		boolean rateOfChangeCheckPassed = diurnalStatus.passedRateOfChangeCheck(ignoreRateOfChangeLimit);

		// Called only after all setNightStatus calls, passing the night temperature as
		// diurnalStatus reports it now; warnings appear under the tag "input".
		ProgramVerifier.checkManualSetpoints((BaseActivity) getActivity(), changedInputs, rateOfChangeCheckPassed, diurnalStatus.getNightTemperature().getCurrentValue()).displayAlarmWarning(getFragmentManager(), "input");

		// Returns the bundle built from the night values set above.
		return diurnalStatus.getWriteBundle();
	}
}
