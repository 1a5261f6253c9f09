/*
 * Abstract base view model that turns the parameter bundles of a loaded custom chamber program
 * into display bundles for step screens, and applies bulk output changes. getStepArgs merges the
 * Program's own step arguments with a bundle built by getParametersForStep. That method adds
 * labels, units and icons to setpoint entries through decorateForDisplay, using names and output
 * types from ChamberConfiguration, and appends one "Lights" summary computed by LightsStatus.
 * Subclasses load the program, report whether it is editable, change step times and write
 * parameters back; the bulk setters send every changed output through updateParameterForStep. The
 * bulk setters read currentProgram directly, so a program must be loaded before calling them.
 */
package com.welritor.IntellusControl.viewmodels.programcustom;

import android.os.Bundle;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.LightsStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.Outputs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

abstract public class CustomProgramViewModelBase {
    protected IntellusControlApplication app;
    /**
     * Null until a subclass loads a program; the step-bundle builders return null while it is
     * null.
     */
    Program currentProgram;
    int timeMode;
    ProgramWriter writer;
    ArrayList<String> programListing = new ArrayList<>();
    /**
     * Source of input names, units, output types, dimming values and firmware used when building
     * display bundles; created once in the constructor.
     */
    ChamberConfiguration chamberConfig;

    /**
     * Keys read from the parameter bundles the Program supplies. KEY_TAG identifies each
     * parameter: "SP" plus a digit for setpoints, "EO" plus an output number for event outputs.
     */
    public static final String KEY_TYPE = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type";
    public static final String KEY_TAG = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag";
    public static final String KEY_MIN_VALUE = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.minValue";
    public static final String KEY_MAX_VALUE = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.maxValue";
    public static final String KEY_PRECISION = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.precision";
    public static final String KEY_ON_OFF = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff";
    public static final String KEY_CURRENT_VALUE = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue";
    public static final String KEY_IS_LIGHT = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.isLight";

    // Fields added by this ViewModel

    private static final String KEY_PREFIX = "com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.";
    /**
     * Keys written for display; decorateForDisplay builds the same strings as KEY_PREFIX plus a
     * literal suffix, so renaming one of these requires the matching change there.
     */
    public static final String KEY_UNITS = KEY_PREFIX + "units";
    public static final String KEY_SHORT_LABEL = KEY_PREFIX + "shortLabel";
    public static final String KEY_ICON = KEY_PREFIX + "icon";
    public static final String KEY_STRING_VALUE = KEY_PREFIX + "stringValue";
    public static final String KEY_NUM_PARAMS = KEY_PREFIX + "numParams";
    public static final String KEY_EDITABLE = KEY_PREFIX + "editable";
    public static final String KEY_LABEL_ARG = KEY_PREFIX + "labelArg";
    public static final String KEY_LABEL = KEY_PREFIX + "label";
    public static final String KEY_PARAM_PREFIX = KEY_PREFIX + "paramPrefix";

    /**
     * Set on setpoint entries and on the lights summary only when the step is the program's
     * highlighted step.
     */
    private static final String KEY_HIGHLIGHT_COLOR = "com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment.highlightColor";
    public static final String KEY_NUMBER = "com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment.number";
    public static final String KEY_NUMBER_MODE = "com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment.numberMode";

    /**
     * Values for KEY_TYPE; only TYPE_STRING is used here, for the lights summary entry.
     */
    private static final int TYPE_DISABLED = 0;
    public static final int TYPE_NUMERIC = 1;
    public static final int TYPE_ON_OFF = 2;
    public static final int TYPE_STRING = 3;

    /**
     * Tag of the synthesized summary entry, which does not come from the program's own parameters.
     */
    public static final String TAG_LIGHTS = "Lights";

    CustomProgramViewModelBase(IntellusControlApplication app){
        chamberConfig = new ChamberConfiguration(app);
        this.app = app;
    }

    /**
     * Check if a program has been successfully loaded.
     *
     * @return true if programLoaded
     */
    public boolean programLoaded() {
        return currentProgram != null;
    }


    /**
     * Its result is copied into each step bundle under KEY_EDITABLE.
     */
    abstract public boolean isCurrentProgramEditable();

