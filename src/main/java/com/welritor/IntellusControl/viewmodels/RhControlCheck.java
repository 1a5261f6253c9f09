/*
 * Decides whether a new humidity setpoint may be accepted while the temperature/humidity sensor is
 * active on dataset 72. checkRhControlPassed looks at each control method that is switched on
 * (humidify 2A, dehumidify 2B) with an Rh enable that uses a temperature source. For each such
 * method it turns that method's logic and side strings into an ActiveState and range-checks the
 * value against that method's high and low enable setpoints. valueInSate does the check, and
 * getHighPoint/getLowPoint fall back to the CLC_SP_High_1/CLC_SP_Low_1 setpoints when a method's
 * own tag is not valid.
 */
package com.welritor.IntellusControl.viewmodels;

public class RhControlCheck {

    /**
     * Returns true unless a check fails. changedInput lets an Rh enable that is being switched to
     * "Yes" in the same edit count as already enabled.
     */
    public static boolean checkRhControlPassed(ChangedInput changedInput, DatasetViewModel model, double newValue)
    {
        // The checks only apply when this is dataset 72 and sensor 2 is not "Off". Otherwise
        // result stays true.
        boolean usingTempHum = model.getDatasetId() == 72 &&
                !model.getParameter("AI_Sensor_2").getValue().equals("Off");
        boolean result = true;

        if(usingTempHum &&
          !model.getParameter("CLC_Method_2A").getValue().equals("Off"))
        {
            // Since && binds tighter than ||, this reads: stored enable is "Yes", or (the changed
            // tag is this enable and its new value is "Yes"), and in both cases the enable source
            // must be a temperature source.
            if((model.getParameter("CLC_Enable_Rh_1").getValue().equals("Yes") ||
                changedInput.changedTag.equals("CLC_Enable_Rh_1") && changedInput.newValue.equals("Yes")) &&
                usingTempSource(model.getParameter("ENS_Hum_Enable_Source").getValue()))
            {
                // The humidify block assigns result directly, so it can set it to true or false.
                // The dehumidify block below can only lower it to false, so a failure in either
                // block wins.
                result = valueInSate(getActiveState(model.getParameter("ENS_Hum_Enable_Logic").getValue(),
                        model.getParameter("ENS_Hum_Enable_Side").getValue()),
                        newValue,
                        model,
                        "ENS_Hum_Enable_High_SP",
                        "ENS_Hum_Enable_Low_SP");
            }
        }

        if(usingTempHum &&
           !model.getParameter("CLC_Method_2B").getValue().equals("Off"))
        {
            // Same enable test as above, with the range check folded into the condition. Any
            // out-of-region value forces false.
            if((model.getParameter("CLC_Enable_Rh_2").getValue().equals("Yes") ||
               changedInput.changedTag.equals("CLC_Enable_Rh_2") && changedInput.newValue.equals("Yes")) &&
               usingTempSource(model.getParameter("ENS_Dehum_Enable_Source").getValue()) &&
               !valueInSate(getActiveState(model.getParameter("ENS_Dehum_Enable_Logic").getValue(),
                        model.getParameter("ENS_Dehum_Enable_Side").getValue()),
                        newValue,
                        model,
                        "ENS_Dehum_Enable_High_SP",
                        "ENS_Dehum_Enable_Low_SP"))
            {
                result = false;
            }
        }


        return result;
    }

