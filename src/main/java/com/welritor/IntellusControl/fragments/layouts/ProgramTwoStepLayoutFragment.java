/*
 * Builds the editor for one step of a two-step program. On view creation it reads that step's
 * argument bundle from the host activity's view model and, in one transaction, adds child
 * fragments: a start-time picker (time of day or elapsed, chosen by the step's time mode), a
 * lights button, and a number picker for each non-Lights type-1 parameter. Any child already
 * registered under the same tag is reused. Children report edits through parameterChanged, which
 * routes start-time edits to changeTime, opens the lights grid dialog, or writes the value into
 * the view model. updateAll pushes view-model values back into the existing children, so
 * onCreateView must have run first.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.ProgramTwoStepActivity;
import com.welritor.IntellusControl.dialogs.ValueGridDialogFragment;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.fragments.EditLightsButtonFragment;
import com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment;
import com.welritor.IntellusControl.fragments.picker.ParameterElapsedTimePickerFragment;
import com.welritor.IntellusControl.fragments.picker.ParameterNumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.ParameterTimePickerFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.programcustom.TwoStepProgramViewModel;

public class ProgramTwoStepLayoutFragment extends BaseValueChangeFragment implements ProgramStepParameterFragment.OnParameterChangeListener {

    private static final String LOG_TAG = "ProgramTwoStepLyoutFrag";
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.layouts.programTwoStepLayoutFragment.";

    /**
     * Argument key for the step number. If the key is absent, stepNumber keeps its field default
     * of 0.
     */
    public static final String KEY_STEP_NUMBER = KEY_PREFIX + "stepNumber";

    /**
     * Owned by ProgramTwoStepActivity and shared with it. Every read and write of step data goes
     * through this object.
     */
    private TwoStepProgramViewModel viewModel;
    /**
     * Only the picker that matches timeMode is assigned by onCreateView. updateTime and
     * parameterChanged later reach whichever one timeMode selects.
     */
    private ParameterTimePickerFragment startTime;
    private ParameterElapsedTimePickerFragment elapsedStartTime;
    private int stepNumber;
    /**
     * Set when the Lights button is tapped. It is kept so that later EO parameter edits can
     * refresh the dialog while it is still showing.
     */
    private ValueGridDialogFragment lightsDialog;
    private EditLightsButtonFragment lightsButton;
    /**
     * Copied from the step bundle in onCreateView. updateTime and changeTime treat 0 as time of
     * day and any other value as elapsed time.
     */
    private int timeMode;

    /**
     * Tag of the start-time child. parameterChanged matches it as a prefix of the tag carried in
     * the value bundle.
     */
    public final static String TAG_START_TIME = "startTime";

    public ProgramTwoStepLayoutFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_program_two_step, container, false);
        Bundle bundle = getArguments();
        if (bundle.containsKey(KEY_STEP_NUMBER)) {
            this.stepNumber = bundle.getInt(KEY_STEP_NUMBER);
        }

        // The host must be a ProgramTwoStepActivity, otherwise this cast throws
        // ClassCastException.
        viewModel = ((ProgramTwoStepActivity) getActivity()).getViewModel();
        Bundle stepBundle = viewModel.getStepArgs(stepNumber);

        FragmentManager fragmentMan = getChildFragmentManager();
        // All child additions are collected in this single transaction and committed together
        // after the parameter loop.
        FragmentTransaction fragmentTransaction = fragmentMan.beginTransaction();

        // Missing keys default to 0, so a step with no stored time shows 00:00 in time-of-day
        // mode.
        timeMode = stepBundle.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.timeMode", 0);
        int hours = stepBundle.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.hours", 0);
        int minutes = stepBundle.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.minute", 0);
        Bundle pickerBundle = new Bundle();
        // These are the step-number and tag keys that parameterChanged reads to identify the step
        // and to route a start-time edit.
        pickerBundle.putInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber", this.stepNumber);
        pickerBundle.putString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag", TAG_START_TIME);

        // 0: time of day, 1: elapsed time
        switch (timeMode) {
            case 0:
                // After the fragment is recreated, the child manager already holds the picker
                // under this tag. Reusing it avoids adding a duplicate, and it keeps its restored
                // arguments instead of being rebuilt from stepBundle.
                startTime = (ParameterTimePickerFragment) fragmentMan.findFragmentByTag(TAG_START_TIME);
                if (startTime != null) {
                    break;
                }
                // The label gets a trailing colon, and the 24-hour flag comes from the app's
                // setting.
                pickerBundle.putAll(ParameterTimePickerFragment.makeArgs(getResources().getString(R.string.label_start_time) + ":",
                        hours, minutes, ((ProgramTwoStepActivity)getActivity()).getApp().getUse24HourTime()));
                startTime = new ParameterTimePickerFragment();
                startTime.setArguments(pickerBundle);
                fragmentTransaction.add(R.id.fragment_program_two_step, startTime, TAG_START_TIME);
                break;

            case 1:
                elapsedStartTime = (ParameterElapsedTimePickerFragment) fragmentMan.findFragmentByTag(TAG_START_TIME);
                if (elapsedStartTime != null) {
                    break;
                }
                pickerBundle.putAll(ParameterElapsedTimePickerFragment.makeArgs(getResources().getString(R.string.program_custom_elapsed_time_),
                        hours, minutes));
                elapsedStartTime = new ParameterElapsedTimePickerFragment();
                elapsedStartTime.setArguments(pickerBundle);
                fragmentTransaction.add(R.id.fragment_program_two_step, elapsedStartTime, TAG_START_TIME);
                break;
        }

        // -1 marks a step bundle with no parameter list. Entries are stored as nested bundles
        // under paramPrefix plus an index; with prefix P and numParams 3, the keys read are P0, P1
        // and P2.
        int numParams = stepBundle.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams", -1);
        String paramPrefix = stepBundle.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix");
        if (numParams != -1 && paramPrefix != null) {
            for (int i = 0; i < numParams; ++i) {
                Bundle paramBundle = stepBundle.getBundle(paramPrefix + String.valueOf(i));
                if (paramBundle != null) {

                    int paramType = paramBundle.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type");
                    String paramTag = paramBundle.getString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag");
                    // A Lights parameter becomes the button whatever its type, and is kept in
                    // lightsButton for updateLightButton. Other non-type-1 parameters get no child
                    // at all.
                    if (paramTag.equals("Lights")) {
                        lightsButton = (EditLightsButtonFragment) fragmentMan.findFragmentByTag("Lights");
                        if (lightsButton == null) {
                            lightsButton = setupLightsButtonFragment(paramBundle, fragmentTransaction);
                        }
                    } else if (paramType == 1 && fragmentMan.findFragmentByTag(paramTag) == null) {
                        setupNumberPickerFragment(paramBundle, fragmentTransaction, paramTag);
                    }
                }
            }
        }

        // commit() schedules the transaction, so the children are attached only after it runs, not
        // when this method returns.
        fragmentTransaction.commit();

        return view;
    }

    /**
     * Re-reads the step bundle and pushes each type-1 parameter bundle into the existing number
     * picker found by its tag. It then refreshes the time picker and the lights button, and
     * finally signals valueChanged. It relies on the children that onCreateView added.
     */
    public void updateAll() {
        Bundle stepBundle = viewModel.getStepArgs(stepNumber);
        int numParams = stepBundle.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams", -1);
        String paramPrefix = stepBundle.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix");


        if (numParams != -1 && paramPrefix != null) {
            for (int i = 0; i < numParams; ++i) {
                Bundle paramBundle = stepBundle.getBundle(paramPrefix + String.valueOf(i));
                if (paramBundle != null) {

                    int paramType = paramBundle.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type");
                    String paramTag = paramBundle.getString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag");
                    if (paramType == 1) {
                        ParameterNumberPickerFragment numberPicker = (ParameterNumberPickerFragment) getChildFragmentManager().findFragmentByTag(paramTag);
                        numberPicker.setArgumentsPostCreate(paramBundle);
                    }
                }
            }
        }
        updateTime();
        updateLightButton();

        valueChanged();
    }

    /**
     * Writes the view model's stored hours and minutes into the active picker's own argument
     * bundle, then re-applies that bundle. Note the source key "minute" versus the picker key
     * "minutes". If either value is missing (-1), the picker is left as it was.
     */
    private void updateTime() {
        Bundle pickerBundle;
        if (timeMode == 0) {
            pickerBundle = startTime.getArguments();
        } else {
            pickerBundle = elapsedStartTime.getArguments();
        }
        Bundle stepBundle = viewModel.getStepArgs(stepNumber);
        int hours = stepBundle.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.hours", -1);
        int minutes = stepBundle.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.minute", -1);
        if (hours != -1 && minutes != -1) {
            pickerBundle.putInt("com.welritor.IntellusControl.fragments.TimePickerFragment.hours", hours);
            pickerBundle.putInt("com.welritor.IntellusControl.fragments.TimePickerFragment.minutes", minutes);

            if (timeMode == 0) {
                startTime.setArgumentsPostCreate(pickerBundle);
            } else {
                elapsedStartTime.setArgumentsPostCreate(pickerBundle);
            }
        }
    }

    /**
     * Refreshes the button from the view model's lights arguments for this step. lightsButton is
     * only assigned when the step has a Lights parameter.
     */
    private void updateLightButton() {
        lightsButton.setArgumentsPostCreate(viewModel.getLightsParamArgs(stepNumber));
    }

    /**
     * Builds the lights button's arguments in layers: makeArgs, then the tag, then the step
     * number, then all paramBundle entries. Because putAll runs last, paramBundle values win on
     * any shared key.
     */
    private EditLightsButtonFragment setupLightsButtonFragment(Bundle paramBundle, FragmentTransaction transaction) {
        Bundle buttonBundle = EditLightsButtonFragment.makeArgs("Lights");

        EditLightsButtonFragment buttonFragment = new EditLightsButtonFragment();
        buttonBundle.putString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag", "Lights");
        buttonBundle.putInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber", stepNumber);
        buttonBundle.putAll(paramBundle);

        buttonFragment.setArguments(buttonBundle);
        transaction.add(R.id.fragment_program_two_step, buttonFragment, "Lights");
        return buttonFragment;
    }

    /**
     * The parameter bundle itself, not a copy, is tagged, given the step number and handed to the
     * picker as its arguments.
     */
    private void setupNumberPickerFragment(Bundle paramBundle, FragmentTransaction transaction, String paramTag) {
        paramBundle.putString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag", paramTag);
        paramBundle.putInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber", stepNumber);

        ParameterNumberPickerFragment step = new ParameterNumberPickerFragment();
        step.setArguments(paramBundle);
        transaction.add(R.id.fragment_program_two_step, step, paramTag);
    }

    /**
     * Refreshes every child via updateAll, which uses this fragment's own stepNumber field.
     */
    public void updateStep(int stepNumber) {
        updateAll();
    }

    @Override
    public void parameterChanged(Bundle valueBundle) {
        // Bundles without a step number are ignored entirely.
        int stepNumber = valueBundle.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber", -1);
        if (stepNumber != -1) {
            // A bundle tagged masterControl by the grid dialog means the lights were edited there,
            // so only the button needs refreshing.
            if ((valueBundle.containsKey("com.welritor.IntellusControl.dialogs.ValueGridDialogFragment.tag") &&
                    "masterControl".equals(valueBundle.getString("com.welritor.IntellusControl.dialogs.ValueGridDialogFragment.tag")))) {
                // Lights are changed.
                updateLightButton();
                return;
            }
            String paramTag = valueBundle.getString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag");
            // Prefix match, so any tag beginning with startTime counts. The time changes only when
            // both hours and minutes are present.
            if (paramTag.startsWith(TAG_START_TIME)) {
            int hours = valueBundle.getInt("com.welritor.IntellusControl.fragments.TimePickerFragment.hours", -1);
            int minutes = valueBundle.getInt("com.welritor.IntellusControl.fragments.TimePickerFragment.minutes", -1);
            if (hours != -1 && minutes != -1) {
                    changeTime(hours, minutes);
                    return;
                }
            } else {
                // A tap on the Lights button opens the grid dialog built from the view model's
                // lights parameters for this step, registered with the child fragment manager.
                if (paramTag.startsWith("Lights")) {
                    lightsDialog = ValueGridDialogFragment.newInstance(viewModel.getLightsParametersForStep(stepNumber),
                            viewModel);
                    lightsDialog.show(getChildFragmentManager(), null);
                    return;
                }
                // valueChanged fires only when the view model reports that the update was applied.
                if (viewModel.updateParameterForStep(stepNumber, valueBundle)) {
                    valueChanged();

                    if (paramTag.startsWith("EO")) {
                        // If this is a light, we need to see if we are showing a dialog and update it as well.
                        if (lightsDialog != null) {
                            // The dialog fragment may exist without a live Dialog, or with one
                            // that is hidden. The dialog and button are refreshed only when it is
                            // actually showing.
                            if (lightsDialog.getDialog() != null) {
                                if (lightsDialog.getDialog().isShowing()) {
                                    lightsDialog.setArgumentsPostCreate(viewModel.getLightsParametersForStep(stepNumber));
                                    updateLightButton();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs two checks in order. verifyNewStepTime is checked first; on failure the toast text
     * depends on timeMode. Then the view model's changeTime may reject the time, and the toast
     * reports that a step already exists at that time. Either failure calls updateTime to reset
     * the picker to the stored values.
     */
    public void changeTime(int hours, int minutes) {
        if (!viewModel.verifyNewStepTime(stepNumber, hours, minutes)) {
            String errorText;
            if (timeMode == 0) {
                    errorText = "Step 1 start time must be earlier than Step 2 start time";
            } else {
                    errorText = "Step 1 elapsed time must be less than Step 2 elapsed time";
            }
            Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();
            updateTime();
            return;
        }
        if (!viewModel.changeTime(stepNumber, hours, minutes)) {
            Toast.makeText(getActivity(), "Cannot change time: A step at that time already exists.", Toast.LENGTH_LONG).show();
            updateTime();
        }
    }

    /**
     * Only non-null, successful datasets are handled. IDs 14 and 31 both end in
     * viewModel.loadDataset (31 by way of updateProgramList, with a log line), and any other ID is
     * ignored.
     */
    public void loadDataset(DatasetViewModel vm) {
        if (vm != null) {
            if (vm.success()) {
                switch (vm.getDatasetId()) {
                    case 14:
                        viewModel.loadDataset(vm);
                        break;
                    case 31:
                        Log.i(LOG_TAG, "Recieved data: program listing");
                        updateProgramList(vm);
                        break;
                }
            } else {
                Log.i(LOG_TAG, "loadDataset: data not successful");
            }
        } else {
            Log.i(LOG_TAG, "loadDataset: data was null");
        }
    }

    private void updateProgramList(DatasetViewModel vm) {
        viewModel.loadDataset(vm);
    }

}