    abstract public boolean loadDataset(DatasetViewModel useTemplate);


    /**
     * Adds display fields to the bundle in place and returns that same bundle; null input gives
     * null, and a bundle without a tag comes back unchanged. A tag outside SP1–SP7 and EO* still
     * receives label 0, icon 0, an empty short label and a null string for units.
     */
    private Bundle decorateForDisplay(Bundle params) {
        if (params == null) {
            return null;
        }

        String tag = params.getString(KEY_TAG);
        if (tag == null) {
            return params;
        }
        int labelId = 0;
        String labelArg = null;
        int units = 0;
        String strUnits = null;
        int iconId = 0;
        String shortLabel = "";
        String key = KEY_PREFIX;

        if (tag.equals("SP1")) {
            labelId = R.string.label_inn_set_point;
            labelArg = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input1Name");
            // A units setting of 0 selects the Celsius label; any other value selects Fahrenheit.
            if (chamberConfig.getUnits() == 0){
                units = R.string.label_units_celcius;
            } else {
                units = R.string.label_units_farenheit;
            }
            iconId = R.drawable.temp_icon_white;
        } else if (tag.equals("SP2")) {
            labelId = R.string.label_inn_set_point;
            labelArg = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input2Name");
            units = R.string.label_units_humidity;
            iconId = R.drawable.rain_icon;
        } else if (tag.equals("SP3")) {
            labelId = R.string.label_inn_set_point;
            labelArg = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input3Name");
            // SP3 through SP7 take their units as text from the configuration, not as a resource
            // id, so they go into strUnits.
            strUnits = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits");
            iconId = R.drawable.aux_icon;
        } else if (tag.equals("SP4")) {
            labelId = R.string.label_inn_set_point;
            labelArg = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Name");
            strUnits = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units");
            iconId = R.drawable.aux_icon;
        } else if (tag.equals("SP5")) {
            labelId = R.string.label_inn_set_point;
            labelArg = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Name");
            strUnits = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units");
            iconId = R.drawable.aux_icon;
        } else if (tag.equals("SP6")) {
            labelId = R.string.label_inn_set_point;
            labelArg = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Name");
            strUnits = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units");
            iconId = R.drawable.aux_icon;
        } else if (tag.equals("SP7")) {
            labelId = R.string.label_inn_set_point;
            labelArg = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Name");
            strUnits = chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units");
            iconId = R.drawable.aux_icon;
        } else if (tag.startsWith("EO")) {
            shortLabel = tag.substring(2);
            params.putBoolean(CustomProgramViewModelBase.KEY_NUMBER_MODE, true);
            params.putString(CustomProgramViewModelBase.KEY_NUMBER, shortLabel);
            int num = Integer.parseInt(shortLabel);
            Outputs outputs = chamberConfig.getOutputs();
            int type = outputs.getType(num);
            if (type == 3) {
                labelId = R.string.label_light_prefix;
                units = R.string.label_units_percent;
            } else if (type == 2){
                labelId = R.string.label_light_prefix;
            } else {
                labelId = R.string.label_event_prefix;
            }
        }

        params.putInt(key + "label", labelId);
        if (labelArg != null) {
            params.putString(key + "labelArg", labelArg);
        }
        // The units key holds an int resource id when one was chosen, otherwise a String that may
        // be null, so readers must handle both.
        if (units != 0) {
            params.putInt(key + "units", units);
        } else {
            params.putString(key + "units", strUnits);
        }
        params.putInt(key + "icon", iconId);
        params.putString(key + "shortLabel", shortLabel);
        return params;
    }

    // Used to populate step fragments
    // Returns null if no program has been loaded
    public Bundle getStepArgs(int positionInPager) {
        if (!programLoaded()) {
            return null;
        }
        // The display parameters are merged in afterwards, so any key present in both bundles
        // takes the display value.
        Bundle bundle = currentProgram.getStepArgs(positionInPager);
        bundle.putAll(getDisplayableParametersForStep(positionInPager));
        return bundle;
    }

