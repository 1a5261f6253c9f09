package com.welritor.IntellusControl.viewmodels;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.Outputs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * View model for the outputs status Web Dataset.
 */
public class LightsStatus extends BaseStatus {
    /**
     * Slot i of lights holds light number i + 1, so valid light numbers run 1 to 47.
     */
    private static final int NUM_OF_LIGHTS = 47;
    public static final int NONE = 0;
    public static final int ON_OFF = 1;
    public static final int DIMMABLE = 2;
    public static final int EVENT = 3;

    /**
     * Selectors for getWriteBundle(int): current on/off and dim values, or lifetime resets only.
     */
    private static final int WRITE_VALUES = 0;
    public static final int WRITE_LIFETIME = 1;

    public enum LightState {ON, PARTIAL, OFF}

    public class Light {
        int type;
        boolean onOff;
        double dim;
        int life;
        int multiplier;
        /**
         * Set by setReset and cleared when the lifetime bundle is built, so each reset is written
         * only once.
         */
        boolean resetLifetime;

        private Light() {
        }

        /**
         * Takes the dim level as an int, while setDimLevel stores a double.
         */
        private Light(int type, boolean onOff, int dim, int life) {
            setType(type);
            setOnOff(onOff);
            setDimLevel(dim);
            setLifetime(life);
        }

        public int getType() {
            return type;
        }

        private void setType(int type) {
            this.type = type;
        }

        public boolean isOn() {
            return onOff;
        }

        public void setOnOff(boolean onOff) {
            this.onOff = onOff;
        }

        public double getDimLevel() {
            return dim;
        }

        public void setDimLevel(double dim) {
            this.dim = dim;
        }

        public int getLifetime() {
            return life;
        }

        public boolean isReset() {
            return resetLifetime;
        }

        public void setReset() {
            this.resetLifetime = true;
        }

        public void clearReset() {
            this.resetLifetime = false;
        }

        public void setLifetime(int life) {
            this.life = life;
        }
    }

    private Light lights[] = new Light[NUM_OF_LIGHTS];

    /**
     * Types must be set first: setupValues ignores tags for lights that setupTypes left null.
     */
    public LightsStatus(DatasetViewModel dataset, Outputs outputs) {
        setupTypes(outputs);

        setupValues(dataset);
    }

    /**
     * Returns the Light ViewModel for the specified light number.
     *
     * @param lightNo The light number.
     * @return The Light ViewModel.
     */
    public Light getLight(int lightNo) {
        // Light numbers are 1-based; out-of-range numbers and unconfigured lights both return
        // null.
        int i = lightNo - 1;

        if (i < 0 || i >= lights.length)
            return null;

        return lights[i];
    }

    /**
     * Returns the list of Lights.
     *
     * @return The list of Lights.
     */
    public List<Light> getLights() {
        // The list has one slot per possible light and keeps null entries for unconfigured
        // outputs.
        ArrayList<Light> lights = new ArrayList<>();
        for (Light light : this.lights)
            lights.add(light);

        return lights;
    }

    /**
     * Indicates the number of Light outputs.
     *
     * @return The number of Light outputs.
     */
    public int getNumberOfLights() {
        int count = 0;

        for (Light light : lights) {
            if (light != null)
                count++;
        }

        return count;
    }