    /**
     * Returns false when newValue lies outside the region named by state. Example:
     * OutsideLowAndHighPoints with low 20 and high 30 rejects 25 and accepts 31. Edges differ by
     * case: Above/Below cases reject a value equal to the point, Between accepts both ends, and
     * Outside rejects both ends.
     */
    private static boolean valueInSate(ActiveState state, Double newValue, DatasetViewModel model,
                                       String highValue, String lowValue)
    {
        boolean result = true;


        Double highPoint = getHighPoint(model, highValue);
        Double lowPoint = getLowPoint(model, lowValue);



        switch(state)
        {
            case AboveHigh:
                if(newValue <= highPoint)
                {
                    result = false;
                }
                break;
            case AboveLow:
                if(newValue <= lowPoint)
                {
                    result = false;
                }
                break;
            case BelowHigh:
                if(newValue >= highPoint)
                {
                    result = false;
                }
                break;
            case BelowLow:
                if(newValue >= lowPoint)
                {
                    result = false;
                }
                break;
            case BetweenLowAndHighPoints:
                if(newValue < lowPoint || newValue > highPoint)
                {
                    result = false;
                }
                break;
            case OutsideLowAndHighPoints:
                if(newValue >= lowPoint && newValue <= highPoint)
                {
                    result = false;
                }
                break;
            // An unrecognised logic/side combination is not checked, so the value passes.
            case NA:
                break;
        }

        return result;
    }

    /**
     * Uses the named tag if the model reports it valid, otherwise the shared CLC_SP_High_1
     * setpoint. Unit suffixes are stripped, and non-numeric text becomes 0.
     */
    private static Double getHighPoint(DatasetViewModel model, String tag)
    {
        if(model.hasValidTag(tag))
        {
            return SettingUnit.parseDoubleWithoutUnits(model.getParameter(tag).getValue());
        }
        return SettingUnit.parseDoubleWithoutUnits(model.getParameter("CLC_SP_High_1").getValue());
    }

    private static Double getLowPoint(DatasetViewModel model, String tag)
    {
        if(model.hasValidTag(tag))
        {
            return SettingUnit.parseDoubleWithoutUnits(model.getParameter(tag).getValue());
        }
        return SettingUnit.parseDoubleWithoutUnits(model.getParameter("CLC_SP_Low_1").getValue());
    }

    private static boolean usingTempSource(String source)
    {
        return source.equals("Temperature Input") || source.equals("Temperature Setpoint");
    }

    /**
     * Maps side plus logic to a region. Side Both gives Outside (logic High) or Between (logic
     * Low). Matching side and logic give AboveHigh or AboveLow. Crossed pairs give BelowHigh or
     * BelowLow. Any NA input yields NA.
     */
    private static ActiveState getActiveState(String logic, String side)
    {
        ActiveState result = ActiveState.NA;
        LogicValue logicValue = stateHelper(logic);
        LogicValue sideValue = stateHelper(side);

        if(sideValue == LogicValue.Both && logicValue == LogicValue.High)
        {
            result = ActiveState.OutsideLowAndHighPoints;
        }
        else if(sideValue == LogicValue.Both && logicValue == LogicValue.Low)
        {
            result = ActiveState.BetweenLowAndHighPoints;
        }
        else if (sideValue == LogicValue.High && logicValue == LogicValue.High)
        {
            result = ActiveState.AboveHigh;
        }
        else if(sideValue == LogicValue.Low && logicValue == LogicValue.Low)
        {
            result = ActiveState.AboveLow;
        }

        else if(sideValue == LogicValue.High && logicValue == LogicValue.Low)
        {
            result = ActiveState.BelowHigh;
        }
        else if(sideValue == LogicValue.Low && logicValue == LogicValue.High)
        {
            result = ActiveState.BelowLow;
        }

        return result;
    }

    /**
     * Substring matching checks "Both" first, then "High", then "Low". A string containing both
     * "High" and "Low" is therefore read as High, and a string with none of them is NA.
     */
    private static LogicValue stateHelper(String value)
    {
        LogicValue result = LogicValue.NA;


        if(value.contains("Both"))
        {
            result = LogicValue.Both;
        }
        else if(value.contains("High"))
        {
            result = LogicValue.High;
        }
        else if(value.contains("Low"))
        {
            result = LogicValue.Low;
        }

        return result;
    }

    private enum LogicValue
    {
        Both,
        Low,
        High,
        NA
    }
    private enum ActiveState
    {
        OutsideLowAndHighPoints,
        BetweenLowAndHighPoints,
        AboveHigh,
        AboveLow,
        BelowHigh,
        BelowLow,
        NA
    }
}
