/*
 * Holds one setting of a program step: it is disabled, a bounded number (a SettingUnit with
 * current value, minimum, maximum and precision), or an on/off flag, and it is keyed by a tag. The
 * constructor sets the type, and the type decides which value field is used. The setValue
 * overloads refuse values of the other kind, and makeBundle writes only the fields for the type
 * under the KEY_ constants that update reads back. deepCopy builds an independent copy with its
 * own SettingUnit, and getWriteValue turns the current value into the string sent out as a
 * DatasetParameter.
 */
package com.welritor.IntellusControl.viewmodels.programcustom;

import android.os.Bundle;

import java.math.BigDecimal;

import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.SettingUnit;

public class StepParameter {

    public static final int DISABLED = 0;
    public static final int NUMERIC = 1;
    public static final int ON_OFF = 2;
    /**
     * No constructor here sets STRING, and update treats it like DISABLED by returning false.
     */
    public static final int STRING = 3;

    private int type;
    private SettingUnit numericValue;
    private boolean onOffValue;
    private String tag;
    /**
     * Starts true and is copied by deepCopy, but makeBundle does not write it, update does not
     * read it, and equals ignores it.
     */
    private boolean enabled = true;
    protected Step parentStep;
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.";
    public static final String KEY_TAG = KEY_PREFIX + "tag";
    public static final String KEY_TYPE = KEY_PREFIX + "type";
    public static final String KEY_CURRENT_VALUE = KEY_PREFIX + "currentValue";
    public static final String KEY_MAX_VALUE = KEY_PREFIX + "maxValue";
    public static final String KEY_MIN_VALUE = KEY_PREFIX + "minValue";
    public static final String KEY_PRECISION = KEY_PREFIX + "precision";
    public static final String KEY_ON_OFF = KEY_PREFIX + "onOff";
    public static final String IS_LIGHT = KEY_PREFIX + "isLight";

    /**
     * Leaves tag null and type at its default of 0 (DISABLED); deepCopy uses it and then fills
     * every field directly.
     */
    protected StepParameter(){}


    protected StepParameter(String tag){
        this.tag = tag;
        type = DISABLED;
    }

    protected StepParameter(String tag, double currentValue, double min, double max, int precision){
        this.tag = tag;
        type = NUMERIC;
        numericValue = new SettingUnit(currentValue, min, max, precision);
    }

    protected StepParameter(String tag, boolean onOff){
        this.tag = tag;
        type = ON_OFF;
        onOffValue = onOff;
    }

    protected String getTag(){
        return tag;
    }

    protected int getType(){
        return type;
    }

    protected SettingUnit getNumericValue(){
        return numericValue;
    }

    protected boolean getOnOff(){
        return onOffValue;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    /**
     * Bounds are inclusive and a rejected value leaves the stored one unchanged: with min 0 and
     * max 40, 40 is accepted but 40.1 returns false.
     */
    protected boolean setValue(double val){
        if(type != NUMERIC)
            return false;
        if(val < numericValue.getMinimum()){
            return false;
        } else if (val > numericValue.getMaximum()){
            return false;
        } else {
            numericValue.setCurrentValue(val);
        }
        return true;
    }

    protected boolean setValue(boolean onOff){
        if(type != ON_OFF)
            return false;
        onOffValue = onOff;
        return true;
    }

    protected Bundle makeBundle(){
        Bundle stepParamBundle = new Bundle();
        stepParamBundle.putString(KEY_TAG, tag);
        stepParamBundle.putInt(KEY_TYPE, type);
        switch(type){
            case NUMERIC:
                stepParamBundle.putDouble(KEY_CURRENT_VALUE, numericValue.getCurrentValue());
                stepParamBundle.putDouble(KEY_MAX_VALUE, numericValue.getMaximum());
                stepParamBundle.putDouble(KEY_MIN_VALUE, numericValue.getMinimum());
                stepParamBundle.putInt(KEY_PRECISION, numericValue.getPrecision());
                break;
            case ON_OFF:
                stepParamBundle.putBoolean(KEY_ON_OFF, onOffValue);
                break;
        }
        return stepParamBundle;
    }

    /**
     * The SettingUnit is rebuilt rather than shared, so setValue on the copy cannot change this
     * object; parentStep is not copied and stays null.
     */
    protected StepParameter deepCopy(){
        StepParameter stepParameter = new StepParameter();
        stepParameter.tag = this.tag;
        stepParameter.type = this.type;
        stepParameter.enabled = this.enabled;
        if(numericValue != null) {
            stepParameter.numericValue = new SettingUnit(numericValue.getCurrentValue(), numericValue.getMinimum(), numericValue.getMaximum(), numericValue.getPrecision());
        }
        else
            stepParameter.numericValue = null;
        stepParameter.onOffValue = onOffValue;
        return stepParameter;
    }

    /**
     * The type read from the bundle only chooses which fields to read, and this.type is never
     * changed; if KEY_TYPE is missing, getInt returns -1 and the object's own type is used
     * instead.
     */
    public boolean update(Bundle bundle){
        int type = -1;
        type = bundle.getInt(KEY_TYPE, -1);
        if(type == -1)
            type = this.type;
        switch(type){
            case NUMERIC:
                // Bundle.getDouble and getInt return 0 for missing keys, so a partial bundle
                // yields zeros rather than an error.
                numericValue = new SettingUnit(bundle.getDouble(KEY_CURRENT_VALUE), bundle.getDouble(KEY_MIN_VALUE), bundle.getDouble(KEY_MAX_VALUE), bundle.getInt(KEY_PRECISION));
                // "EO" values are rounded to the nearest 0.5
                if(tag.startsWith("EO")) {
                    double value = numericValue.getCurrentValue();
                    // Math.round rounds halves up: 3.26 becomes 6.52, which rounds to 7 and gives
                    // 3.5; 3.2 becomes 6.4, which rounds to 6 and gives 3.0.
                    value = Math.round(value * 2) / 2.0;
                    numericValue.setCurrentValue(value);
                }
                break;
            case ON_OFF:
                onOffValue = bundle.getBoolean(KEY_ON_OFF);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * This overloads equals and does not override Object.equals, so collections never call it; tag
     * and enabled are not compared.
     */
    public boolean equals(StepParameter that){
        if(that.type != this.type){
            return false;
        } else if(that.type == NUMERIC){
            return this.numericValue.equals(that.numericValue);
        } else if(that.type == ON_OFF){
            return this.onOffValue == that.onOffValue;
        } else {
            return true;
        }
    }

    /**
     * "SP" tags are checked before the type and scaled by 1000, so 21.5 is sent as "21500"; other
     * numeric values are scaled by 100, so 12.34 becomes "1234". intValue drops any remaining
     * fraction, so 12.345 also becomes "1234". On/off parameters send "100" or "0", and disabled
     * ones send "0".
     */
    public DatasetParameter getWriteValue(){
        String sp;
        if(tag.startsWith("SP")){
            // BigDecimal.valueOf goes through the double's decimal string, so 0.1 moves to exactly
            // 100 with no binary rounding error.
            sp = String.valueOf(BigDecimal.valueOf(numericValue.getCurrentValue()).movePointRight(3).intValue());
        } else {
            if(type == NUMERIC){
                sp = String.valueOf(BigDecimal.valueOf(numericValue.getCurrentValue()).movePointRight(2).intValue());
            } else {
                if(type == ON_OFF && onOffValue)
                    sp = "100";
                else
                    sp = "0";
            }
        }
        return new DatasetParameter(tag, sp);
    }
}
