/*
 * Builds the DLI night set-point screen and turns the user's edits back into a write bundle.
 * loadDataset wraps the dataset in a DliStatus, shows the DLI channel as a text fragment and adds
 * one number picker per enabled chamber input. It skips read-only inputs 3 to 7, skips input 3
 * when the aux input is the DLI channel, and skips inputs 4 to 7 when their name matches the DLI
 * channel's sensor. The pickers stay in fields so that a later updateViewModel can read them back,
 * record each value as a night set point, run the rate-of-change and manual set-point checks, and
 * return the DliStatus write bundle.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.fragments.DummyFragment;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.viewmodels.ChangedInput;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.DliStatus;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.programcustom.ProgramVerifier;

import java.util.ArrayList;

public class ProgramDliNightLayoutFragment extends BaseDataLayoutFragment
{
	/**
	 * Text-only fragment that shows which channel and sensor the DLI reading comes from.
	 */
	private DummyFragment dliChannel;
	/**
	 * Each picker stays null until loadDataset creates it, and updateViewModel skips any input
	 * whose picker is null.
	 */
	private NumberPickerFragment tempSetPoint, rhSetPoint, auxSetPoint,
			input4SetPoint, input5SetPoint, input6SetPoint, input7SetPoint;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		idView = R.id.fragment_program_dli_night_layout;
		idDataset = 38;
		idCommand = 1;
		idLayout = R.layout.fragment_program_dli_night;
	}
	
	@Override
	public void loadDataset(DatasetViewModel dvm)
	{
		// A null dataset adds no fragments and leaves every picker field as it was.
		if (dvm != null)
		{
			final ChamberConfiguration chamber =
					new ChamberConfiguration(getActivity());
			// A units value of 0 selects the Celsius label and any other value selects Fahrenheit;
			// only the temperature picker uses this label.
			final int units = chamber.getUnits();
			final int resUnit =
					(units == 0 ?
							R.string.label_units_celcius
							: R.string.label_units_farenheit);
			final ChamberConfiguration.Inputs inputs = chamber.getInputs();
			final DliStatus dliStatus = new DliStatus(dvm, chamber);
			final FragmentManager fm = getChildFragmentManager();
			final int dliChannelNumber =
					dliStatus.getDLIChannelNumber();
			
			// A named channel other than "Aux Input" is labelled with the sensor name for its
			// channel number, giving for example "DLI Channel: <channel> (<sensor>)". Both "Aux
			// Input" and a null channel fall back to input 3's configured name, so a missing
			// channel is shown as the aux input.
			if(dliStatus.getDLIChannel() != null){
				if(dliStatus.getDLIChannel().compareTo("Aux Input") != 0){
					dliChannel = setupDummyFragment(
							"DLI Channel: " + dliStatus.getDLIChannel() + 
									" (" + dliStatus.getSensorName(dliChannelNumber) + ")",
							"dliChannel", fm);
				}
				else{
					dliChannel = setupDummyFragment(
							"DLI Channel: " + dliStatus.getDLIChannel() + 
									" (" + getInputName(chamber,
									"com.welritor.IntellusControl.ChamberConfiguration.input3Name") + ")",
							"dliChannel", fm);
				}
			}
			else{
				dliChannel = setupDummyFragment(
						"DLI Channel: Aux Input (" +
								getInputName(chamber,
								"com.welritor.IntellusControl.ChamberConfiguration.input3Name") + ")",
						"dliChannel", fm);
			}

			// Inputs 1 and 2 only need to be enabled, while inputs 3 to 7 must also be writable
			// before a picker is added.
			if (inputs.isEnabled(1))
			{	
				final SettingUnit nightTemperature = dliStatus.getNightTemperature();
				final String i1Label =
						getInputNLabel(chamber,
								"com.welritor.IntellusControl.ChamberConfiguration.input1Name",
								R.string.label_inn_set_point);
				
				tempSetPoint = setupNumberPickerFragment(
						NumberPickerFragment.makeArgs(
								nightTemperature.getCurrentValue(),
								nightTemperature.getMinimum(), nightTemperature.getMaximum(),
								i1Label, getResources().getString(resUnit),
								nightTemperature.getPrecision()),
						"dliNightTempSetPoint", fm);
			}
			if (inputs.isEnabled(2))
			{
				final SettingUnit nightHumidity = dliStatus.getNightHumidity();
				final String i2Label =
						getInputNLabel(chamber,
								"com.welritor.IntellusControl.ChamberConfiguration.input2Name",
								R.string.label_inn_set_point);
				
				rhSetPoint = setupNumberPickerFragment(
						NumberPickerFragment.makeArgs(
								nightHumidity.getCurrentValue(),
								nightHumidity.getMinimum(), nightHumidity.getMaximum(),
								i2Label, getResources().getString(R.string.label_units_humidity),
								nightHumidity.getPrecision()),
						"dliNightRhSetPoint", fm);
			}
			if (inputs.isEnabled(3) &&
					!inputs.isReadOnly(3))
			{
				final SettingUnit nightAuxiliary = dliStatus.getNightAuxiliary();
				
				// The aux picker needs a non-null DLI channel that is not "Aux Input". When the
				// aux input carries the DLI reading, or no channel is known, no night aux set
				// point is offered and auxSetPoint stays as it was.
				if(dliStatus.getDLIChannel() != null && 
						dliStatus.getDLIChannel().compareTo("Aux Input") != 0){
					final String i3Label =
							getInputNLabel(chamber,
									"com.welritor.IntellusControl.ChamberConfiguration.input3Name",
									R.string.label_inn_set_point);
					final String i3AUnits =
							chamber.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits");
					
					auxSetPoint = setupNumberPickerFragment(
							NumberPickerFragment.makeArgs(
									nightAuxiliary.getCurrentValue(),
									nightAuxiliary.getMinimum(), nightAuxiliary.getMaximum(),
									i3Label, i3AUnits,
									nightAuxiliary.getPrecision()),
							"dliNightAuxSetPoint", fm);
				}
			}
			if (inputs.isEnabled(4) &&
					!inputs.isReadOnly(4))
			{
				final SettingUnit nightInput = dliStatus.getNightInput4();
				
				// compareTo returns 0 when the DLI channel's sensor name equals input 4's
				// configured name, meaning input 4 is itself the DLI sensor, so no picker is built
				// for it. Inputs 5 to 7 below follow the same rule.
				if(dliStatus.getSensorName(dliChannelNumber).compareTo(getInputName(chamber,
						"com.welritor.IntellusControl.ChamberConfiguration.input4Name")) != 0){
					final String i4Label =
							getInputNLabel(chamber,
									"com.welritor.IntellusControl.ChamberConfiguration.input4Name",
									R.string.label_inn_set_point);
					final String i4Units =
							chamber.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units");
					
					input4SetPoint = setupNumberPickerFragment(
							NumberPickerFragment.makeArgs(
									nightInput.getCurrentValue(),
									nightInput.getMinimum(), nightInput.getMaximum(),
									i4Label,  i4Units,
									nightInput.getPrecision()),
							"dliNightInput4SetPoint", fm);
				}
			}
			if (inputs.isEnabled(5) &&
					!inputs.isReadOnly(5))
			{
				final SettingUnit nightInput = dliStatus.getNightInput5();
				
				if(dliStatus.getSensorName(dliChannelNumber).compareTo(getInputName(chamber,
						"com.welritor.IntellusControl.ChamberConfiguration.input5Name")) != 0){
					final String i5Label =
							getInputNLabel(chamber,
									"com.welritor.IntellusControl.ChamberConfiguration.input5Name",
									R.string.label_inn_set_point);
					final String i5Units =
							chamber.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units");
					
					input5SetPoint = setupNumberPickerFragment(
							NumberPickerFragment.makeArgs(
									nightInput.getCurrentValue(),
									nightInput.getMinimum(), nightInput.getMaximum(),
									i5Label,  i5Units,
									nightInput.getPrecision()),
							"dliNightInput5SetPoint", fm);
				}
			}
			if (inputs.isEnabled(6) &&
					!inputs.isReadOnly(6))
			{
				final SettingUnit nightInput = dliStatus.getNightInput6();
				
				if(dliStatus.getSensorName(dliChannelNumber).compareTo(getInputName(chamber,
						"com.welritor.IntellusControl.ChamberConfiguration.input6Name")) != 0){
					final String i6Label =
							getInputNLabel(chamber,
									"com.welritor.IntellusControl.ChamberConfiguration.input6Name",
									R.string.label_inn_set_point);
					final String i6Units =
							chamber.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units");
					
					input6SetPoint = setupNumberPickerFragment(
							NumberPickerFragment.makeArgs(
									nightInput.getCurrentValue(),
									nightInput.getMinimum(), nightInput.getMaximum(),
									i6Label,  i6Units,
									nightInput.getPrecision()),
							"dliNightInput6SetPoint", fm);
				}
			}
			if (inputs.isEnabled(7) &&
					!inputs.isReadOnly(7))
			{
				final SettingUnit nightInput = dliStatus.getNightInput7();
				
				if(dliStatus.getSensorName(dliChannelNumber).compareTo(getInputName(chamber,
						"com.welritor.IntellusControl.ChamberConfiguration.input7Name")) != 0){
					final String i7Label =
							getInputNLabel(chamber,
									"com.welritor.IntellusControl.ChamberConfiguration.input7Name",
									R.string.label_inn_set_point);
					final String i7Units =
							chamber.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units");
					
					input7SetPoint = setupNumberPickerFragment(
							NumberPickerFragment.makeArgs(
									nightInput.getCurrentValue(),
									nightInput.getMinimum(), nightInput.getMaximum(),
									i7Label,  i7Units,
									nightInput.getPrecision()),
							"dliNightInput7SetPoint", fm);
				}
			}
		}
	}
	
	/**
	 * Builds a fresh DliStatus from the dataset on each call. An input is recorded only when it is
	 * enabled, its picker exists and DliStatus has a night setting for it. Read-only inputs drop
	 * out because loadDataset creates no picker for them. Each setNightStatus call also appends to
	 * changedInputs, which the verifier reads below.
	 */
	@Override
	public Bundle updateViewModel(DatasetViewModel dvm)
	{
		final ChamberConfiguration chamber =
				new ChamberConfiguration(getActivity());
		final ArrayList<ChangedInput> changedInputs = new ArrayList<>();
		final DliStatus dliStatus = new DliStatus(dvm, chamber);
		final ChamberConfiguration.Inputs inputs = chamber.getInputs();
		
		if (inputs.isEnabled(1))
		{
			final SettingUnit nightTemperature = dliStatus.getNightTemperature();
			
			if (tempSetPoint != null && nightTemperature != null)
			{
				// The tag follows the input number, SP1 for input 1 through SP7 for input 7, so
				// the value is tied to the right set point.
				dliStatus.setNightStatus(tempSetPoint.getCurrentValue(), "SP1", changedInputs);
			}
		}
		if (chamber.getInputs().isEnabled(2))
		{
			final SettingUnit nightHumidity = dliStatus.getNightHumidity();
			
			if (rhSetPoint != null && nightHumidity != null)
			{
				dliStatus.setNightStatus(rhSetPoint.getCurrentValue(), "SP2", changedInputs);
			}
		}
		if (chamber.getInputs().isEnabled(3))
		{
			final SettingUnit nightAuxiliary = dliStatus.getNightAuxiliary();
			
			if (auxSetPoint != null && nightAuxiliary != null)
			{
				dliStatus.setNightStatus(auxSetPoint.getCurrentValue(), "SP3", changedInputs);
			}
		}
		if (chamber.getInputs().isEnabled(4))
		{
			final SettingUnit nightInput = dliStatus.getNightInput4();
			
			if (input4SetPoint != null && nightInput != null)
			{
				dliStatus.setNightStatus(input4SetPoint.getCurrentValue(), "SP4", changedInputs);
			}
		}
		if (chamber.getInputs().isEnabled(5))
		{
			final SettingUnit nightInput = dliStatus.getNightInput5();
			
			if (input5SetPoint != null && nightInput != null)
			{
				dliStatus.setNightStatus(input5SetPoint.getCurrentValue(), "SP5", changedInputs);
			}
		}
		if (chamber.getInputs().isEnabled(6))
		{
			final SettingUnit nightInput = dliStatus.getNightInput6();
			
			if (input6SetPoint != null && nightInput != null)
			{
				dliStatus.setNightStatus(input6SetPoint.getCurrentValue(), "SP6", changedInputs);
			}
		}
		if (chamber.getInputs().isEnabled(7))
		{
			final SettingUnit nightInput = dliStatus.getNightInput7();
			
			if (input7SetPoint != null && nightInput != null)
			{
				dliStatus.setNightStatus(input7SetPoint.getCurrentValue(), "SP7", changedInputs);
			}
		}
		
		// Passes true when the chamber uses Celsius (units 0) and false otherwise, so the
		// rate-of-change check knows which scale the set points are in.
		final boolean valid =
				dliStatus.passedRateOfChangeCheck((chamber.getUnits() == 0));
		
		// The verifier receives the changed inputs, the rate-of-change result and the current
		// night temperature, and any warning it produces is shown under the "input" tag. The write
		// bundle below is returned whether or not a warning appears.
		ProgramVerifier.checkManualSetpoints((BaseActivity) getActivity(),
				changedInputs, valid,
				dliStatus.getNightTemperature().getCurrentValue())
				.displayAlarmWarning(getFragmentManager(), "input");
		
		return dliStatus.getWriteBundle();
	}
}
