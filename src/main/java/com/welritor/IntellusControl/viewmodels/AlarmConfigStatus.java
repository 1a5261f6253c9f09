/*
 * Holds the alarm configuration read from a dataset view model and turns edited values back into
 * write bundles. The constructor looks up each ALM_ tag and the light-life tag, parsing enable and
 * source strings into small int codes, yes/no strings into booleans, and numeric settings into
 * SettingUnit objects sized by the chamber's per-input precision. Getters and the is...Enabled
 * queries expose that state, decoding the enable codes through isHighEnabled and isLowEnabled.
 * getWriteBundle(int) reads the same fields by group number and packs their current values under
 * the tag names they were read from.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

/**
 * Every field is filled once in the constructor. A tag missing from the dataset leaves its field
 * at the Java default, so any SettingUnit getter here may return null and callers must check.
 */
public class AlarmConfigStatus extends BaseStatus {

    /**
     * Group number for getWriteBundle(int) that selects the light-life setting. Being negative, it
     * cannot collide with the alarm groups 1 to 7 used there.
     */
    public static final int LIGHT_LIFETIME = -1;
    /**
     * Codes stored in safetyAlarmSource. SAFETY_TEMPERATURE is 0, the int default, so it is also
     * the stored value when the source tag is absent or the dataset is null.
     */
    private static final int SAFETY_TEMPERATURE = 0;
    private static final int SAFETY_AUXILIARY = 1;
    private static final int SAFETY_EXTERNAL = 2;

    /**
     * Codes stored in the ...AlarmEnable fields. ENABLE_BOTH passes both the high and the low test
     * in isHighEnabled and isLowEnabled.
     */
    private static final int ENABLE_OFF = 0;
    private static final int ENABLE_LOW = 1;
    private static final int ENABLE_HIGH = 2;
    private static final int ENABLE_BOTH = 3;

    /**
     * Enable codes that gate the temperature, Rh and auxiliary soft alarms. tempDeviationAlarm is
     * a plain flag and is not decoded through those tests.
     */
    private int tempAlarmEnable;
    private boolean tempDeviationAlarm;
    private int rhAlarmEnable;
    private int auxAlarmEnable;
    /**
     * Holds one of the SAFETY_ codes, since parseAlarmSource returns only those three. For that
     * reason exactly one of the three is...SafetyAlarmEnabled queries is true at any time.
     */
    private int safetyAlarmSource;

    /**
     * Enable codes for inputs 4 to 7, decoded by the matching isInputN...Enabled queries.
     */
    private int input4AlarmEnable;
    private int input5AlarmEnable;
    private int input6AlarmEnable;
    private int input7AlarmEnable;

    /**
     * Each setting stays null when its tag is missing, and getWriteBundle(int) skips null ones.
     */
    private SettingUnit tempSafetyAlarm1High;
    private SettingUnit tempSafetyAlarm1Low;
    private SettingUnit tempSafetyAlarm2High;
    private SettingUnit tempSafetyAlarm2Low;
    private SettingUnit tempSoftAlarmHigh;
    private SettingUnit tempSoftAlarmLow;
    private SettingUnit tempDeviationAlarmHigh;
    private SettingUnit tempDeviationAlarmLow;
    private boolean tempDeviationLatching;
    private boolean tempDeviationBuzzer;
    private SettingUnit rhSoftAlarmHigh;
    private SettingUnit rhSoftAlarmLow;
    private SettingUnit auxSafetyAlarmHigh;
    private SettingUnit auxSafetyAlarmLow;
    private SettingUnit auxSoftAlarmHigh;
    private SettingUnit auxSoftAlarmLow;
    /**
     * Read from EO_Light_Life_Alarm and written only for group LIGHT_LIFETIME.
     */
    private SettingUnit lightLifetime;