    /**
     * Returns the aggregate state of the Lights either ON, OFF or PARTIAL.
     *
     * @param context The app context.
     * @param config The chamber's configuration ViewModel.
     * @param dataset The outputs dataset.
     * @param firmwareVer The firmware version, may be null.
     * @return The Light state.
     */
    public LightState getLightState(Context context, ChamberConfiguration config, DatasetViewModel dataset, String firmwareVer) {
        // lightLevels and dimValues are parallel lists, so every level added must be paired with
        // exactly one dim threshold.
        ArrayList<Integer> lightLevels = new ArrayList<>();
        ArrayList<Double> dimValues = new ArrayList<>();
        Outputs outputs = config.getOutputs();
        ChamberConfiguration.Inputs inputsConfig = config.getInputs();
        InputsStatus inputsStatus = new InputsStatus(dataset, config);
        boolean auxLightsControl = false;

        doInputLightingControl(context, config, lightLevels, dimValues, inputsConfig, inputsStatus,
                config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits"), 3);
        doInputLightingControl(context, config, lightLevels, dimValues, inputsConfig, inputsStatus,
                config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units"), 4);
        doInputLightingControl(context, config, lightLevels, dimValues, inputsConfig, inputsStatus,
                config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units"), 5);
        doInputLightingControl(context, config, lightLevels, dimValues, inputsConfig, inputsStatus,
                config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units"), 6);
        doInputLightingControl(context, config, lightLevels, dimValues, inputsConfig, inputsStatus,
                config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units"), 7);
        // Event lights are counted as present but add no level, so they do not change the
        // aggregate state.
        for (int bitNo = 0; bitNo < lights.length; bitNo++) {
            Light light = lights[bitNo];
            if (light != null) {
                if (light.getType() == ON_OFF) {
                    lightLevels.add(light.isOn() ? 100 : 0);
                    dimValues.add(outputs.getDimming(bitNo + 1));
                }

                if (light.getType() == DIMMABLE) {
                    lightLevels.add((int)light.getDimLevel());
                    dimValues.add(outputs.getDimming(bitNo + 1));
                }
                auxLightsControl = true;
            }
        }

        // Runs only when no light slot is configured, since lights.length is always 47.
        if (auxLightsControl == false && lights.length > 0) {
            IntellusControlApplication.getAppContext().sendOutputRequests();
        }

        return getLightState(lightLevels, dimValues, firmwareVer);
    }

    private void doInputLightingControl(Context context, ChamberConfiguration config,
                                        ArrayList<Integer> lightLevels,
                                        ArrayList<Double> dimValues,
                                        ChamberConfiguration.Inputs inputsConfig,
                                        InputsStatus inputsStatus, String units, int inputNum) {
        // A missing units parameter means the input is not treated as lighting control.
        if (units != null) {
            // Aux output for lighting only applies to llluminance units.
            if (units.equals(context.getString(R.string.label_units_uml)) ||
                    units.equals(context.getString(R.string.label_units_µml)) ||
                    units.equals(context.getString(R.string.label_units_µML))) {

                // Input is lighting control
                 if (inputsConfig.isEnabled(inputNum) == true
                         && !inputsStatus.getInput(inputNum).getSetPoint().isEmpty()) {
                     // Expects the input to be in the dataset with a numeric set point; a
                     // read-only set point is "" and is skipped.
                     double requestedValue = Double.parseDouble(inputsStatus.getInput(inputNum).getSetPoint());
                     // Strictly between min and max counts as partial (50), exactly max as fully
                     // on (100).
                     if (requestedValue > inputsConfig.getMinimum(inputNum) && requestedValue < inputsConfig.getMaximum(inputNum)) {
                         lightLevels.add(50);
                         dimValues.add(0.0);
                     } else if (requestedValue == inputsConfig.getMaximum(inputNum)) {
                         lightLevels.add(100);
                         dimValues.add(0.0);
                     }
                     // A dim value is added only together with a level, so the two lists stay
                     // in step.
                 }
            }
        }
    }

    /**
     * Returns the aggregate state of the Lights either ON, OFF or PARTIAL. This implementation
     * retrieves the firmware version from the chamber's configuration.
     *
     * @param context The app context.
     * @param config The chamber's configuration ViewModel.
     * @param dataset The outputs dataset.
     * @return The Light state.
     */
    public LightState getLightState(Context context, ChamberConfiguration config, DatasetViewModel dataset) {
        return getLightState(context, config, dataset,
                config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.firmware") );
    }


    /**
     * Returns the aggregate state of the Lights either ON, OFF or PARTIAL.
     *
     * @param lightLevels   The light levels.
     * @param dimLevels     The light dimLevels.
     * @param firmwareVer   The firmware version, may be null.
     *
     * @return The Light state.
     */
    public static LightState getLightState(final List<Integer> lightLevels, final List<Double> dimLevels,
                                           final String firmwareVer) {
        int numOn = 0;
        int numOff = 0;
        int numPartial = 0;
        // A version such as "15.3" is truncated to 15; null counts as 0, selecting the older
        // comparison.
        int firmwareVersion = ( firmwareVer != null ? (int)Float.parseFloat(firmwareVer) : 0);

        for (int ii = 0; ii < lightLevels.size(); ii++) {
            int level = lightLevels.get(ii);
            double dim = dimLevels.get(ii);
            // At the dim threshold a light is off before firmware 16 and on or partial from 16 on:
            // level 20 with dim 20 is off under 15 but partial under 16.
            if (level == 0 || (firmwareVersion < 16 && level <= dim) ||
                (firmwareVersion >= 16 && level < dim)) {
                numOff++;
            } else if (level == 100) {
                numOn++;
            } else {
                numPartial++;
            }
        }

        // No lights or lighting inputs reports OFF rather than an empty aggregate.
        if (lightLevels.size() == 0) {
            return LightState.OFF;
        }

        if (numOn == lightLevels.size()) {
            return LightState.ON;
        } else if (numOff == lightLevels.size()) {
            return LightState.OFF;
        } else if (numPartial > 0) {
            return LightState.PARTIAL;
        } else {
            return LightState.PARTIAL;
        }
    }

    /**
     * Returns a Bundle containing the dataset representation of the ViewModel data.
     *
     * @return Bundle containing web dataset representation.
     */
    @Override
    public Bundle getWriteBundle() {
        return getWriteBundle(WRITE_VALUES);
    }

    public Bundle getWriteBundle(int whichBundle) {
        Bundle bundle = new Bundle();
        // Both the values and the lifetime bundle go to dataset 30.
        bundle.putInt("idDataset", 30);

        for (int index = 0; index < lights.length; index++) {
            String key = null;
            DatasetParameter param = null;
            Light light = lights[index];

            if (light != null) {
                if (whichBundle == WRITE_VALUES) {
                    switch (light.getType()) {
                        case ON_OFF:
                        case EVENT:
                            // Event lights are written as on/off even though setupValues only
                            // reads their "On" tag.
                            key = String.format(Locale.US, "EO_%1d_On_Off", index + 1);
                            String newLightVal = light.isOn() ? "On" : "Off";
                            param = new DatasetParameter(key, newLightVal);
                            break;
                        case DIMMABLE:
                            key = String.format("EO_%1d_Dim", index + 1);
                            // Written in exponent notation, e.g. 50.0 becomes "5.000000e+01",
                            // using the US locale, like the on/off key.
                            String strVal = String.format(Locale.US, "%1e", light.dim);
                            param = new DatasetParameter(key, strVal);
                            break;
                        case NONE:
                        default:
                            param = null;
                            break;
                    }
                } else if (whichBundle == WRITE_LIFETIME) {
                    if (light.isReset()) {
                        // Clearing here means building the lifetime bundle consumes the reset,
                        // even if the bundle is never sent.
                        light.clearReset();
                        key = String.format("EO_%1d_Life", index + 1);
                        String value = String.format("%1d", 0);
                        param = new DatasetParameter(key, value);
                        Log.i("LightStatus", "getWriteBundle: resetting Light " + index);
                    }
                }

                if (param != null) {
                    bundle.putParcelable(key, param);
                }
            }
        }

        return bundle;
    }

    private void setupValues(DatasetViewModel dataset) {
        if (dataset != null) {
            for (DatasetParameter param : dataset) {
                String tag = param.getTag();
                String value = param.getValue();
                Log.i("LightsStatus", "processOutputsDataset: Tag=" + param.getTag() + ", TagValue=" + param.getValue());

                if (tag.startsWith("EO_")) {
                    String[] tokens = tag.split("_");
                    // Expects tags like "EO_<n>_<suffix>"; a light number outside 1 to 47 throws
                    // ArrayIndexOutOfBoundsException.
                    Light light = lights[Integer.parseInt(tokens[1]) - 1];

                    if (light != null) {
                        String suffix = tokens[2];
                        int type = light.getType();

                        if (suffix.equals("On") && (type == ON_OFF || type == EVENT)) {
                            light.setOnOff(value.equals("On"));
                        } else if (suffix.equals("Dim") && (type == DIMMABLE)) {
                            // Divides by the parameter's multiplier to get the stored value; for
                            // Life the division is integer and truncates.
                            light.setDimLevel(Double.parseDouble(value) / param.getMultiplier());
                        } else if (suffix.equals("Life") && type != NONE) {
                            light.setLifetime(Integer.parseInt(value) / param.getMultiplier());
                        }
                    }
                }
            }
        }
    }

    private void setupTypes(Outputs outputs) {
        for (int bitNo = 0; bitNo < NUM_OF_LIGHTS; bitNo++) {
            int type;

            // Map the configured output type to the light type.
            switch( outputs.getType(bitNo+1) )
            {
                case 3:
                    type = DIMMABLE;
                    break;
                case 2:
                    type = ON_OFF;
                    break;
                case 1:
                    type = EVENT;
                    break;
                default:
                    type = NONE;

            }

            if (type != NONE) {
                lights[bitNo] = new Light();
                lights[bitNo].setType(type);
            }
        }
    }

    /**
     * Returns the resource ID for the drawable based on the light state.
     *
     * @param state The state see {@link com.welritor.IntellusControl.viewmodels.LightsStatus.LightState}
     * @return The resource ID.
     */
    public static int getLightStateDrawable(LightState state) {
        int resId;

        switch (state) {
            case ON:
                resId = R.drawable.status_lights_on;
                break;
            case OFF:
                resId = R.drawable.status_lights_off;
                break;
            case PARTIAL:
                resId = R.drawable.status_lights_partial;
                break;
            default:
                resId = R.drawable.status_lights_off;
                break;
        }

        return resId;
    }

    /**
     * Returns the resource ID for the Light State drawable.
     *
     * @param context The application context.
     * @param config The Chamber Configuration.
     * @param outputs The Outputs Status.
     * @return The resource ID of the drawable.
     */
    public int getLightStateDrawable(Context context, ChamberConfiguration config, DatasetViewModel outputs) {
        return getLightStateDrawable(getLightState(context, config, outputs));
    }

    /**
     * Set the setting minimum and maximum, based on the other.
     *
     * @param low   The SettingUnit for the low value.
     * @param high  The SettingUnit for the high value.
     */
    protected void setAlarmBounds(SettingUnit low, SettingUnit high) {
        if( ( low == null ) || ( high == null ) ) {
            return;
        }
        // Each bound comes from the other's current value: low can't go above high's current value
        // and high can't go below low's.
        low.setMaximum( high.getCurrentValue() );

        high.setMinimum( low.getCurrentValue() );
    }
}
