/*
 * Adapts NumberPickerFragment to a program step parameter described by a bundle.
 * setupValuesFromArguments loads the minimum and maximum (also used as the warning bounds), the
 * precision and the current value. setupUiFromArguments fills in the unit label, the main label
 * and the picker text according to the parameter type. Each new value that setCurrentValue
 * receives is written back into the arguments under the currentValue key. It is also forwarded to
 * an OnParameterChangeListener parent when reportToListener is set.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment;

public class ParameterNumberPickerFragment extends NumberPickerFragment {

    public ParameterNumberPickerFragment() {
    }

    @Override
    protected void setCurrentValue(double currentValue) {
        super.setCurrentValue(currentValue);
        Bundle args = getArguments();
        args.putDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue", currentValue);
        if (reportToListener) {
            updateParent(args);
        }
    }
    protected void updateParent(Bundle arguments) {
        Fragment parent = getParentFragment();

        if (parent instanceof ProgramStepParameterFragment.OnParameterChangeListener) {
            ((ProgramStepParameterFragment.OnParameterChangeListener) parent).parameterChanged(arguments);
        }
    }

    @Override
    protected void setupUiFromArguments(Bundle arguments) {
        if (arguments != null) {
            String tag = arguments.getString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag");
            // The tag key must be present, because startsWith is called on it directly. Only tags
            // starting with "EO" set isLight.
            if (tag.startsWith("EO")) {
                isLight = true;
            }

            int unitResource = 0;
            // The units entry may hold either a string resource id or a plain string. A nonzero
            // int is shown as a resource; otherwise the string value is shown, or empty text if it
            // is missing.
            try {
                unitResource = arguments.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", 0);
            } catch (ClassCastException ignored) {
            }

            if (unitResource != 0) {
                unitLabel.setText(unitResource);
            } else {
                String unitLabelText = arguments.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", "");
                unitLabel.setText(unitLabelText);
            }

            // The label entry must be a string resource id. With labelArg present it is used as a
            // format, so a format "Step %s" with labelArg "2" shows "Step 2".
            int mainLabelResourceInt = arguments.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.label");
            String mainLabelFormat = getActivity().getString(mainLabelResourceInt);

            if (arguments.containsKey("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.labelArg")) {
                mainLabel.setText(String.format(mainLabelFormat, arguments.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.labelArg")));
            } else {
                mainLabel.setText(mainLabelFormat);
            }

            int precision = arguments.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.precision", 0);

            // 1 = numeric, 2 = on/off, 3 = text
            int type = arguments.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type");
            if (type == 1) {
                double currentValue = arguments.getDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue");
                // The value is padded to width 5 at the given precision, then trimmed. For
                // example, 12.345 with precision 1 gives " 12.3", shown as "12.3".
                String text = String.format("%1$5." + precision + "f", currentValue).trim();
                picker.setText(text);
            } else  if (type == 2) {
                boolean value = arguments.getBoolean("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff");
                picker.setText(value ? "On" : "Off");
            } else  if (type == 3) {
                // For the text type the stringValue entry must be present, since trim is called on
                // it. Any type other than 1, 2 or 3 leaves the picker text unchanged.
                String text = arguments.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.stringValue");
                picker.setText(text.trim());
            }
        }
    }

    @Override
    protected void setupValuesFromArguments (Bundle arguments) {
        if (arguments != null) {
            // NaN here, and Integer.MIN_VALUE for precision below, mark a missing key, so the
            // superclass defaults are kept.
            double minValue = arguments.getDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.minValue", Double.NaN);
            if (!Double.isNaN(minValue)) {
                this.minValue = minValue;
                lowerWarningBound = minValue;
            }

            double maxValue = arguments.getDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.maxValue", Double.NaN);
            if (!Double.isNaN(maxValue)) {
                this.maxValue = maxValue;
                upperWarningBound = maxValue;
            }

            int precision = arguments.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.precision", Integer.MIN_VALUE);
            if (precision != Integer.MIN_VALUE) {
                this.precision = precision;
            }

            double currentValue = arguments.getDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue", Double.NaN);

            if (!Double.isNaN(currentValue)) {
                // Reporting is switched off for the load, so the stored value is not sent back to
                // the parent as a change, and the earlier setting is restored afterwards.
                boolean saveListener = reportToListener;
                this.reportToListener = false;
                setCurrentValue(currentValue);
                this.reportToListener = saveListener;
            }
        }
    }

}