    /**
     * Filled only by setupRMInput, with bounds that depend on whether the input is RTD.
     */
    private SettingUnit input4SoftAlarmHigh;
    private SettingUnit input4SoftAlarmLow;
    private SettingUnit input5SoftAlarmHigh;
    private SettingUnit input5SoftAlarmLow;
    private SettingUnit input6SoftAlarmHigh;
    private SettingUnit input6SoftAlarmLow;
    private SettingUnit input7SoftAlarmHigh;
    private SettingUnit input7SoftAlarmLow;

    /**
     * With a null dataset nothing is read and every field keeps its default. Otherwise each tag is
     * tested with hasTag before getParameter, so a dataset lacking some alarms still yields an
     * object, with those fields left at their defaults.
     */
    public AlarmConfigStatus(DatasetViewModel datasetViewModel, ChamberConfiguration chamberConfiguration) {
        if(datasetViewModel != null) {
            // chamberConfiguration is dereferenced here, so it must be non-null whenever
            // datasetViewModel is non-null.
            ChamberConfiguration.Inputs inputs = chamberConfiguration.getInputs();
            if(datasetViewModel.hasTag("ALM_Temp_Alarm_Enable"))
                this.tempAlarmEnable = parseAlarmEnable(datasetViewModel.getParameter("ALM_Temp_Alarm_Enable").getValue());
            if(datasetViewModel.hasTag("ALM_Deviation_Alarm_Activate"))
                this.tempDeviationAlarm = parseYesNo(datasetViewModel.getParameter("ALM_Deviation_Alarm_Activate").getValue());
            if(datasetViewModel.hasTag("ALM_Rh_Alarm_Enable"))
                this.rhAlarmEnable = parseAlarmEnable(datasetViewModel.getParameter("ALM_Rh_Alarm_Enable").getValue());
            if(datasetViewModel.hasTag("ALM_Aux_Alarm_Enable"))
                this.auxAlarmEnable = parseAlarmEnable(datasetViewModel.getParameter("ALM_Aux_Alarm_Enable").getValue());
            if(datasetViewModel.hasTag("ALM_Safety_Alarm_Source"))
                this.safetyAlarmSource = parseAlarmSource(datasetViewModel.getParameter("ALM_Safety_Alarm_Source").getValue());
            if(datasetViewModel.hasTag("ALM_Input4_Alarm_Enable"))
                this.input4AlarmEnable = parseAlarmEnable(datasetViewModel.getParameter("ALM_Input4_Alarm_Enable").getValue());
            if(datasetViewModel.hasTag("ALM_Input5_Alarm_Enable"))
                this.input5AlarmEnable = parseAlarmEnable(datasetViewModel.getParameter("ALM_Input5_Alarm_Enable").getValue());
            if(datasetViewModel.hasTag("ALM_Input6_Alarm_Enable"))
                this.input6AlarmEnable = parseAlarmEnable(datasetViewModel.getParameter("ALM_Input6_Alarm_Enable").getValue());
            if(datasetViewModel.hasTag("ALM_Input7_Alarm_Enable"))
                this.input7AlarmEnable = parseAlarmEnable(datasetViewModel.getParameter("ALM_Input7_Alarm_Enable").getValue());
            // Temperature settings take the precision of input 1. The Rh settings below use input
            // 2, and the auxiliary settings use input 3.
            if(datasetViewModel.hasTag("ALM_Temp_Safety_Alarm_High"))
                this.tempSafetyAlarm1High = new SettingUnit(datasetViewModel.getParameter("ALM_Temp_Safety_Alarm_High"), inputs.getPrecision(1));
            if(datasetViewModel.hasTag("ALM_Temp_Safety_Alarm_Low"))
                this.tempSafetyAlarm1Low = new SettingUnit(datasetViewModel.getParameter("ALM_Temp_Safety_Alarm_Low"), inputs.getPrecision(1));
            // The second limit must also pass tagValid. A tag that exists but fails that check
            // leaves the field null, so it is never written.
            if(datasetViewModel.hasTag("ALM_Temp_Limit2_Alarm_High") && datasetViewModel.tagValid("ALM_Temp_Limit2_Alarm_High"))
                this.tempSafetyAlarm2High = new SettingUnit(datasetViewModel.getParameter("ALM_Temp_Limit2_Alarm_High"), inputs.getPrecision(1));
            if(datasetViewModel.hasTag("ALM_Temp_Limit2_Alarm_Low") && datasetViewModel.tagValid("ALM_Temp_Limit2_Alarm_Low"))
                this.tempSafetyAlarm2Low = new SettingUnit(datasetViewModel.getParameter("ALM_Temp_Limit2_Alarm_Low"), inputs.getPrecision(1));
            if(datasetViewModel.hasTag("ALM_Temp_Soft_Alarm_High"))
                this.tempSoftAlarmHigh = new SettingUnit(datasetViewModel.getParameter("ALM_Temp_Soft_Alarm_High"), inputs.getPrecision(1));
            if(datasetViewModel.hasTag("ALM_Temp_Soft_Alarm_Low"))
                this.tempSoftAlarmLow = new SettingUnit(datasetViewModel.getParameter("ALM_Temp_Soft_Alarm_Low"), inputs.getPrecision(1));
            if(datasetViewModel.hasTag("ALM_Deviation_Alarm_High"))
                this.tempDeviationAlarmHigh = new SettingUnit(datasetViewModel.getParameter("ALM_Deviation_Alarm_High"), inputs.getPrecision(1));
            if(datasetViewModel.hasTag("ALM_Deviation_Alarm_Low"))
                this.tempDeviationAlarmLow = new SettingUnit(datasetViewModel.getParameter("ALM_Deviation_Alarm_Low"), inputs.getPrecision(1));
            // The latching and buzzer flags stay false when their tags are absent.
            // getWriteBundle(1) still writes them, as false.
            if(datasetViewModel.hasTag("ALM_Deviation_Latching"))
                this.tempDeviationLatching = parseYesNo(datasetViewModel.getParameter("ALM_Deviation_Latching").getValue());
            if(datasetViewModel.hasTag("ALM_Deviation_Buzzer_Activate"))
                this.tempDeviationBuzzer = parseYesNo(datasetViewModel.getParameter("ALM_Deviation_Buzzer_Activate").getValue());
            if(datasetViewModel.hasTag("ALM_Rh_Soft_Alarm_High"))
                this.rhSoftAlarmHigh = new SettingUnit(datasetViewModel.getParameter("ALM_Rh_Soft_Alarm_High"), inputs.getPrecision(2));
            if(datasetViewModel.hasTag("ALM_Rh_Soft_Alarm_Low"))
                this.rhSoftAlarmLow = new SettingUnit(datasetViewModel.getParameter("ALM_Rh_Soft_Alarm_Low"), inputs.getPrecision(2));
            if(datasetViewModel.hasTag("ALM_Aux_Safety_Alarm_High"))
                this.auxSafetyAlarmHigh = new SettingUnit(datasetViewModel.getParameter("ALM_Aux_Safety_Alarm_High"), inputs.getPrecision(3));
            if(datasetViewModel.hasTag("ALM_Aux_Safety_Alarm_Low"))
                this.auxSafetyAlarmLow = new SettingUnit(datasetViewModel.getParameter("ALM_Aux_Safety_Alarm_Low"), inputs.getPrecision(3));
            if(datasetViewModel.hasTag("ALM_Aux_Soft_Alarm_High"))
                this.auxSoftAlarmHigh = new SettingUnit(datasetViewModel.getParameter("ALM_Aux_Soft_Alarm_High"), inputs.getPrecision(3));
            if(datasetViewModel.hasTag("ALM_Aux_Soft_Alarm_Low"))
                this.auxSoftAlarmLow = new SettingUnit(datasetViewModel.getParameter("ALM_Aux_Soft_Alarm_Low"), inputs.getPrecision(3));
            // Inputs 4 to 7 are built from parsed numbers with explicit bounds rather than from
            // the DatasetParameter itself, so they go through setupRMInput.
            setupRMInput(datasetViewModel, inputs, 4);
            setupRMInput(datasetViewModel, inputs, 5);
            setupRMInput(datasetViewModel, inputs, 6);
            setupRMInput(datasetViewModel, inputs, 7);
            if(datasetViewModel.hasTag("EO_Light_Life_Alarm"))
            {
                DatasetParameter lightParam = datasetViewModel.getParameter("EO_Light_Life_Alarm");
                // Unlike the other settings, this SettingUnit is built with 0 as its second
                // argument and the parameter's own multiplier in place of an input precision.
                this.lightLifetime = new SettingUnit(lightParam, 0, lightParam.getMultiplier());
            }
        }
    }

