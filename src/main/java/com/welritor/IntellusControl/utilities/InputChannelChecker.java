/*
 * Finds input channels whose calibration points are not current and wraps them in an
 * InputWarningFragment. checkAllChannels derives the changed tags SP2 to SP7 from a ManualStatus
 * built over cached dataset 25 and the chamber inputs. checkChannelsForTags instead takes a list
 * from the caller. Both go through setupWarning, which runs checkChannelsAvailable against cached
 * dataset 74 and then replaces each affected entry's name using cached dataset 12. Everything is
 * read from the application's dataset cache, and no read requests are sent here.
 */
package com.welritor.IntellusControl.utilities;

import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.dialogs.InputWarningFragment;
import com.welritor.IntellusControl.viewmodels.ChangedInput;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.InputState;
import com.welritor.IntellusControl.viewmodels.ManualStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to check whether the calibration configuration of changed input channels is still current
 */

public class InputChannelChecker
{
    /**
     * Adds a ChangedInput for each of SP2 to SP7 whose ManualStatus getter returns non-null, so an
     * input without such a value is never checked. When none are set, the fragment gets an empty
     * list.
     */
    public static InputWarningFragment checkAllChannels( BaseActivity baseActivity )
    {
        DatasetViewModel inputConfig = baseActivity.getApp().getCachedDataset( 25 );
        ChamberConfiguration chamberConfigurationViewModel = new ChamberConfiguration( baseActivity );
        ChamberConfiguration.Inputs inputs = chamberConfigurationViewModel.getInputs();
        ManualStatus manualStatus = new ManualStatus( inputConfig, inputs );
        List<ChangedInput> changedTags = new ArrayList<>();

        if ( manualStatus.getRelativeHumidity() != null )
            changedTags.add( new ChangedInput("SP2") );

        if ( manualStatus.getAuxiliary() != null )
            changedTags.add( new ChangedInput("SP3") );

        if ( manualStatus.getInput4() != null )
            changedTags.add( new ChangedInput("SP4") );

        if ( manualStatus.getInput5() != null )
            changedTags.add( new ChangedInput("SP5") );

        if ( manualStatus.getInput6() != null )
            changedTags.add( new ChangedInput("SP6") );

        if ( manualStatus.getInput7() != null )
            changedTags.add( new ChangedInput("SP7") );

        return setupWarning( baseActivity, changedTags, inputConfig );
    }

    /**
     * Checks exactly the tags the caller supplies, in their order, rather than deriving them from
     * ManualStatus.
     */
    public static InputWarningFragment checkChannelsForTags( BaseActivity baseActivity,
                                                             List<ChangedInput> changedTags )
    {
        DatasetViewModel inputConfig = baseActivity.getApp().getCachedDataset( 25 );
        return setupWarning( baseActivity, changedTags, inputConfig );
    }

    private static InputWarningFragment setupWarning( BaseActivity baseActivity,
                                                      List<ChangedInput> changedTags,
                                                      DatasetViewModel inputConfig )
    {
        // Dataset 12 supplies the display names, and dataset 74 supplies the method and enable
        // values checked per channel.
        DatasetViewModel controllerConfigDatasetViewModel = baseActivity.getApp().getCachedDataset( 12 );
        DatasetViewModel controllerCalibrationVm = baseActivity.getApp().getCachedDataset( 74 );
        List<InputState> inputsAffected = checkChannelsAvailable( changedTags, controllerCalibrationVm );
        // Overwrites each state's inputName with the value stored under its inputTag in dataset
        // 12, so the warning shows that configured value rather than the tag.
        for (int ndx = 0; ndx < inputsAffected.size(); ndx++ )
        {
            InputState state = inputsAffected.get( ndx );
            state.inputName = controllerConfigDatasetViewModel.getParameter( state.inputTag ).getValue();
        }
        // The fragment is returned without being shown, even when inputsAffected is empty, so the
        // caller decides whether to display it.
        InputWarningFragment inputWarningFragment = new InputWarningFragment();
        inputWarningFragment.setInputsAffected( inputsAffected );
        return inputWarningFragment;
    }

    /**
     * Maps each tag to its channel's parameter names and checks them. Tags other than SP2 to SP7
     * are skipped silently. A tag listed twice is checked twice and, if stale, appears twice in
     * the result.
     */
    public static List<InputState> checkChannelsAvailable( List<ChangedInput> changedTags, DatasetViewModel calibrations )
    {
        ArrayList<InputState> inputsAffected = new ArrayList<>();
        for ( ChangedInput changed : changedTags  )
        {
            String formalName = changed.changedTag;
            if ( formalName.equals("SP2") )
            {
                checkChannelConfiguration( inputsAffected, "AI_Name_2",
                        calibrations, "CLC_Method_2A", "CLC_Method_2B",
                        "CLC_Enable_Rh_1", "CLC_Enable_Rh_2");
            }
            else if ( formalName.equals("SP3") )
            {
                checkChannelConfiguration( inputsAffected, "AI_Name_3",
                        calibrations, "CLC_Method_3A", "CLC_Method_3B",
                        "CLC_Enable_Aux_1", "CLC_Enable_Aux_2");
            }
            else if ( formalName.equals("SP4") )
            {
                checkChannelConfiguration( inputsAffected, "AI_Name_4",
                        calibrations, "CLC_Method_4A", "CLC_Method_4B",
                        "CLC_Enable_In4_1", "CLC_Enable_In4_2");
            }
            else if ( formalName.equals("SP5") )
            {
                checkChannelConfiguration( inputsAffected, "AI_Name_5",
                        calibrations, "CLC_Method_5A", "CLC_Method_5B",
                        "CLC_Enable_In5_1", "CLC_Enable_In5_2");
            }
            else if ( formalName.equals("SP6") )
            {
                checkChannelConfiguration( inputsAffected, "AI_Name_6",
                        calibrations, "CLC_Method_6A", "CLC_Method_6B",
                        "CLC_Enable_In6_1", "CLC_Enable_In6_2");
            }
            else if ( formalName.equals("SP7") )
            {
                checkChannelConfiguration( inputsAffected, "AI_Name_7",
                        calibrations, "CLC_Method_7A", "CLC_Method_7B",
                        "CLC_Enable_In7_1", "CLC_Enable_In7_2");
            }
        }

        return inputsAffected;
    }

    // A calibration point is current if its method is off or it is enabled
    private static void checkChannelConfiguration( ArrayList<InputState> inputsAffected,
                                                   String inputName,
                                                   DatasetViewModel calibrations,
                                                   String method1,
                                                   String method2,
                                                   String enable1,
                                                   String enable2)
    {
        // For point A, a method of exactly "Off" makes it current without reading enable1.
        // Otherwise it is current only when enable1 is exactly "Yes"; both comparisons are
        // case-sensitive.
        boolean configCurrent1 = calibrations.getParameter( method1 ).getValue().equals("Off");
        if ( !configCurrent1 )
            configCurrent1 = calibrations.getParameter( enable1 ).getValue().equals("Yes");

        // Point B is judged the same way, from method2 and enable2.
        boolean configCurrent2 = calibrations.getParameter( method2 ).getValue().equals("Off");
        if ( !configCurrent2 )
            configCurrent2 = calibrations.getParameter( enable2 ).getValue().equals("Yes");

        // An entry is added when either point is stale and carries both flags. For example,
        // method1 "Off" with method2 set to any other value and enable2 "No" gives flags true and
        // false.
        if ( !configCurrent1 || !configCurrent2 )
            inputsAffected.add( new InputState( inputName, configCurrent1, configCurrent2 ) );
    }
}
