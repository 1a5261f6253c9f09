/*
 * Shows the chamber's current mode on a status tile and, on a long press, opens a read-only grid
 * dialog with the set points of the inputs. The parent tile builds the views. This subclass
 * enlarges the value text, hides the units label, and keeps that label hidden whenever the enabled
 * state is reapplied. The dialog's arguments come from the latest ModeStatus and InputsStatus,
 * which callers pass in through the two updateStatus overloads. Those are read only when the
 * dialog opens, so both must be set before the first long press.
 */
package com.welritor.IntellusControl.fragments.status;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.MainActivity;
import com.welritor.IntellusControl.dialogs.ValueGridDialogFragment;
import com.welritor.IntellusControl.viewmodels.InputsStatus;
import com.welritor.IntellusControl.viewmodels.ModeStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class ModeStatusWidgetFragment extends StatusWidgetFragment {

	private ModeStatus modeStatus;
	private InputsStatus inputStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent's long-press handler defers to this field at press time, so setting it here
		// in onCreate takes effect even though the view is created later.
		longClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The argument bundle is rebuilt on every long press, so the dialog shows the
				// configuration and set points as they are at that moment.
				ValueGridDialogFragment dialog = ValueGridDialogFragment.newLightStatusInstance(makeSetPointArgs());
				dialog.show(getChildFragmentManager(), "modeGrid");
				return true;
			}
		};
	}
	
	/**
	 * This swaps only the icon drawable, so it needs the view to exist already. A later call to
	 * onCreateView resets the icon to the program icon.
	 */
	public void setDefrostActive(boolean active)
	{
		
		if (active)
		{
			icon.setImageResource(R.drawable.defrost_icon);
		}
		else 
		{
			icon.setImageResource(R.drawable.program_icon_white);
		}
	}
	
	/**
	 * This builds the dialog arguments. It stores a title, a read-only flag and numParams (the
	 * count of enabled, writable inputs), then one nested bundle for each of inputs 1 to 7 that
	 * passes isEnabledAndWritable. Each nested key is "Param_" plus the input number itself, not
	 * its position among the included inputs.
	 */
	protected Bundle makeSetPointArgs() {
		
		Bundle arguments = new Bundle();
		ChamberConfiguration configuration = new ChamberConfiguration(this.getActivity());
		arguments.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.editable", false);
		arguments.putString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix", "Param_");
		arguments.putInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams", configuration.getInputs().numberOfEnabledAndWritableInputs());
		arguments.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.editable", false);
		arguments.putString("com.welritor.IntellusControl.dialogs.ValueGridDialogFragment.title", getTitleString());
		
		Log.i("ModeStatusWidgetFragment", "Number of active inputs " + configuration.getInputs().numberOfEnabledAndWritableInputs());
		
		if (configuration.getInputs().isEnabledAndWritable(1)) {
			// A units setting of 0 picks the Celsius label, and any other value picks Fahrenheit.
			arguments.putBundle("Param_1", makeSetPointBundle(1, getActivity().getString(configuration.getUnits() == 0 ? R.string.label_units_celcius : R.string.label_units_farenheit), R.drawable.temp_icon_white, configuration.getInputs().getPrecision(1)));
		}

		if (configuration.getInputs().isEnabledAndWritable(2)) {
    		arguments.putBundle("Param_2", makeSetPointBundle(2, getActivity().getString(R.string.label_units_humidity), R.drawable.rain_icon, configuration.getInputs().getPrecision(2)));
		}

		if (configuration.getInputs().isEnabledAndWritable(3)) {
    		// Input 3 takes its units text from the configured aux units parameter but uses a
    		// fixed icon.
    		arguments.putBundle("Param_3", makeSetPointBundle(3, configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits"), R.drawable.aux_icon, configuration.getInputs().getPrecision(3)));
		}
		
		if (configuration.getInputs().isEnabledAndWritable(4))
		{
			// Inputs 4 to 7 take their icon from their configured units rather than a fixed
			// drawable.
			arguments.putBundle("Param_4", makeSetPointBundle(4, configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units"), MainActivity.getIconBasedOnUnits(this.getActivity(), configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units")), configuration.getInputs().getPrecision(4) ));
		}

		if (configuration.getInputs().isEnabledAndWritable(5))
		{
			arguments.putBundle("Param_5", makeSetPointBundle(5, configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units"), MainActivity.getIconBasedOnUnits(this.getActivity(), configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units")), configuration.getInputs().getPrecision(5) ));
		}

		if (configuration.getInputs().isEnabledAndWritable(6))
		{
			arguments.putBundle("Param_6", makeSetPointBundle(6, configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units"), MainActivity.getIconBasedOnUnits(this.getActivity(), configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units")), configuration.getInputs().getPrecision(6) ));
		}

		if (configuration.getInputs().isEnabledAndWritable(7))
		{
			arguments.putBundle("Param_7", makeSetPointBundle(7, configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units"), MainActivity.getIconBasedOnUnits(this.getActivity(), configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units")), configuration.getInputs().getPrecision(7) ));
		}
        
    	return arguments;
	}
	
	/**
	 * Mode types 0 to 2 give "<mode> Status", 3 gives "Program <mode>" and 4 gives "Sequence
	 * <mode>". Any other type gives null. For example, type 3 with mode string "Ramp" yields
	 * "Program Ramp".
	 */
	private String getTitleString() {
		
		switch (modeStatus.getModeType())
		{
		case 0:
		case 1:
		case 2:
			return modeStatus.getModeString() + " Status";
		case 3:
			return "Program " + modeStatus.getModeString();
		case 4:
			return "Sequence " + modeStatus.getModeString();
		}

		return null;
	}
	
	/**
	 * Looks up the live set point for the input in the last InputsStatus received and parses it as
	 * a double, so that status must have been supplied first. The entry is always type 1 and never
	 * editable.
	 */
	private Bundle makeSetPointBundle(int input, String units, int iconId, int precision) {
		InputsStatus.Input inputStatusValue = inputStatus.getInput(input);
    	Bundle bundle = new Bundle();
		bundle.putInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type", 1);
		bundle.putDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue",Double.parseDouble(inputStatusValue.getSetPoint()));
		bundle.putInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.precision", precision);
		bundle.putString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", units);
		bundle.putInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.icon", iconId);
		bundle.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.editable", false);
		
		return bundle;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent inflates the layout and sets scalingUtility, so the tile width used below is
		// known only after this call.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Larger current value text for this tile
		currentValue.setTextSize((float)(scalingUtility.getTileWidth()*0.42/scalingUtility.getDensity()));
		unitsLabel.setVisibility(View.GONE);
		icon.setImageResource(R.drawable.program_icon_white);
		setType(getString(R.string.status_mode_type));
		
		return view;
	}
	
	@Override
	public void onSetEnabled() {
		super.onSetEnabled();
		// The parent's enabled branch makes the units label visible again, so it is hidden again
		// after every call.
		unitsLabel.setVisibility(View.GONE);
	}
	
	public void updateStatus(InputsStatus status) {
		this.inputStatus = status;
	}

	public void updateStatus(ModeStatus status) {
		this.modeStatus = status;
	}
}