    /**
     * Maps an input number to its pair of soft-alarm tags, builds both SettingUnits and stores
     * them in the fields for that input. For a number outside 4 to 7 the second switch matches no
     * case, so no field changes. Example: an RTD input 5 whose high tag parses to 30.0 gets a
     * SettingUnit of 30.0 bounded to -46 and 149 at input 5's precision.
     */
    public void setupRMInput(DatasetViewModel datasetViewModel, ChamberConfiguration.Inputs inputs, int inputNumber)
    {
        String tagHigh = "";
        String tagLow = "";
        switch (inputNumber)
        {
            case 4:
                tagHigh = "ALM_Input4_Soft_Alarm_High";
                tagLow = "ALM_Input4_Soft_Alarm_Low";
                break;
            case 5:
                tagHigh = "ALM_Input5_Soft_Alarm_High";
                tagLow = "ALM_Input5_Soft_Alarm_Low";
                break;
            case 6:
                tagHigh = "ALM_Input6_Soft_Alarm_High";
                tagLow = "ALM_Input6_Soft_Alarm_Low";
                break;
            case 7:
                tagHigh = "ALM_Input7_Soft_Alarm_High";
                tagLow = "ALM_Input7_Soft_Alarm_Low";
                break;
        }
        // RTD inputs get bounds of -46 to 149, and any other input gets -999 to 10000.
        boolean isRTD = inputs.isRTD(inputNumber);
        double upper = isRTD ? 149.0 : 10000.0;
        double lower = isRTD ? -46.0 : -999.0;
        int precision = inputs.getPrecision(inputNumber);
        SettingUnit high = null;
        // The two sides are independent. A missing tag leaves that side null while the other side
        // may still be set, and the null then replaces any earlier value in the field.
        if (datasetViewModel.hasTag(tagHigh))
            high = new SettingUnit(parseDoubleWithoutUnits(datasetViewModel.getParameter(tagHigh).getValue()), lower, upper, precision);
        SettingUnit low = null;
        if (datasetViewModel.hasTag(tagLow))
            low = new SettingUnit(parseDoubleWithoutUnits(datasetViewModel.getParameter(tagLow).getValue()), lower, upper, precision);
        // Writes the pair into the fields for the same input number the first switch used to pick
        // the tags.
        switch (inputNumber)
        {
            case 4:
                input4SoftAlarmHigh = high;
                input4SoftAlarmLow = low;
                break;
            case 5:
                input5SoftAlarmHigh = high;
                input5SoftAlarmLow = low;
                break;
            case 6:
                input6SoftAlarmHigh = high;
                input6SoftAlarmLow = low;
                break;
            case 7:
                input7SoftAlarmHigh = high;
                input7SoftAlarmLow = low;
                break;
        }
    }

