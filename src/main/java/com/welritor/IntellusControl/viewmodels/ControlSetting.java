/*
 * Wraps one SettingUnit together with increase/decrease enable flags and their show flags, all
 * read from a DatasetViewModel at construction. Each flag is read only when its tag is present,
 * and otherwise stays false.
 */
package com.welritor.IntellusControl.viewmodels;

public class ControlSetting {
    private SettingUnit setting;
    private boolean increase = false;
    private boolean decrease = false;
    private boolean showIncrease = false;
    private boolean showDecrease = false;

    /**
     * The enable flags are parsed by BaseStatus.parseYesNo. A show flag is true for any value
     * except the exact string "Off", so a lower-case "off" still counts as shown.
     */
    protected ControlSetting(DatasetViewModel data, String settingParam, String minLimitParam, String maxLimitParam, String increaseParam,
                             String decreaseParam, String showIncreaseParam, String showDecreaseParam, int precision) {

        // The min and max limit tags are passed through to SettingUnit along with the setting tag
        // and the precision.
        setting = new SettingUnit(data, settingParam, minLimitParam, maxLimitParam, precision);

        if (data.hasTag(increaseParam)) {
            increase = BaseStatus.parseYesNo(data.getParameter(increaseParam).getValue());
        }

        if (data.hasTag(decreaseParam)) {
            decrease = BaseStatus.parseYesNo(data.getParameter(decreaseParam).getValue());
        }

        if (data.hasTag(showIncreaseParam)) {
            showIncrease = !"Off".equals(data.getParameter(showIncreaseParam).getValue());
        }

        if (data.hasTag(showDecreaseParam)) {
            showDecrease = !"Off".equals(data.getParameter(showDecreaseParam).getValue());
        }
    }

    public SettingUnit getSetting() {
        return setting;
    }

    public boolean increaseEnabled() {
        return increase;
    }

    /**
     * Only the enable flags have setters. The show flags keep the values read from the dataset.
     */
    public void setIncreaseEnabled(boolean enable) {
        increase = enable;
    }

    public boolean decreaseEnabled() {
        return decrease;
    }

    public void setDecreaseEnabled(boolean enable) {
        decrease = enable;
    }

    public boolean showIncrease() {
        return showIncrease;
    }

    public boolean showDecrease() {
        return showDecrease;
    }
}
