/*
 * Holds the day and night setpoints for up to seven channels, together with the day start and stop
 * times, for a day/night schedule. Subclasses fill these fields. setDayStatus and setNightStatus
 * route an incoming SP1–SP7 value to the matching day or night unit, record each real change in a
 * caller's list, and return nothing. passedRateOfChangeCheck uses the same fields to test whether
 * the day-to-night swing over the shorter span between the two times stays within fixed per-unit
 * limits.
 */
package com.welritor.IntellusControl.viewmodels;

import android.util.SparseArray;

import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.List;

public abstract class BaseDliDiurnalStatus extends BaseStatus {

    int channelNumber;
    boolean dayEventsPowered;
    SettingUnit dayTemperature;
    SettingUnit nightTemperature;
    SettingUnit dayHumidity;
    SettingUnit nightHumiditity;
    SettingUnit dayAuxiliary;
    SettingUnit nightAuxiliary;
    SettingUnit dayInput4;
    SettingUnit nightInput4;
    SettingUnit dayInput5;
    SettingUnit nightInput5;
    SettingUnit dayInput6;
    SettingUnit nightInput6;
    SettingUnit dayInput7;
    SettingUnit nightInput7;


    /**
     * Used by the rate check to take the shorter way around a 1440-unit clock, with a 720 half-day
     * threshold.
     */
    int minutesInDay = 24 * 60;
    int minutesInHalfDay = minutesInDay / 2;
    TimeUnit dayStartTime;
    TimeUnit dayStopTime;
    SparseArray<String> sensorInfo;
    /**
     * These limits are compared against (setpoint difference / duration). The temperature limit
     * can be raised to 1.8 by passedRateOfChangeCheck.
     */
    private double tempMaxRateOfChange = 1.0;
    private double rhMaxRateOfChange = 2.0;
    String dliChannel;

    /**
     * Both arguments are unused here; only the sensor map is created. Every setpoint, time and
     * channel field stays null or zero until a subclass assigns it.
     */
    public BaseDliDiurnalStatus(DatasetViewModel datasetViewModel, ChamberConfiguration chamberConfiguration) {
        sensorInfo = new SparseArray<String>();
    }

    public SettingUnit getDayTemperature() {return dayTemperature;}
    public SettingUnit getDayHumidity() {return dayHumidity;}
    public SettingUnit getNightTemperature() {return nightTemperature;}
    public SettingUnit getNightHumidity() {return nightHumiditity;}
    public SettingUnit getDayAuxiliary() {return dayAuxiliary;}
    public SettingUnit getNightAuxiliary() {return nightAuxiliary;}
    public SettingUnit getDayInput4() {return dayInput4;}
    public SettingUnit getNightInput4() {return nightInput4;}
    public SettingUnit getDayInput5() {return dayInput5;}
    public SettingUnit getNightInput5() {return nightInput5;}
    public SettingUnit getDayInput6() {return dayInput6;}
    public SettingUnit getNightInput6() {return nightInput6;}
    public SettingUnit getDayInput7() {return dayInput7;}
    public SettingUnit getNightInput7() {return nightInput7;}

    public TimeUnit getDayStartTime() {return dayStartTime;}
    public TimeUnit getDayStopTime() {return dayStopTime;}
    public boolean getDayEventsPowered() {return dayEventsPowered;}

    public void setDayEventsPowered(boolean dayEventsPowered) {

        this.dayEventsPowered = dayEventsPowered;
    }

    /**
     * Ties each unit's allowed range to the other's current value, e.g. low 20 and high 30 give
     * low max 30 and high min 20. Low can then never be set above high, nor high below low.
     */
    protected void setAlarmBounds(SettingUnit lowSettingUnit, SettingUnit highSettingUnit) {
        // either unit may be null, so test before using them.
        if ((lowSettingUnit == null) || (highSettingUnit == null)) {
            return;
        }
        lowSettingUnit.setMaximum(highSettingUnit.getCurrentValue());
        highSettingUnit.setMinimum(lowSettingUnit.getCurrentValue());
    }

    public String getDLIChannel() { return dliChannel; }