    /**
     * Matches by case-sensitive prefix. A value starting Temperature gives SAFETY_TEMPERATURE, one
     * starting Auxiliary gives SAFETY_AUXILIARY, and every other string falls through to
     * SAFETY_EXTERNAL. value must be non-null, since startsWith is called on it.
     */
    private int parseAlarmSource(String value)
    {
        if (value.startsWith("Temperature"))
            return SAFETY_TEMPERATURE;
        if (value.startsWith("Auxiliary"))
            return SAFETY_AUXILIARY;
        return SAFETY_EXTERNAL;
    }

    /**
     * Matches by case-sensitive prefix, so Lower maps to ENABLE_LOW while low maps to ENABLE_OFF.
     * The four prefixes are disjoint, so the order of the tests does not change the result. Any
     * unmatched string, such as No from a yes/no parameter, gives ENABLE_OFF.
     */
    private int parseAlarmEnable(String value) {
        if(value.startsWith("Low"))
            return ENABLE_LOW;
        if(value.startsWith("High"))
            return ENABLE_HIGH;
        if(value.startsWith("Both"))
            return ENABLE_BOTH;
        if(value.startsWith("Yes"))
            return ENABLE_BOTH;     //YesNo param instead of AlarmEnable param
        return ENABLE_OFF;
    }