    public boolean verifyProgramName(String progName) {
        // The whole name must match: 1 to 8 characters from the bracketed set, which includes
        // uppercase A–Z, digits and hyphen. "RUN-01" matches, but "run", an empty name or a
        // 9-character name does not.
        return Pattern.matches("[[A-Z][0-9][-]-% ]{1,8}", progName);
    }

    // Return all parameters for this step
    private Bundle getParametersForStep(int step) {

        if (!programLoaded()) {
            return null;
        }

        Bundle bundle = new Bundle();

        bundle.putInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber", step);
        bundle.putBoolean(KEY_EDITABLE, isCurrentProgramEditable());
        int parameterHighlight = 0;
        // Only the program's highlighted step carries a colour; every other step leaves it at 0.
        if (step == currentProgram.getHighlightedStep()) {
            parameterHighlight = currentProgram.getHighlightColor();
        }

        // Entries are stored under "Params_0", "Params_1" and so on, with no gaps. The prefix and
        // the count in KEY_NUM_PARAMS let the reader rebuild each key.
        String key = "Params_";
        bundle.putString(KEY_PARAM_PREFIX, key);

        List<Bundle> parameters = currentProgram.getParametersForStep(step);
        // list dimmable outputs, compute overall lights state
        List<Integer> values = new ArrayList<>();
        List<Double> dimmings = new ArrayList<>();

        int index = 0;
        // Setpoints are decorated and added in program order. Event outputs are not listed here,
        // only folded into the lights summary, and other tags are ignored.
        for (Bundle param : parameters) {
            String tag = param.getString(KEY_TAG);
            if (tag.startsWith("SP")) {
                if (parameterHighlight != 0) {
                    param.putInt(KEY_HIGHLIGHT_COLOR, parameterHighlight);
                }
                Bundle newParam = decorateForDisplay(param);
                bundle.putBundle(key + index, newParam);
                index++;
            }
            else if (tag.startsWith("EO")) {
                int event = Integer.parseInt(tag.substring(2));
                // summarize lights state
                Outputs outputs = chamberConfig.getOutputs();
                int type = outputs.getType(event);
                // On/off outputs (types 1 and 2) count as 100 or 0, and dimmable outputs (type 3)
                // use their value truncated to int, e.g. 37.8 becomes 37. Other types add nothing.
                // values and dimmings stay parallel, with one dimming per value.
                if ((type == 1) || (type == 2)) {
                    int value = param.getBoolean(CustomProgramViewModelBase.KEY_ON_OFF) ? 100: 0;
                    values.add(value);
                    double dimming = outputs.getDimming(event);
                    dimmings.add(dimming);
                } else if (type == 3) {
                    int value = (int) param.getDouble(CustomProgramViewModelBase.KEY_CURRENT_VALUE);
                    values.add(value);
                    double dimming = outputs.getDimming(event);
                    dimmings.add(dimming);
                }
            }
        }
        LightsStatus.LightState state;
        // The summary is added only when the configuration reports active outputs, and always as
        // the last entry. With two setpoints it becomes Params_2 and the count is 3. Any state
        // other than ON or OFF shows as Partial.
        if (chamberConfig.getOutputs().hasActiveOutputs()) {
            state = LightsStatus.getLightState(values, dimmings, chamberConfig.getParameter("com.welritor.IntellusControl.ChamberConfiguration.firmware"));
            int iconId;
            String onOff;
            if (state == LightsStatus.LightState.ON) {
                iconId = R.drawable.status_lights_on;
                onOff = "On";
            } else if (state == LightsStatus.LightState.OFF) {
                iconId = R.drawable.status_lights_off;
                onOff = "Off";
            } else {
                iconId = R.drawable.status_lights_partial;
                onOff = "Partial";
            }
            Bundle lightBundle = new Bundle();
            lightBundle.putString(CustomProgramViewModelBase.KEY_TAG, TAG_LIGHTS);
            lightBundle.putInt(CustomProgramViewModelBase.KEY_TYPE, CustomProgramViewModelBase.TYPE_STRING);
            lightBundle.putString(CustomProgramViewModelBase.KEY_STRING_VALUE, onOff);
            lightBundle.putInt(CustomProgramViewModelBase.KEY_ICON, iconId);
            // Unlike the setpoint entries, this key is written even when the colour is 0.
            lightBundle.putInt(KEY_HIGHLIGHT_COLOR, parameterHighlight);
            bundle.putBundle(key + index, lightBundle);
            index++;
        }

        bundle.putInt(KEY_NUM_PARAMS, index);
        return bundle;
    }

