/*
 * Reads the manual-mode set points for inputs 1 to 7 from a dataset and writes them back. Each
 * input enabled in the inputs configuration gets a model built from its "CM_SP_n_Manual" set
 * point, its "CLC_SP_Low_n" and "CLC_SP_High_n" limits and its precision; input 1 uses a plain
 * SettingUnit, and inputs 2 to 7 use a ControlSetting that also carries two enable tags and two
 * method tags. A disabled input leaves its field null, its getter returns null, and getWriteBundle
 * skips it.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

/**
 * View model for the manual status Web Dataset.
 */
public class ManualStatus extends BaseStatus {
    /**
     * Each ControlSetting field is set only when its input number is enabled, so callers must
     * null-check the getters.
     */
    private ControlSetting rh;
    private ControlSetting aux;
    private ControlSetting input4;
    private ControlSetting input5;
    private ControlSetting input6;
    private ControlSetting input7;

    /**
     * Input 1 has no enable or method tags, so only its set point is written back.
     */
    private SettingUnit temp;

    public ManualStatus(DatasetViewModel dataset, ChamberConfiguration.Inputs config) {
        if (config.isEnabled(1)) {
            // The last argument is the decimal precision configured for this input number.
            temp = new SettingUnit(dataset, "CM_SP_1_Manual", "CLC_SP_Low_1",
                    "CLC_SP_High_1", config.getPrecision(1));
        }

        if (config.isEnabled(2)) {
            // Tag arguments are the set point, low limit, high limit, the "_1" and "_2" enables,
            // then methods A and B; getWriteBundle pairs "_1" with increaseEnabled and "_2" with
            // decreaseEnabled.
            rh = new ControlSetting(dataset, "CM_SP_2_Manual", "CLC_SP_Low_2",
                    "CLC_SP_High_2", "CLC_Enable_Rh_1", "CLC_Enable_Rh_2",
                    "CLC_Method_2A", "CLC_Method_2B", config.getPrecision(2));
        }

        if (config.isEnabled(3)) {
            // Input 3 uses "Aux" in its enable tags but the plain number 3 in its other tags.
            aux = new ControlSetting(dataset, "CM_SP_3_Manual", "CLC_SP_Low_3",
                    "CLC_SP_High_3", "CLC_Enable_Aux_1", "CLC_Enable_Aux_2",
                    "CLC_Method_3A", "CLC_Method_3B", config.getPrecision(3));
        }

        if (config.isEnabled(4)) {
            // Inputs 4 to 7 follow one pattern, with "In" plus the number in their enable tags.
            input4 = new ControlSetting(dataset, "CM_SP_4_Manual", "CLC_SP_Low_4",
                    "CLC_SP_High_4", "CLC_Enable_In4_1", "CLC_Enable_In4_2",
                    "CLC_Method_4A", "CLC_Method_4B", config.getPrecision(4));
        }

        if (config.isEnabled(5)) {
            input5 = new ControlSetting(dataset, "CM_SP_5_Manual", "CLC_SP_Low_5",
                    "CLC_SP_High_5", "CLC_Enable_In5_1", "CLC_Enable_In5_2",
                    "CLC_Method_5A", "CLC_Method_5B", config.getPrecision(5));
        }

        if (config.isEnabled(6)) {
            input6 = new ControlSetting(dataset, "CM_SP_6_Manual", "CLC_SP_Low_6",
                    "CLC_SP_High_6", "CLC_Enable_In6_1", "CLC_Enable_In6_2",
                    "CLC_Method_6A", "CLC_Method_6B", config.getPrecision(6));
        }

        if (config.isEnabled(7)) {
            input7 = new ControlSetting(dataset, "CM_SP_7_Manual", "CLC_SP_Low_7",
                    "CLC_SP_High_7", "CLC_Enable_In7_1", "CLC_Enable_In7_2",
                    "CLC_Method_7A", "CLC_Method_7B", config.getPrecision(7));
        }
    }

    public SettingUnit getTemperature() {
        return temp;
    }

    public ControlSetting getRelativeHumidity() {
        return rh;
    }

    public ControlSetting getAuxiliary() {
        return aux;
    }

    public ControlSetting getInput4() {
        return input4;
    }

    public ControlSetting getInput5() {
        return input5;
    }

    public ControlSetting getInput6() {
        return input6;
    }

    public ControlSetting getInput7() {
        return input7;
    }

    /**
     * Returns a Bundle containing the dataset representation of the ViewModel data.
     *
     * @return Bundle containing web dataset representation.
     */
    @Override
    public Bundle getWriteBundle() {
        // Only the set point and the two enable flags of each enabled input are written; the
        // limits and method tags are read but never sent back.
        Bundle bundle = new Bundle();

        if (temp != null) {
            addWriteParameter(bundle,  "CM_SP_1_Manual", temp.getCurrentValue());
        }

        if (rh != null) {
            // ControlSetting wraps its set point, so the value comes through getSetting() rather
            // than directly, as it does for temp.
            addWriteParameter(bundle,  "CM_SP_2_Manual", rh.getSetting().getCurrentValue());
            addWriteParameter(bundle,  "CLC_Enable_Rh_1", rh.increaseEnabled());
            addWriteParameter(bundle,  "CLC_Enable_Rh_2", rh.decreaseEnabled());
        }

        if (aux != null) {
            addWriteParameter(bundle,  "CM_SP_3_Manual", aux.getSetting().getCurrentValue());
            addWriteParameter(bundle,  "CLC_Enable_Aux_1", aux.increaseEnabled());
            addWriteParameter(bundle,  "CLC_Enable_Aux_2", aux.decreaseEnabled());
        }

        if (input4 != null) {
            addWriteParameter(bundle,  "CM_SP_4_Manual", input4.getSetting().getCurrentValue());
            addWriteParameter(bundle,  "CLC_Enable_In4_1", input4.increaseEnabled());
            addWriteParameter(bundle,  "CLC_Enable_In4_2", input4.decreaseEnabled());
        }

        if (input5 != null) {
            addWriteParameter(bundle,  "CM_SP_5_Manual", input5.getSetting().getCurrentValue());
            addWriteParameter(bundle,  "CLC_Enable_In5_1", input5.increaseEnabled());
            addWriteParameter(bundle,  "CLC_Enable_In5_2", input5.decreaseEnabled());
        }

        if (input6 != null) {
            addWriteParameter(bundle,  "CM_SP_6_Manual", input6.getSetting().getCurrentValue());
            addWriteParameter(bundle,  "CLC_Enable_In6_1", input6.increaseEnabled());
            addWriteParameter(bundle,  "CLC_Enable_In6_2", input6.decreaseEnabled());
        }

        if (input7 != null) {
            addWriteParameter(bundle,  "CM_SP_7_Manual", input7.getSetting().getCurrentValue());
            addWriteParameter(bundle,  "CLC_Enable_In7_1", input7.increaseEnabled());
            addWriteParameter(bundle,  "CLC_Enable_In7_2", input7.decreaseEnabled());
        }

        // An empty bundle results when no input is enabled.
        return bundle;
    }

}