    /**
     * Collects the values of one group: 1 is temperature, 2 is Rh, 3 is auxiliary, 4 to 7 is the
     * matching input, and LIGHT_LIFETIME is the light-life setting. The branches test distinct
     * values, so at most one runs, and any other number returns an empty bundle. Each value comes
     * from getCurrentValue() at call time and is written under the same tag it was read from.
     */
    public Bundle getWriteBundle(int tag) {
        Bundle bundle = new Bundle();
        if(tag == 1) {
            if (tempSafetyAlarm1High != null)
                addWriteParameter(bundle, "ALM_Temp_Safety_Alarm_High", tempSafetyAlarm1High.getCurrentValue());
            if (tempSafetyAlarm1Low != null)
                addWriteParameter(bundle, "ALM_Temp_Safety_Alarm_Low", tempSafetyAlarm1Low.getCurrentValue());
            if (tempSafetyAlarm2High != null)
                addWriteParameter(bundle, "ALM_Temp_Limit2_Alarm_High", tempSafetyAlarm2High.getCurrentValue());
            if (tempSafetyAlarm2Low != null)
                addWriteParameter(bundle, "ALM_Temp_Limit2_Alarm_Low", tempSafetyAlarm2Low.getCurrentValue());
            if (tempSoftAlarmHigh != null)
                addWriteParameter(bundle, "ALM_Temp_Soft_Alarm_High", tempSoftAlarmHigh.getCurrentValue());
            if (tempSoftAlarmLow != null)
                addWriteParameter(bundle, "ALM_Temp_Soft_Alarm_Low", tempSoftAlarmLow.getCurrentValue());
            // The deviation flags are booleans and are added without a null check. Group 1
            // therefore always carries all three flags, each false if never read or set.
            addWriteParameter(bundle, "ALM_Deviation_Alarm_Activate", tempDeviationAlarm);
            if (tempDeviationAlarmHigh != null)
                addWriteParameter(bundle, "ALM_Deviation_Alarm_High", tempDeviationAlarmHigh.getCurrentValue());
            if (tempDeviationAlarmLow != null)
                addWriteParameter(bundle, "ALM_Deviation_Alarm_Low", tempDeviationAlarmLow.getCurrentValue());
            addWriteParameter(bundle, "ALM_Deviation_Latching", tempDeviationLatching);
            addWriteParameter(bundle, "ALM_Deviation_Buzzer_Activate", tempDeviationBuzzer);
        }
        if(tag == 2) {
            if (rhSoftAlarmHigh != null)
                addWriteParameter(bundle, "ALM_Rh_Soft_Alarm_High", rhSoftAlarmHigh.getCurrentValue());
            if (rhSoftAlarmLow != null)
                addWriteParameter(bundle, "ALM_Rh_Soft_Alarm_Low", rhSoftAlarmLow.getCurrentValue());
        }
        if(tag == 3) {
            if (auxSafetyAlarmHigh != null)
                addWriteParameter(bundle, "ALM_Aux_Safety_Alarm_High", auxSafetyAlarmHigh.getCurrentValue());
            if (auxSafetyAlarmLow != null)
                addWriteParameter(bundle, "ALM_Aux_Safety_Alarm_Low", auxSafetyAlarmLow.getCurrentValue());
            if (auxSoftAlarmHigh != null)
                addWriteParameter(bundle, "ALM_Aux_Soft_Alarm_High", auxSoftAlarmHigh.getCurrentValue());
            if (auxSoftAlarmLow != null)
                addWriteParameter(bundle, "ALM_Aux_Soft_Alarm_Low", auxSoftAlarmLow.getCurrentValue());
        }
        if(tag == 4) {
            if (input4SoftAlarmHigh != null)
                addWriteParameter(bundle, "ALM_Input4_Soft_Alarm_High", input4SoftAlarmHigh.getCurrentValue());
            if (input4SoftAlarmLow != null)
                addWriteParameter(bundle, "ALM_Input4_Soft_Alarm_Low", input4SoftAlarmLow.getCurrentValue());
        }
        if(tag == 5) {
            if (input5SoftAlarmHigh != null)
                addWriteParameter(bundle, "ALM_Input5_Soft_Alarm_High", input5SoftAlarmHigh.getCurrentValue());
            if (input5SoftAlarmLow != null)
                addWriteParameter(bundle, "ALM_Input5_Soft_Alarm_Low", input5SoftAlarmLow.getCurrentValue());
        }
        if(tag == 6) {
            if (input6SoftAlarmHigh != null)
                addWriteParameter(bundle, "ALM_Input6_Soft_Alarm_High", input6SoftAlarmHigh.getCurrentValue());
            if (input6SoftAlarmLow != null)
                addWriteParameter(bundle, "ALM_Input6_Soft_Alarm_Low", input6SoftAlarmLow.getCurrentValue());
        }
        if(tag == 7) {
            if (input7SoftAlarmHigh != null)
                addWriteParameter(bundle, "ALM_Input7_Soft_Alarm_High", input7SoftAlarmHigh.getCurrentValue());
            if (input7SoftAlarmLow != null)
                addWriteParameter(bundle, "ALM_Input7_Soft_Alarm_Low", input7SoftAlarmLow.getCurrentValue());
        }
        if(tag == LIGHT_LIFETIME) {
            if(lightLifetime != null)
                addWriteParameter(bundle, "EO_Light_Life_Alarm", lightLifetime.getCurrentValue());
        }
        return bundle;
    }

