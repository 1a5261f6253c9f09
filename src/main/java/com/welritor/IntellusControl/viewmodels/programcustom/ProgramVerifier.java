/*
 * Checks a custom program, or a set of manually changed setpoints, against alarm limits, ramp
 * rules and humidity-control requirements. verifyProgram records the program's own step check,
 * collects each setpoint's largest and smallest value over all steps, tests those extremes against
 * alarm limits read from cached dataset 23 (naming failures from dataset 12), and runs SP1's
 * extremes through RhControlCheck with dataset 72. getVerificationPassed and getWarningDialog only
 * report the flags that verifyProgram leaves behind, so call them after it. checkManualSetpoints
 * is static and sets no fields; it shares the alarm helpers and returns a fragment instead.
 */
package com.welritor.IntellusControl.viewmodels.programcustom;

import android.os.Bundle;

import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.dialogs.InputWarningFragment;
import com.welritor.IntellusControl.dialogs.ProgramWarningDialog;
import com.welritor.IntellusControl.viewmodels.ChangedInput;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.RhControlCheck;
import com.welritor.IntellusControl.viewmodels.SettingUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramVerifier
{
    /**
     * Starts true, so getVerificationPassed reports a pass if verifyProgram has not run yet.
     */
    private boolean programPassed = true;
    /**
     * This class only ever sets this flag and failedAlarmCheck to true, so a second verifyProgram
     * call on the same instance keeps earlier failures.
     */
    public boolean failedRampCheck = false;
    public boolean failedAlarmCheck = false;
    public boolean passedRhControl = true;
    /**
     * Stays null until checkAlarmsForProgram runs; getWarningDialog puts it into the dialog
     * arguments as it is.
     */
    public ArrayList<String> failedAlarms;

    /**
     * The bounds map is built once and shared by the alarm and humidity checks, so both judge the
     * same per-setpoint extremes.
     */
    protected void verifyProgram(BaseActivity activity, Program program)
    {
        if(!program.verifyProgramSteps())
        {
            failedRampCheck = true;
        }
        HashMap<String, ProgramMaxMin> hashMap = getBounds(program);
        checkAlarmsForProgram(activity, program, hashMap);

        // Unlike the two failure flags, this one is reassigned on every call and so reflects only
        // the latest run.
        passedRhControl = checkRhControlPassed(hashMap, activity.getApp().getCachedDataset(72));


        //If any check failed then the program fails
        programPassed = (!(failedRampCheck || failedAlarmCheck || !passedRhControl));

    }

    public boolean getVerificationPassed()
    {
        return programPassed;
    }


    /**
     * Only the SP1 entry is tested, once at its maximum and once at its minimum. Each extreme goes
     * in the slot where checkManualSetpoints passes lowestRhTemperature. If SP1 is disabled in
     * every step, the map has no SP1 entry and the result is true.
     */
    private boolean checkRhControlPassed(Map<String,ProgramMaxMin> bounds, DatasetViewModel chamberSetup)
    {
        boolean passed = true;
        for (String key : bounds.keySet())
        {
            if(bounds.get(key).parameterTag.equals("SP1"))
            {
                ChangedInput changedSP = new ChangedInput(bounds.get(key).parameterTag);
                changedSP.newValue = bounds.get(key).max.toString();
                // Both extremes are checked with no early exit; either one failing makes the
                // result false.
                if(!RhControlCheck.checkRhControlPassed(changedSP, chamberSetup, bounds.get(key).max))
                    passed = false;
                changedSP.newValue = bounds.get(key).min.toString();
                if(!RhControlCheck.checkRhControlPassed(changedSP,chamberSetup, bounds.get(key).min))
                    passed = false;
            }
        }

        return passed;
    }

    /**
     * For each setpoint, the maximum is tested first, and the minimum only if the maximum passed.
     * So a tag's input name is added at most once, even when its maximum exceeds the high limit
     * and its minimum is below the low limit.
     */
    private void checkAlarmsForProgram(BaseActivity activity, Program program,
                                       Map<String, ProgramMaxMin> maxMinMap)
    {
        ArrayList<String> failedAlarmNames = new ArrayList<>();

        DatasetViewModel AIControlCfg = activity.getApp().getCachedDataset(12);
        DatasetViewModel alarmsCfg = activity.getApp().getCachedDataset(23);

        for (String key : maxMinMap.keySet())
        {

            if(alarmCompareFailed(maxMinMap.get(key).parameterTag,maxMinMap.get(key).max.toString(), alarmsCfg))
            {
                failedAlarmNames.add(findInputName(AIControlCfg, maxMinMap.get(key).parameterTag));
            }
            else if(alarmCompareFailed(maxMinMap.get(key).parameterTag,maxMinMap.get(key).min.toString(), alarmsCfg))
            {
                failedAlarmNames.add(findInputName(AIControlCfg, maxMinMap.get(key).parameterTag));
            }
        }

        // Replaced on every call, so the list names only the latest failures.
        failedAlarms = failedAlarmNames;
        if(failedAlarmNames.size() > 0)
        {
            failedAlarmCheck = true;
        }

    }

    /**
     * Each changed input is tested on its own new value rather than on program extremes. Tags
     * other than SP1 to SP7 never fail the alarm comparison, because alarmCompareFailed returns
     * false for them.
     */
    public static InputWarningFragment checkManualSetpoints(BaseActivity activity, List<ChangedInput> changedInputs,
                                                     boolean passedRampTest, double lowestRhTemperature)
    {
        List<String> failedAlarmNames = new ArrayList<>();
        DatasetViewModel AIControlCfg = activity.getApp().getCachedDataset(12);
        DatasetViewModel alarmsCfg = activity.getApp().getCachedDataset(23);
        DatasetViewModel chamberSetupData = activity.getApp().getCachedDataset(72);



        boolean passedManualRHControl = true;

        for (int i = 0; i < changedInputs.size(); i++)
        {
            ChangedInput changedInput = changedInputs.get(i);
            if(alarmCompareFailed(changedInput.changedTag, changedInput.newValue, alarmsCfg))
            {
                failedAlarmNames.add(findInputName(AIControlCfg, changedInput.changedTag));
            }
            // For a temperature setpoint change, the caller's lowestRhTemperature is passed along
            // with the new value.
            if(changedInputs.get(i).changedTag.equals("SP1"))
            {
                if(!RhControlCheck.checkRhControlPassed(changedInput, chamberSetupData, lowestRhTemperature))
                {
                    passedManualRHControl = false;
                }
            }
            // Switching humidity control on with "Yes" also runs the humidity check; any other
            // value skips it.
            if (changedInputs.get(i).changedTag.equals("CLC_Enable_Rh_1")
                    || changedInputs.get(i).changedTag.equals("CLC_Enable_Rh_2"))
            {
                if(changedInputs.get(i).newValue.equals("Yes"))
                {
                    if(!RhControlCheck.checkRhControlPassed(changedInput, chamberSetupData, lowestRhTemperature))
                    {
                        passedManualRHControl = false;
                    }
                }
            }
        }

        // All results are gathered before the fragment is built, so it reports every failed alarm
        // name from the whole list.
        InputWarningFragment newFragment = new InputWarningFragment();
        newFragment.setAlarmsAffected(failedAlarmNames);
        newFragment.setPassedRampTest(passedRampTest);
        newFragment.setPassedManualRhControl(passedManualRHControl, true);

        return newFragment;

    }

    /**
     * Parsed from the alarm-sides text. NA means neither the high nor the low comparison can
     * trigger the alarm.
     */
    private enum LogicValue{Both,Low,High,NA}

    /**
     * Steps are numbered from 1, so the loop runs from 1 up to and including numberOfSteps. Only
     * SP1 to SP7 are examined, and only in steps where they are enabled. Example: SP1 enabled at
     * 20, 35 and 25 in three steps gives SP1 max 35 and min 20.
     */
    private HashMap<String, ProgramMaxMin> getBounds(Program program)
    {
        HashMap<String, ProgramMaxMin> bounds = new HashMap<>();
        for(int i = 1; i < program.numberOfSteps() + 1; i++)
        {
            Step step = program.getStep(i);
            if(step.getParameter("SP1").isEnabled())
                bounds = checkBound("SP1",bounds,step);
            if(step.getParameter("SP2").isEnabled())
                bounds = checkBound("SP2",bounds,step);
            if(step.getParameter("SP3").isEnabled())
                bounds = checkBound("SP3",bounds,step);
            if(step.getParameter("SP4").isEnabled())
                bounds = checkBound("SP4",bounds,step);
            if(step.getParameter("SP5").isEnabled())
                bounds = checkBound("SP5",bounds,step);
            if(step.getParameter("SP6").isEnabled())
                bounds = checkBound("SP6",bounds,step);
            if(step.getParameter("SP7").isEnabled())
                bounds = checkBound("SP7",bounds,step);
        }

        return bounds;
    }

    /**
     * SP1 is compared against the safety and limit-2 high and low values whatever their enable
     * setting, and then against the soft alarm through alarmFailed. Example: with a safety high of
     * 85, a value of 90 fails at the first test. SP2 to SP7 are checked only against their soft
     * alarms.
     */
    private static Boolean alarmCompareFailed(String inputTag,String newValue,DatasetViewModel alarmsDataset)
    {
        if(inputTag.equals("SP1"))
        {
            if(SettingUnit.parseDoubleWithoutUnits(newValue) > SettingUnit.parseDoubleWithoutUnits(alarmsDataset.getParameter("ALM_Temp_Safety_Alarm_High").getValue()))
                return true;

            if(SettingUnit.parseDoubleWithoutUnits(newValue) < SettingUnit.parseDoubleWithoutUnits(alarmsDataset.getParameter("ALM_Temp_Safety_Alarm_Low").getValue()))
                return true;

            if(SettingUnit.parseDoubleWithoutUnits(newValue) > SettingUnit.parseDoubleWithoutUnits(alarmsDataset.getParameter("ALM_Temp_Limit2_Alarm_High").getValue()))
                return true;

            if(SettingUnit.parseDoubleWithoutUnits(newValue) < SettingUnit.parseDoubleWithoutUnits(alarmsDataset.getParameter("ALM_Temp_Limit2_Alarm_Low").getValue()))
                return true;

            return alarmFailed("ALM_Temp_Soft_Alarm_High",
                    "ALM_Temp_Soft_Alarm_Low",
                    "ALM_Temp_Alarm_Enable",
                    inputTag,alarmsDataset, SettingUnit.parseDoubleWithoutUnits(newValue),
                    alarmsDataset.getParameter("ALM_Temp_Alarm_Sides").getValue());
        }

        else if(inputTag.equals("SP2"))
        {
            // When both control methods for this input are "Off", no alarm comparison is made and
            // the value passes. The same pattern repeats for SP3 to SP7.
            if(alarmsDataset.getParameter("CLC_Method_2A").getValue().equals("Off")
                    && alarmsDataset.getParameter("CLC_Method_2B").getValue().equals("Off"))
            {
                return false;
            }

            return alarmFailed("ALM_Rh_Soft_Alarm_High",
                    "ALM_Rh_Soft_Alarm_Low",
                    "ALM_Rh_Alarm_Enable",
                    inputTag,alarmsDataset, SettingUnit.parseDoubleWithoutUnits(newValue),
                    alarmsDataset.getParameter("ALM_Rh_Alarm_Sides").getValue());
        }

        else if(inputTag.equals("SP3"))
        {
            if(alarmsDataset.getParameter("CLC_Method_3A").getValue().equals("Off")
                    && alarmsDataset.getParameter("CLC_Method_3B").getValue().equals("Off"))
            {
                return false;
            }

            return alarmFailed("ALM_Aux_Soft_Alarm_High",
                    "ALM_Aux_Soft_Alarm_Low",
                    "ALM_Aux_Alarm_Enable",
                    inputTag,alarmsDataset, SettingUnit.parseDoubleWithoutUnits(newValue),
                    alarmsDataset.getParameter("ALM_Aux_Alarm_Sides").getValue());
        }

        else if(inputTag.equals("SP4"))
        {
            if(alarmsDataset.getParameter("CLC_Method_4A").getValue().equals("Off")
                    && alarmsDataset.getParameter("CLC_Method_4B").getValue().equals("Off"))
            {
                return false;
            }

            return alarmFailed("ALM_Input4_Soft_Alarm_High",
                    "ALM_Input4_Soft_Alarm_Low",
                    "ALM_Input4_Alarm_Enable",
                    inputTag,alarmsDataset, SettingUnit.parseDoubleWithoutUnits(newValue),
                    alarmsDataset.getParameter("ALM_Input4_Alarm_Sides").getValue());
        }

        else if(inputTag.equals("SP5"))
        {
            if(alarmsDataset.getParameter("CLC_Method_5A").getValue().equals("Off")
                    && alarmsDataset.getParameter("CLC_Method_5B").getValue().equals("Off"))
            {
                return false;
            }

            return alarmFailed("ALM_Input5_Soft_Alarm_High",
                    "ALM_Input5_Soft_Alarm_Low",
                    "ALM_Input5_Alarm_Enable",
                    inputTag,alarmsDataset, SettingUnit.parseDoubleWithoutUnits(newValue),
                    alarmsDataset.getParameter("ALM_Input5_Alarm_Sides").getValue());
        }

        else if(inputTag.equals("SP6"))
        {
            if(alarmsDataset.getParameter("CLC_Method_6A").getValue().equals("Off")
                    && alarmsDataset.getParameter("CLC_Method_6B").getValue().equals("Off"))
            {
                return false;
            }

            return alarmFailed("ALM_Input6_Soft_Alarm_High",
                    "ALM_Input6_Soft_Alarm_Low",
                    "ALM_Input6_Alarm_Enable",
                    inputTag,alarmsDataset, SettingUnit.parseDoubleWithoutUnits(newValue),
                    alarmsDataset.getParameter("ALM_Input6_Alarm_Sides").getValue());
        }

        else if(inputTag.equals("SP7"))
        {
            if(alarmsDataset.getParameter("CLC_Method_7A").getValue().equals("Off")
                    && alarmsDataset.getParameter("CLC_Method_7B").getValue().equals("Off"))
            {
                return false;
            }

            return alarmFailed("ALM_Input7_Soft_Alarm_High",
                    "ALM_Input7_Soft_Alarm_Low",
                    "ALM_Input7_Alarm_Enable",
                    inputTag,alarmsDataset, SettingUnit.parseDoubleWithoutUnits(newValue),
                    alarmsDataset.getParameter("ALM_Input7_Alarm_Sides").getValue());
        }

        // Reached only for tags outside SP1 to SP7.
        return false;
    }
    /**
     * Maps either the program tag (SPn) or the manual tag (CM_SP_n_Manual) to AI_Name_n and
     * returns that parameter's value. This gives the warning list the configured input name rather
     * than the tag.
     */
    private static String findInputName(DatasetViewModel AIControlCfg,String inputTag)
    {
        String inputtag = "";
        if(inputTag.equals("CM_SP_1_Manual") || inputTag.equals("SP1"))
            inputtag = "AI_Name_1";
        else if(inputTag.equals("CM_SP_2_Manual") || inputTag.equals("SP2"))
            inputtag = "AI_Name_2";
        else if(inputTag.equals("CM_SP_3_Manual") || inputTag.equals("SP3"))
            inputtag = "AI_Name_3";
        else if(inputTag.equals("CM_SP_4_Manual") || inputTag.equals("SP4"))
            inputtag = "AI_Name_4";
        else if(inputTag.equals("CM_SP_5_Manual") || inputTag.equals("SP5"))
            inputtag = "AI_Name_5";
        else if(inputTag.equals("CM_SP_6_Manual") || inputTag.equals("SP6"))
            inputtag = "AI_Name_6";
        else if(inputTag.equals("CM_SP_7_Manual") || inputTag.equals("SP7"))
            inputtag = "AI_Name_7";

        String inputName = AIControlCfg.getParameter(inputtag).getValue();
        return inputName;
    }

    /**
     * Returns false whenever the enable value is "Off". The sides text is matched by substring,
     * and "Both" is tried before "Low" and "High". Example: sides "High", high limit 75 and SP 80
     * fail; SP 10 against a low limit of 15 passes, because only the high side counts. Both
     * comparisons are strict, so a value equal to a limit passes.
     */
    private static boolean alarmFailed(String highAlarmTag, String lowAlarmTag, String alarmEnabledTag,
                                       String inputTag, DatasetViewModel dataset, Double SP,
                                       String alarmSide)
    {
        if(!dataset.getParameter(alarmEnabledTag).getValue().equals("Off"))
        {
            LogicValue logic = LogicValue.NA;
            if(alarmSide.contains("Both"))
                logic = LogicValue.Both;
            else if(alarmSide.contains("Low"))
                logic = LogicValue.Low;
            else if(alarmSide.contains("High"))
                logic = LogicValue.High;

            // The high test does not return when the side does not match, so the low test still
            // runs.
            if(SP > SettingUnit.parseDoubleWithoutUnits(dataset.getParameter(highAlarmTag).getValue()))
            {
                if(logic == LogicValue.Both || logic == LogicValue.High)
                    return true;
            }
            if( SP < SettingUnit.parseDoubleWithoutUnits(dataset.getParameter(lowAlarmTag).getValue()))
            {
                if(logic == LogicValue.Both || logic == LogicValue.Low)
                    return true;
            }
        }

        return false;
    }


    /**
     * Widens or creates the entry for inputTag. The same map is changed in place and then
     * returned. Example: an existing max 30 and min 20 with SP 35 become max 35, min 20; a later
     * SP 15 makes min 15.
     */
    private HashMap<String,ProgramMaxMin> checkBound(String inputTag, HashMap<String,ProgramMaxMin> maxMinList, Step currentStep)
    {
        StepParameter STP = currentStep.getParameter(inputTag);
        // The step's current numeric value is read before the enabled test.
        Double SP = STP.getNumericValue().getCurrentValue();


        if(!STP.isEnabled())
            return maxMinList;


        if(maxMinList.containsKey(inputTag))
        {
            ProgramMaxMin replaceBias = maxMinList.get(inputTag);
            if(replaceBias.max < SP)
            {
                replaceBias.max = SP;
            }
            if(replaceBias.min > SP)
            {
                replaceBias.min = SP;
            }
            // Puts back the same object that was changed above, so the map entry already holds the
            // new bounds.
            maxMinList.put(inputTag,replaceBias);
        }
        else
        {
            // The first enabled occurrence of a tag sets both max and min to its value.
            ProgramMaxMin newBias = new ProgramMaxMin();
            newBias.parameterTag = inputTag;
            newBias.max = SP;
            newBias.min = SP;
            maxMinList.put(inputTag, newBias);

        }

        return maxMinList;
    }

    /**
     * Packs the three result fields into the dialog arguments. If verifyProgram has not run,
     * failedAlarms is null and the flags keep their initial values.
     */
    public ProgramWarningDialog getWarningDialog()
    {
        ProgramWarningDialog dialog = new ProgramWarningDialog();

        Bundle arguments = new Bundle();

        arguments.putStringArrayList(ProgramWarningDialog.FAILED_ALARMS, failedAlarms);
        arguments.putBoolean(ProgramWarningDialog.RAMP_CHECK_FAILED, failedRampCheck);
        arguments.putBoolean(ProgramWarningDialog.RH_CONTROL_PASSED, passedRhControl);

        dialog.setArguments(arguments);

        return dialog;

    }
}