    public int getDLIChannelNumber() { return channelNumber; }

    /**
     * Returns "Not Found" for any index with no entry in sensorInfo.
     */
    public String getSensorName(int index) {
        return sensorInfo.get(index,"Not Found");
    }

    /**
     * SP1..SP7 map in order to temperature, humidity, auxiliary and inputs 4–7; any other tag is
     * ignored. The matched unit must be non-null, because addInput dereferences it.
     */
    public void setDayStatus(Double rawValue, String currentTag, List<ChangedInput> changedInputs) {
        if (currentTag.equals("SP1")) addInput("SP1", rawValue, dayTemperature, changedInputs);
        else if (currentTag.equals("SP2")) addInput("SP2", rawValue, dayHumidity, changedInputs);
        else if (currentTag.equals("SP3")) addInput("SP3", rawValue, dayAuxiliary, changedInputs);
        else if (currentTag.equals("SP4")) addInput("SP4", rawValue, dayInput4, changedInputs);
        else if (currentTag.equals("SP5")) addInput("SP5", rawValue, dayInput5, changedInputs);
        else if (currentTag.equals("SP6")) addInput("SP6", rawValue, dayInput6, changedInputs);
        else if (currentTag.equals("SP7")) addInput("SP7", rawValue, dayInput7, changedInputs);
    }

    public void setNightStatus(Double rawValue, String currentTag, List<ChangedInput> changedInputs) {
        if (currentTag.equals("SP1")) addInput("SP1", rawValue, nightTemperature, changedInputs);
        else if (currentTag.equals("SP2")) addInput("SP2", rawValue, nightHumiditity, changedInputs);
        else if (currentTag.equals("SP3")) addInput("SP3", rawValue, nightAuxiliary, changedInputs);
        else if (currentTag.equals("SP4")) addInput("SP4", rawValue, nightInput4, changedInputs);
        else if (currentTag.equals("SP5")) addInput("SP5", rawValue, nightInput5, changedInputs);
        else if (currentTag.equals("SP6")) addInput("SP6", rawValue, nightInput6, changedInputs);
        else if (currentTag.equals("SP7")) addInput("SP7", rawValue, nightInput7, changedInputs);
    }

    /**
     * Updates the unit only when the value differs. It then appends a ChangedInput named by the
     * tag, carrying the new value as text, so the caller's list ends up holding just the tags that
     * changed.
     */
    private void addInput(String sp, Double rawValue, SettingUnit var, List<ChangedInput> changedInputs) {
        if (var.getCurrentValue() != rawValue) {
            var.setCurrentValue(rawValue);
            ChangedInput cI = new ChangedInput(sp);
            cI.newValue = rawValue.toString();
            changedInputs.add(cI);
        }
    }

    public boolean passedRateOfChangeCheck(boolean tempDiurnal) {
        // The field is overwritten, so the 1.8 limit stays in effect for any later call on this
        // object.
        if (tempDiurnal == false) {
            tempMaxRateOfChange = 1.8;
        }

        // Example: a difference of 960 exceeds 720 and becomes 1440 - 960 = 480, so a schedule is
        // measured along whichever side of the clock is shorter.
        int duration = Math.abs(dayStartTime.compareTo(dayStopTime));
        if (duration > minutesInHalfDay) {
            duration = minutesInDay - duration;  // use the shorter span around the clock
        }

        boolean passed = true;
        if ((dayTemperature != null) && (nightTemperature != null)) {
            // Example: day 25 and night 20 over 480 give 5 / 480 ≈ 0.0104, under the 1.0 limit. A
            // pair with a null side is skipped and cannot fail the check.
            double rate = Math.abs(dayTemperature.getCurrentValue() - nightTemperature.getCurrentValue()) / duration;
            if (rate > tempMaxRateOfChange) {
                passed = false;
            }
        }
        if ((dayHumidity != null) && (nightHumiditity != null)) {
            double rate = Math.abs(dayHumidity.getCurrentValue() - nightHumiditity.getCurrentValue()) / duration;
            if (rate > rhMaxRateOfChange) {
                passed = false;
            }
        }
        return(passed);
    }


}