    /**
     * True if the deviation flag is set, the safety source is temperature, or the temperature
     * enable covers high or low. Because SAFETY_TEMPERATURE is the default source, this is also
     * true when the source tag was absent.
     */
    public boolean isAnyTempAlarmEnabled() {
        return isTempDeviationAlarmEnabled() ||
                isTemperatureSafetyAlarmEnabled() ||
                isTempSoftAlarmHighEnabled() ||
                isTempSoftAlarmLowEnabled();
    }

    /**
     * True when the Rh enable code is anything but ENABLE_OFF.
     */
    public boolean isAnyRhAlarmEnabled() {
        return isRhAlarmHighEnabled() ||
                isRhAlarmLowEnabled();
    }

    /**
     * True when the safety source is auxiliary or the auxiliary enable code is anything but
     * ENABLE_OFF.
     */
    public boolean isAnyAuxAlarmEnabled() {
        return isAuxiliarySafetyAlarmEnabled() ||
            isAuxAlarmHighEnabled() ||
            isAuxAlarmLowEnabled();
    }
    /**
     * Covers soft limits only: the temperature, Rh, auxiliary and input 4 to 7 enable codes. The
     * safety source and the deviation flag are not counted here.
     */
    public boolean isAnySoftAlarmEnabled() {
        return isAuxAlarmHighEnabled() ||
            isAuxAlarmLowEnabled() ||
            isTempSoftAlarmHighEnabled() ||
            isTempSoftAlarmLowEnabled() ||
            isRhAlarmHighEnabled() ||
            isRhAlarmLowEnabled() ||
            isInput4AlarmHighEnabled() ||
            isInput4AlarmLowEnabled() ||
            isInput5AlarmHighEnabled() ||
            isInput5AlarmLowEnabled() ||
            isInput6AlarmHighEnabled() ||
            isInput6AlarmLowEnabled() ||
            isInput7AlarmHighEnabled() ||
            isInput7AlarmLowEnabled();
    }
    /**
     * No enable code is consulted. Choosing temperature as the safety source is what makes this
     * true.
     */
    public boolean isTemperatureSafetyAlarmEnabled() {
        return safetyAlarmSource == SAFETY_TEMPERATURE;
    }

