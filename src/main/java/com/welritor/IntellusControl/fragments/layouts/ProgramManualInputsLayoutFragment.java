/*
 * Builds a screen of set point and on/off pickers for a chamber's manual inputs, then writes the
 * user's choices back as a bundle. onCreate requests the datasets and fixes the screen's ids.
 * loadDataset wraps the view model in a ManualStatus and adds one picker group per usable input to
 * the child fragment manager. updateViewModel walks the same inputs under the same guards and
 * copies picker values into a fresh ManualStatus. setInitialDatasetViewModel keeps the previous
 * dataset so the next one can be compared for changed channels; loadWithCLCMethods merges extra
 * channels into that stored model and rebuilds the pickers.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.utilities.InputChannelChecker;
import com.welritor.IntellusControl.viewmodels.ChangedInput;
import com.welritor.IntellusControl.viewmodels.ControlSetting;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.ManualStatus;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.programcustom.ProgramVerifier;

import java.util.ArrayList;
import java.util.List;

public class ProgramManualInputsLayoutFragment extends BaseDataLayoutFragment {

	/**
	 * On/off toggles for the increase and decrease outputs of inputs 2 to 7, assigned only when
	 * loadDataset finds the input usable and the control shows that direction, so any of them may
	 * stay null.
	 */
	private OnOffPickerFragment humidifyEnable;
	private OnOffPickerFragment dehumidifyEnable;
	private OnOffPickerFragment aux1Enable;
	private OnOffPickerFragment aux2Enable;
	private OnOffPickerFragment input4_1Enable;
	private OnOffPickerFragment input4_2Enable;
	private OnOffPickerFragment input5_1Enable;
	private OnOffPickerFragment input5_2Enable;
	private OnOffPickerFragment input6_1Enable;
	private OnOffPickerFragment input6_2Enable;
	private OnOffPickerFragment input7_1Enable;
	private OnOffPickerFragment input7_2Enable;

	/**
	 * Filter handed to getChangedTags, so only changes to these channel tags trigger warnings when
	 * a new dataset replaces the stored one.
	 */
	private List<String> relevantChannelTags = new ArrayList<String>();
	/**
	 * Set point pickers for inputs 1 to 7, created in loadDataset and read back unguarded in
	 * updateViewModel.
	 */
	private NumberPickerFragment tempSetPoint;
	private NumberPickerFragment rhSetPoint;
	private NumberPickerFragment auxSetPoint;
	private NumberPickerFragment input4SetPoint;
	private NumberPickerFragment input5SetPoint;
	private NumberPickerFragment input6SetPoint;
	private NumberPickerFragment input7SetPoint;

    /**
     * Dataset last handed to setInitialDatasetViewModel; it stays null until that call, and
     * loadWithCLCMethods dereferences it.
     */
    private DatasetViewModel currentViewModel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useCachedDataOnResume = false;
		// Read requests go out for datasets 25, 72, 74 and 76, each with command 1; 25/1 is also
		// the dataset and command pair assigned to this screen below.
		getApp().sendReadRequest(25, 1);
		getApp().sendReadRequest(72, 1);
		getApp().sendReadRequest(74, 1);
		getApp().sendReadRequest(76, 1);
		idView = R.id.fragment_program_manual_temperature_layout;
		idDataset = 25;
		idCommand = 1;
		idLayout = R.layout.fragment_program_manual_temperature;
		// Fills the tag filter once per fragment instance, before any dataset can reach
		// setInitialDatasetViewModel.
		initChannelTags();
	}
	
	/**
	 * Seven manual set point tags, one per input, plus two enable tags; a change in any of them
	 * counts as a relevant channel change.
	 */
	private void initChannelTags(){
		 this.relevantChannelTags.add("CM_SP_1_Manual");
		 this.relevantChannelTags.add("CM_SP_2_Manual");
		 this.relevantChannelTags.add("CM_SP_3_Manual");
		 this.relevantChannelTags.add("CM_SP_4_Manual");
		 this.relevantChannelTags.add("CM_SP_5_Manual");
		 this.relevantChannelTags.add("CM_SP_6_Manual");
		 this.relevantChannelTags.add("CM_SP_7_Manual");
		 this.relevantChannelTags.add("CLC_Enable_Rh_1");
		 this.relevantChannelTags.add("CLC_Enable_Rh_2");
	}

	@Override
	public void loadDataset(DatasetViewModel viewModel) {
		if (viewModel != null) {
			ChamberConfiguration configuration = new ChamberConfiguration(getActivity());
			// Only the temperature picker uses this label: getUnits() of 0 gives the Celsius
			// string, and any other value, for example 1, gives the Fahrenheit string.
			int label_units = R.string.label_units_celcius;
			if (configuration.getUnits() != 0) {
				label_units = R.string.label_units_farenheit;
			}

			ChamberConfiguration.Inputs inputs = configuration.getInputs();
			// ManualStatus pairs the dataset with the input layout and hands out one setting
			// object per input.
			ManualStatus status = new ManualStatus(viewModel, inputs);

			FragmentManager fragmentManager = getChildFragmentManager();

			// Input 1 gets a set point picker only, with no toggles.
			if (inputs.isEnabled(1)){
				// Each input has its own transaction, committed at the end of its block, so the
				// set point and its toggles are added together.
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				SettingUnit temp = status.getTemperature();
                tempSetPoint = setupNumberPickerFragment(NumberPickerFragment.makeArgs(temp.getCurrentValue(), temp.getMinimum(), temp.getMaximum(), getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input1Name", R.string.label_inn_set_point), getResources().getString(label_units), temp.getPrecision()), "tempSetPoint", transaction);
				transaction.commit();

			}

			if (inputs.isEnabled(2)) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				ControlSetting control = status.getRelativeHumidity();
				SettingUnit parameter = control.getSetting();
				// Humidity units come from a fixed string resource, while inputs 3 to 7 take their
				// units text from configuration parameters.
				rhSetPoint = setupNumberPickerFragment(NumberPickerFragment.makeArgs(parameter.getCurrentValue(), parameter.getMinimum(), parameter.getMaximum(), getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input2Name", R.string.label_inn_set_point), getResources().getString(R.string.label_units_humidity), parameter.getPrecision()), "rhSetPoint", transaction);
				// A toggle is added only when the control exposes that direction. For example,
				// showIncrease true and showDecrease false yields rhSetPoint and humidifyEnable,
				// but no dehumidifyEnable.
				if (control.showIncrease()) {
					humidifyEnable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getResources().getString(R.string.label_enable_humidification), control.increaseEnabled()), "humidifyEnable", transaction);
				}
				if (control.showDecrease()) {
					dehumidifyEnable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getResources().getString(R.string.label_enable_dehumidification), control.decreaseEnabled()), "dehumidifyEnable", transaction);
				}
				transaction.commit();

			}
			if (inputs.isEnabled(3)) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				ControlSetting control = status.getAuxiliary();
				SettingUnit parameter = control.getSetting();
				auxSetPoint = setupNumberPickerFragment(NumberPickerFragment.makeArgs(parameter.getCurrentValue(), parameter.getMinimum(), parameter.getMaximum(), getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input3Name", R.string.label_inn_set_point), configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits"), parameter.getPrecision()), "auxSetPoint", transaction);
				if (control.showIncrease()) {
					// Both toggles share the input's configured name and differ only in the label
					// resource used to format it.
					aux1Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input3Name", R.string.label_inn_1), control.increaseEnabled()), "aux1Enable", transaction);
				}
				if (control.showDecrease()) {
					aux2Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input3Name", R.string.label_inn_2), control.decreaseEnabled()), "aux2Enable", transaction);
				}
				transaction.commit();
			}

			// Inputs 4 to 7 also need to be writable. Input 5 enabled but read-only makes
			// isExtendedInputEnabled false, so it gets no pickers here and is skipped in
			// updateViewModel.
			if (isExtendedInputEnabled(inputs, 4)) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				ControlSetting control = status.getInput4();
				SettingUnit parameter = control.getSetting();
				input4SetPoint = setupNumberPickerFragment(NumberPickerFragment.makeArgs(parameter.getCurrentValue(), parameter.getMinimum(), parameter.getMaximum(), getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input4Name", R.string.label_inn_set_point), configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units"), parameter.getPrecision()), "input4SetPoint", transaction);
				if (control.showIncrease()) {
					input4_1Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input4Name", R.string.label_inn_1), control.increaseEnabled()), "input4_1Enable", transaction);
				}
				if (control.showDecrease()) {
					input4_2Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input4Name", R.string.label_inn_2), control.decreaseEnabled()), "input4_2Enable", transaction);
				}
				transaction.commit();
			}

			if (isExtendedInputEnabled(inputs, 5)) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				ControlSetting control = status.getInput5();
				SettingUnit parameter = control.getSetting();
				input5SetPoint = setupNumberPickerFragment(NumberPickerFragment.makeArgs(parameter.getCurrentValue(), parameter.getMinimum(), parameter.getMaximum(), getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input5Name", R.string.label_inn_set_point), configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units"), parameter.getPrecision()), "input5SetPoint", transaction);
				if (control.showIncrease()) {
					input5_1Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input5Name", R.string.label_inn_1), control.increaseEnabled()), "input5_1Enable", transaction);
				}
				if (control.showDecrease()) {
					input5_2Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input5Name", R.string.label_inn_2), control.decreaseEnabled()), "input5_2Enable", transaction);
				}
				transaction.commit();
			}

			if (isExtendedInputEnabled(inputs, 6)) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				ControlSetting control = status.getInput6();
				SettingUnit parameter = control.getSetting();
				input6SetPoint = setupNumberPickerFragment(NumberPickerFragment.makeArgs(parameter.getCurrentValue(), parameter.getMinimum(), parameter.getMaximum(), getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input6Name", R.string.label_inn_set_point), configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units"), parameter.getPrecision()), "input6SetPoint", transaction);
				if (control.showIncrease()) {
					input6_1Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input6Name", R.string.label_inn_1), control.increaseEnabled()), "input6_1Enable", transaction);
				}
				if (control.showDecrease()) {
					input6_2Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input6Name", R.string.label_inn_2), control.decreaseEnabled()), "input6_2Enable", transaction);
				}
				transaction.commit();
			}

			if (isExtendedInputEnabled(inputs, 7)) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				ControlSetting control = status.getInput7();
				SettingUnit parameter = control.getSetting();
				input7SetPoint = setupNumberPickerFragment(NumberPickerFragment.makeArgs(parameter.getCurrentValue(), parameter.getMinimum(), parameter.getMaximum(), getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input7Name", R.string.label_inn_set_point), configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units"), parameter.getPrecision()), "input7SetPoint", transaction);
				if (control.showIncrease()) {
					input7_1Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input7Name", R.string.label_inn_1), control.increaseEnabled()), "input7_1Enable", transaction);
				}
				if (control.showDecrease()) {
					input7_2Enable = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(getInputNLabel(configuration, "com.welritor.IntellusControl.ChamberConfiguration.input7Name", R.string.label_inn_2), control.decreaseEnabled()), "input7_2Enable", transaction);
				}
				transaction.commit();
			}
		}
	}

	/**
	 * True only when the input is both enabled and not read-only. Inputs 1 to 3 are checked with
	 * isEnabled alone, so this extra read-only test applies only to 4 to 7.
	 */
	public boolean isExtendedInputEnabled(ChamberConfiguration.Inputs inputs, int input){
		return inputs.isEnabled(input) && !inputs.isReadOnly(input);
	}

	@Override
	public Bundle updateViewModel(DatasetViewModel viewModel) {
		ChamberConfiguration configuration = new ChamberConfiguration(getActivity());
		ChamberConfiguration.Inputs inputs = configuration.getInputs();
		ManualStatus status = new ManualStatus(viewModel, inputs);
		if (inputs.isEnabled(1)){
			// Temperature writes only its set point, matching the single picker loadDataset
			// created for input 1.
			status.getTemperature().setCurrentValue(tempSetPoint.getCurrentValue());
		}
		if (inputs.isEnabled(2)) {
			ControlSetting humid = status.getRelativeHumidity();
			SettingUnit parameter = humid.getSetting();
			parameter.setCurrentValue(rhSetPoint.getCurrentValue());
			// Null checks match the conditional creation in loadDataset; when a toggle was never
			// created, the status keeps the flag it was built with.
			if (humidifyEnable != null) {
				humid.setIncreaseEnabled(humidifyEnable.isOn());
			}
			if (dehumidifyEnable != null) {
				humid.setDecreaseEnabled(dehumidifyEnable.isOn());
			}
		}
		if (inputs.isEnabled(3)) {
			ControlSetting humid = status.getAuxiliary();
			SettingUnit parameter = humid.getSetting();
			parameter.setCurrentValue(auxSetPoint.getCurrentValue());
			if (aux1Enable != null) {
				humid.setIncreaseEnabled(aux1Enable.isOn());
			}
			if (aux2Enable != null) {
				humid.setDecreaseEnabled(aux2Enable.isOn());
			}
		}

		// Read-only extended inputs are left as the dataset supplied them, because no picker
		// exists to read from.
		if (isExtendedInputEnabled(inputs, 4)) {
			ControlSetting humid = status.getInput4();
			SettingUnit parameter = humid.getSetting();
			parameter.setCurrentValue(input4SetPoint.getCurrentValue());
			if (input4_1Enable != null) {
				humid.setIncreaseEnabled(input4_1Enable.isOn());
			}
			if (input4_2Enable != null) {
				humid.setDecreaseEnabled(input4_2Enable.isOn());
			}
		}

		if (isExtendedInputEnabled(inputs, 5)) {
			ControlSetting humid = status.getInput5();
			SettingUnit parameter = humid.getSetting();
			parameter.setCurrentValue(input5SetPoint.getCurrentValue());
			if (input5_1Enable != null) {
				humid.setIncreaseEnabled(input5_1Enable.isOn());
			}
			if (input5_2Enable != null) {
				humid.setDecreaseEnabled(input5_2Enable.isOn());
			}
		}

		if (isExtendedInputEnabled(inputs, 6)) {
			ControlSetting humid = status.getInput6();
			SettingUnit parameter = humid.getSetting();
			parameter.setCurrentValue(input6SetPoint.getCurrentValue());
			if (input6_1Enable != null) {
				humid.setIncreaseEnabled(input6_1Enable.isOn());
			}
			if (input6_2Enable != null) {
				humid.setDecreaseEnabled(input6_2Enable.isOn());
			}
		}

		if (isExtendedInputEnabled(inputs, 7)) {
			ControlSetting humid = status.getInput7();
			SettingUnit parameter = humid.getSetting();
			parameter.setCurrentValue(input7SetPoint.getCurrentValue());
			if (input7_1Enable != null) {
				humid.setIncreaseEnabled(input7_1Enable.isOn());
			}
			if (input7_2Enable != null) {
				humid.setDecreaseEnabled(input7_2Enable.isOn());
			}
		}
		// Only the status object built from these changes produces the result, via getWriteBundle.
		return status.getWriteBundle();
	}

    /**
     * Merges the extra channels into the stored dataset, then reruns loadDataset on the merged
     * model. setInitialDatasetViewModel must have run first, or currentViewModel is still null.
     */
    public void loadWithCLCMethods(DatasetViewModel channels){
        currentViewModel.add(channels);
        loadDataset(currentViewModel);
    }

    /**
     * On the first call there is nothing to compare, so the dataset is simply stored. Later calls
     * diff the new dataset against the stored one over the tag filter before replacing it.
     */
    public void setInitialDatasetViewModel(DatasetViewModel channels){
        if(this.currentViewModel != null){
            List<ChangedInput> possibleChannelChanges = this.currentViewModel.getChangedTags(channels, relevantChannelTags);
            if(possibleChannelChanges.size() > 0){
                // Warn about relevant inputs that changed since the previous dataset.
                InputChannelChecker.checkChannelsForTags((BaseActivity) getActivity(), possibleChannelChanges)
                        .displayChannelWarnings(getFragmentManager(), "input");

                // The temperature passed to the set point check is the unit-stripped
                // CM_SP_1_Manual value from the incoming dataset, not from the stored one.
                double currentTemperature = SettingUnit.parseDoubleWithoutUnits(channels.getParameter("CM_SP_1_Manual").getValue());
                ProgramVerifier.checkManualSetpoints((BaseActivity) getActivity(), possibleChannelChanges, true,  currentTemperature)
                        .displayAlarmWarning(getFragmentManager(), "input");
            }
        }
        // Replaced after the comparison, so the next call and loadWithCLCMethods both work from
        // this newest dataset.
        this.currentViewModel = channels;
    }
}