    // Return just the enabled outputs
    public Bundle getLightsParametersForStep(int step) {

        if (!programLoaded()) {
            return null;
        }

        Bundle bundle = new Bundle();

        bundle.putInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber", step);
        bundle.putBoolean(KEY_EDITABLE, isCurrentProgramEditable());


        String key = "Params_";
        bundle.putString(KEY_PARAM_PREFIX, key);

        List<Bundle> parameters = currentProgram.getParametersForStep(step);

        int index = 0;
        // Only event outputs whose configured type is non-zero are kept, decorated and numbered in
        // order. For EO1 of type 0 and EO2 of type 3, Params_0 is EO2 and the count is 1. No
        // highlight or summary entry is added.
        for (Bundle param : parameters) {
            String tag = param.getString(KEY_TAG);
            if (!tag.startsWith("EO")) {
                continue;
            }
            int number = Integer.parseInt(tag.substring(2));
            Outputs outputs = chamberConfig.getOutputs();
            int type = outputs.getType(number);
            // skip disabled outputs
            if (0 == type) {
                continue;
            }
            Bundle newParam = decorateForDisplay(param);
            bundle.putBundle(key + index, newParam);
            index++;
        }
        bundle.putInt(KEY_NUM_PARAMS, index);
        return bundle;
    }

    // Return the actual parameters for this step
    private Bundle getDisplayableParametersForStep (int step) {
        // Returns null when no program is loaded, but getStepArgs checks programLoaded first, so
        // putAll never receives null from it.
        return getParametersForStep(step);
    }

    /**
     * The bulk setters call this once for each changed output bundle and ignore the returned
     * boolean.
     */
    abstract public boolean updateParameterForStep(int step, Bundle parameter);

    /**
     * Writes the same value into every type-3 output of the step and hands each bundle to
     * updateParameterForStep one at a time. The value is not range-checked here.
     */
    public void setAllDimmableParameters(int step, double value) {
        List<Bundle> parameters = currentProgram.getParametersForStep(step);

            for (Bundle param : parameters) {
            String tag = param.getString(KEY_TAG);
            if (!tag.startsWith("EO")) {
                continue;
            }
            int number = Integer.parseInt(tag.substring(2));
            Outputs outputs = chamberConfig.getOutputs();
            int type = outputs.getType(number);
            // only dimmable outputs are changed
            if (3 != type) {
                continue;
            }
                param.putDouble(KEY_CURRENT_VALUE, value);
                updateParameterForStep(step, param);
            }
    }

    public void setAllOnOffParameters(int step, boolean onOff, int disregardType) {
        List<Bundle> parameters = currentProgram.getParametersForStep(step);

        for (Bundle param : parameters) {
            String tag = param.getString(KEY_TAG);
            if (!tag.startsWith("EO")) {
                continue;
            }
            int number = Integer.parseInt(tag.substring(2));
            Outputs outputs = chamberConfig.getOutputs();
            int type = outputs.getType(number);
            // only on/off outputs of the given type are changed
            if (((2 != type) && (1 != type)) || type != disregardType)  {
                continue;
            }
            param.putBoolean(KEY_ON_OFF, onOff);
            updateParameterForStep(step, param);
        }
    }

    abstract public boolean changeTime(int step, int position, int timeValue);


    /**
     * Check a program to verify that the step parameters make logical sense.
     *
     * @param activity calling activity to display dialog on
     * @return the verifier holding the results of the check
     */
    public ProgramVerifier checkProgramLogic(BaseActivity activity) {

        // A fresh verifier is created on each call and checks the current program. The caller
        // reads the results from the returned object.
        ProgramVerifier verifier = new ProgramVerifier();
        verifier.verifyProgram(activity, currentProgram);
        return verifier;
    }

}