    public boolean isAuxiliarySafetyAlarmEnabled() {
        return safetyAlarmSource == SAFETY_AUXILIARY;
    }

    public boolean isExternalSafetyAlarmEnabled() {
        return safetyAlarmSource == SAFETY_EXTERNAL;
    }

    public SettingUnit getTempSafetyAlarm1High() {
        return tempSafetyAlarm1High;
    }

    public SettingUnit getTempSafetyAlarm1Low() {
        return tempSafetyAlarm1Low;
    }
    public SettingUnit getTempSafetyAlarm2High() {
        return tempSafetyAlarm2High;
    }
    public SettingUnit getTempSafetyAlarm2Low() {
        return tempSafetyAlarm2Low;
    }

    public SettingUnit getTempSoftAlarmHigh() {
        return tempSoftAlarmHigh;
    }

    public SettingUnit getTempSoftAlarmLow() {
        return tempSoftAlarmLow;
    }

    /**
     * Example: a temperature enable string of Both gives ENABLE_BOTH, so this and
     * isTempSoftAlarmLowEnabled are both true. High makes this true and the low query false.
     */
    public boolean isTempSoftAlarmHighEnabled() {
        return isHighEnabled(tempAlarmEnable);
    }

    public boolean isTempSoftAlarmLowEnabled() {
        return isLowEnabled(tempAlarmEnable);
    }

    public SettingUnit getTempDeviationAlarmHigh() {
        return tempDeviationAlarmHigh;
    }

    public SettingUnit getTempDeviationAlarmLow() {
        return tempDeviationAlarmLow;
    }

    public boolean getTempDeviationLatching() {
        return tempDeviationLatching;
    }

    /**
     * The setters change only this object. The new value is carried out only when
     * getWriteBundle(1) is built afterwards.
     */
    public void setTempDeviationLatching(boolean latching) {
        this.tempDeviationLatching = latching;
    }

    public boolean getTempDeviationBuzzer() {
        return tempDeviationBuzzer;
    }

    public void setTempDeviationBuzzer(boolean buzzer) {
        this.tempDeviationBuzzer = buzzer;
    }

    public boolean isTempDeviationAlarmEnabled() {
        return tempDeviationAlarm;
    }

    /**
     * Sets the flag that getWriteBundle(1) writes as ALM_Deviation_Alarm_Activate. It leaves
     * tempAlarmEnable unchanged.
     */
    public void setTempDeviationAlarmEnabled(boolean enabled) {
        tempDeviationAlarm = enabled;
    }

    public SettingUnit getRhSoftAlarmHigh() {
        return rhSoftAlarmHigh;
    }

    public SettingUnit getRhSoftAlarmLow() {
        return rhSoftAlarmLow;
    }

    /**
     * Decoded from rhAlarmEnable, so Both or Yes read at load time makes both Rh queries true.
     */
    public boolean isRhAlarmHighEnabled() {
        return isHighEnabled(rhAlarmEnable);
    }

    public boolean isRhAlarmLowEnabled() {
        return isLowEnabled(rhAlarmEnable);
    }

    public SettingUnit getAuxSafetyAlarmHigh() {
        return auxSafetyAlarmHigh;
    }

    public SettingUnit getAuxSafetyAlarmLow() {
        return auxSafetyAlarmLow;
    }


    public SettingUnit getAuxSoftAlarmHigh() {
        return auxSoftAlarmHigh;
    }

    public SettingUnit getAuxSoftAlarmLow() {
        return auxSoftAlarmLow;
    }

    public boolean isAuxAlarmHighEnabled() {
        return isHighEnabled(auxAlarmEnable);
    }

    public boolean isAuxAlarmLowEnabled() {
        return isLowEnabled(auxAlarmEnable);
    }

    public SettingUnit getLightLifetime() {
        return lightLifetime;
    }


    /**
     * Same as isAnyAuxAlarmEnabled without the safety-source test.
     */
    public boolean isAuxSoftAlarmEnabled() {
        return isAuxAlarmHighEnabled() ||
            isAuxAlarmLowEnabled();
    }

    public boolean isInput4AlarmHighEnabled() {
        return isHighEnabled(input4AlarmEnable);
    }
    public boolean isInput4AlarmLowEnabled() {
        return isLowEnabled(input4AlarmEnable);
    }
    /**
     * True when input 4's enable code is anything but ENABLE_OFF. Inputs 5 to 7 below follow the
     * same shape.
     */
    public boolean isAnyInput4AlarmEnabled() {
        return isInput4AlarmHighEnabled() || isInput4AlarmLowEnabled();
    }

    public boolean isInput5AlarmHighEnabled() {
        return isHighEnabled(input5AlarmEnable);
    }
    public boolean isInput5AlarmLowEnabled() {
        return isLowEnabled(input5AlarmEnable);
    }
    public boolean isAnyInput5AlarmEnabled() {
        return isInput5AlarmHighEnabled() || isInput5AlarmLowEnabled();
    }

    public boolean isInput6AlarmHighEnabled() {
        return isHighEnabled(input6AlarmEnable);
    }
    public boolean isInput6AlarmLowEnabled() {
        return isLowEnabled(input6AlarmEnable);
    }
    public boolean isAnyInput6AlarmEnabled() {
        return isInput6AlarmHighEnabled() || isInput6AlarmLowEnabled();
    }

    public boolean isInput7AlarmHighEnabled() {
        return isHighEnabled(input7AlarmEnable);
    }
    public boolean isInput7AlarmLowEnabled() {
        return isLowEnabled(input7AlarmEnable);
    }
    public boolean isAnyInput7AlarmEnabled() {
        return isInput7AlarmHighEnabled() || isInput7AlarmLowEnabled();
    }

    /**
     * Null when the tag was absent or when setupRMInput never ran for this input.
     */
    public SettingUnit getInput4SoftAlarmHigh() {
        return input4SoftAlarmHigh;
    }
    public SettingUnit getInput4SoftAlarmLow() {
        return input4SoftAlarmLow;
    }
    public SettingUnit getInput5SoftAlarmHigh() {
        return input5SoftAlarmHigh;
    }
    public SettingUnit getInput5SoftAlarmLow() {
        return input5SoftAlarmLow;
    }
    public SettingUnit getInput6SoftAlarmHigh() {
        return input6SoftAlarmHigh;
    }
    public SettingUnit getInput6SoftAlarmLow() {
        return input6SoftAlarmLow;
    }
    public SettingUnit getInput7SoftAlarmHigh() {
        return input7SoftAlarmHigh;
    }
    public SettingUnit getInput7SoftAlarmLow() {
        return input7SoftAlarmLow;
    }

    /**
     * Shared decoders for every enable code. High and Both pass the high test, Low and Both pass
     * the low test, and Off passes neither.
     */
    private boolean isHighEnabled(int value) {
        return value == ENABLE_HIGH || value == ENABLE_BOTH;
    }

    private boolean isLowEnabled(int value) {
        return value == ENABLE_LOW || value == ENABLE_BOTH;
    }

    /**
     * The no-argument form returns null and adds nothing. Parameters come only from
     * getWriteBundle(int) with a group number.
     */
    @Override
    public Bundle getWriteBundle() {
        return null;
    }
}
