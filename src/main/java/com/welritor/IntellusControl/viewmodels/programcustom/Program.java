package com.welritor.IntellusControl.viewmodels.programcustom;

import android.os.Bundle;
import android.util.SparseArray;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A class representing a custom program made up of steps. Step 0 is the base step.
 */

public class Program {
    /**
     * Prefix keeps these keys from colliding with other keys in the same Bundle.
     */
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.viewmodels.programcustom.Program.";
    protected static final String KEY_PARAMETERS = KEY_PREFIX + "parameters";
    protected static final String KEY_STEP_NUMBER = KEY_PREFIX + "stepNumber";    // step number

    /**
     * Matches the key that addNewStep and getStepArgs store the step number under, so callers can
     * read it back from the returned Bundle.
     */
    private static final String KEY_FRAGMENT_STEP_NUMBER = "com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.stepNumber";
    private static final String KEY_STEP_PARAMETER_TAG = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag";
    private static final String KEY_STEP_PARAMETER_TYPE = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type";
    private static final String KEY_STEP_PARAMETER_CURRENT_VALUE = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue";
    private static final String KEY_STEP_PARAMETER_MAX_VALUE = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.maxValue";
    private static final String KEY_STEP_PARAMETER_MIN_VALUE = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.minValue";
    private static final String KEY_STEP_PARAMETER_PRECISION = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.precision";
    private static final String KEY_STEP_PARAMETER_ON_OFF = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff";
    /**
     * Values stored under KEY_STEP_PARAMETER_TYPE in the parameter wrappers built by
     * makeParameterWrapper.
     */
    private static final int STEP_PARAMETER_TYPE_VALUE = 1;
    private static final int STEP_PARAMETER_TYPE_ON_OFF = 2;

    /**
     * tempMaxRateOfChange -- The maximum rate of change for the temperature set point in degrees per step duration minute
     */
    private double tempMaxRateOfChange = 1.0; // Celsius default

    /**
     * rhMaxRateOfChange -- The maximum rate of change for the humidity set point in percent per step duration minute.
     */
    private double rhMaxRateOfChange = 2.0; // 2%

    /**
     * Keys run contiguously from 0 to size()-1, with key 0 as the base step. The range checks of
     * the form size()-1 >= index rely on there being no gaps in the keys.
     */
    private SparseArray<Step> steps;
    private String fileName;
    private int timeMode;
    /**
     * Highlight fields start at -1, meaning nothing is highlighted and no color is set.
     */
    private int previousHighlightStep = -1;
    private int highlightStep = -1;
    private int highlightColor = -1;

    /**
     * Initialize the program.
     */
    protected Program() {
        steps = new SparseArray<>();
    }

    /**
     * Constructor that adds the base step and any other data/objects needed
     *
     * @param config   the chamber configuration used to initialize the base step
     * @param name     the program name
     * @param timeMode the time mode for the program
     */
    protected Program(ChamberConfiguration config, String name, int timeMode) {
        this();
        steps.put(0, Step.makeBaseStep(config, timeMode));
        fileName = name;
        this.timeMode = timeMode;
        // Units 0 is Celsius. A 1 degree Celsius limit equals 1.8 degrees Fahrenheit, so the rate
        // limit means the same thing in either unit.
        if (config.getUnits() == 0) {
            tempMaxRateOfChange = 1.0;  //1 deg Celsius
        } else { // Fahrenheit
            tempMaxRateOfChange = 1.8;  //1.8 deg Fahrenheit
        }
    }

    /**
     * Get the name for the program
     *
     * @return the program name
     */
    protected String getName() {
        return fileName;
    }

    /**
     * Get the step that should be highlighted
     * @return the step that should be highlighted
     */
    protected int getHighlightedStep(){
        return this.highlightStep;
    }

    /**
     * Get the previously highlighted step
     * @return the previously highlighted step
     */
    protected int getPreviousHighlighStep() { return this.previousHighlightStep; }

    /**
     * Get the color for the highlighted step
     * @return the color for the specified step
     */
    protected int getHighlightColor() {return this.highlightColor; }

    /**
     * Clear set any highlighting
     */
    protected void clearHighlight() {
        // The old step is kept in previousHighlightStep so its row can still be cleared after the
        // highlight moves.
        this.previousHighlightStep = this.highlightStep;
        this.highlightStep = -1;
        this.highlightColor = -1;
    }

    /**
     * Get the program type
     * @return the program type
     */
    protected int getProgramType() {return this.timeMode; }

    /**
     * Returns a deep copy of the Program instance with a new name.
     *
     * @param name the name for the copy
     * @return the deep copy of this object
     */
    protected Program deepCopy(String name) {
        // Starts with an empty step map so the copied steps, including step 0, are the only
        // entries.
        Program program = new Program(); // can't use constructor because it initializes the base step
        for (int i = 0; i < this.steps.size(); ++i) {
            int key = this.steps.keyAt(i);
            program.steps.put(key, steps.valueAt(key).deepCopy());
        }
        program.timeMode = this.timeMode;
        program.tempMaxRateOfChange = this.tempMaxRateOfChange;
        program.fileName = name;
        return program;
    }

    /**
     * The number of steps in the program, not counting the base step.
     *
     * @return the size
     */
    protected int numberOfSteps() {
        // An empty program still holds the base step, so this returns 0, never -1.
        return (this.steps.size() - 1); // The number of steps excluding the base step.
    }

    /**
     * Adds a step to the end of the program.
     * @return the bundle with step parameters
     */
    protected Bundle addNewStep() {
        // Because keys are contiguous, size() is the next free key and size()-1 is the last step,
        // or the base step when the program is empty.
        int stepIndex = this.steps.size();
        int previousStepIndex = stepIndex - 1;
        Step newStep = steps.get(previousStepIndex).deepCopy();
        // Time of day mode: the copy gets the previous time plus one minute, for example 08:15
        // becomes 08:16, so no two steps share a time. Other modes: the step gets a 1 minute
        // duration.
        if (this.timeMode == 0) {
            newStep.setTime(newStep.getHour(), newStep.getMinute() + 1);    // update the time for the step so that it is unique
        } else {
            newStep.setTime(0,1);
        }
        this.steps.put(stepIndex, newStep);
        Bundle args = newStep.makeBundle();
        args.putInt(KEY_FRAGMENT_STEP_NUMBER, stepIndex);
        this.previousHighlightStep = this.highlightStep;
        this.highlightStep = stepIndex;
        this.highlightColor = R.color.row_green;
        return args;
    }

    /**
     * Delete the step at the specified index
     *
     * @param index the index where the step should be deleted
     * @return true if the step was deleted, false if no step exists at the index
     */
    protected boolean deleteStep(int index) {
        // Step 0, the base step, can never be deleted.
        if ((index >= 1) && (this.steps.size() - 1 >= index)) {
            int tempBase = index;
            int last = this.steps.size();
            // Each later step moves down one key, then the now-duplicated last key is removed, so
            // the keys stay contiguous. Deleting step 2 of 4 leaves steps 1, 3 and 4 at keys 1, 2
            // and 3.
            while (tempBase < (last - 1)) { // shift the following steps down by one
                this.steps.put(tempBase, this.steps.get(tempBase + 1));
                ++tempBase;
            }
            this.steps.delete(last - 1);
            return true;
        }
        return false;
    }


    /**
     * Gets the arguments for the fragment based on the step
     * @param stepIndex the index of the step
     * @return the arguments for the step program; null if the step at the index could not be found
     */
    protected Bundle getStepArgs(int stepIndex) {
        if ((stepIndex >= 1) && (this.steps.size() - 1 >= stepIndex)) {
            Bundle args = steps.get(stepIndex).makeBundle();
            args.putInt(KEY_FRAGMENT_STEP_NUMBER, stepIndex);
            return args;
        } else {
            return null;
        }
    }

    /**
     * Set the time for a steps. If the mode is ramp time, then the only time is set.
     * @param stepNumber the step number for the step to be changed
     * @param hour the hour for the step
     * @param minute the minute for the step
     * @return the new step number or < 0 if failed
     */
    protected int setStepTime(int stepNumber, int hour, int minute) {
        int stepIndex = -1;
        // Only steps 1 to numberOfSteps() can be changed. Any other number returns -1 and leaves
        // the steps and the highlight unchanged.
        if ((stepNumber >= 1) && (this.steps.size() - 1 >= stepNumber)) {
            if (this.timeMode == 0) {
                // Every step is checked, including the one being changed, so a time that matches
                // any step exactly returns -1 before anything is modified.
                for (int tmpStepNum = 1; tmpStepNum < this.steps.size(); ++tmpStepNum) {
                    Step existingStep = this.steps.get(tmpStepNum);
                    if ((existingStep.getHour() == hour) && (existingStep.getMinute() == minute)) {
                        return stepIndex;   // time of day already exists
                    }
                }
            }

            Step currentStep = this.steps.get(stepNumber);
            currentStep.setTime(hour, minute);

            // In time of day mode the step list is rebuilt in time order, so the step's number can
            // change. The returned value is its new position.
            if (this.timeMode == 0) {
                // time of day, so the steps need to be sorted by time
                ArrayList<Step> newSteps = new ArrayList<>();
                // Collects every step except the changed one. After insertStep adds it back, the
                // list has the same count, so rewriting keys 1..n leaves no stale keys behind.
                for (int i = 1; i < this.steps.size(); ++i) {
                    if (i != stepNumber) {
                        newSteps.add(this.steps.valueAt(i));
                    }
                }
                stepIndex = insertStep(newSteps, currentStep);
                for (int i = 0; i < newSteps.size(); ++i) {
                    this.steps.put(i + 1, newSteps.get(i)); // put takes a key and a value, such that newSteps.get(i) yields the value.
                }
            } else {
                stepIndex = stepNumber;
            }

            this.previousHighlightStep = this.highlightStep;
            this.highlightStep = stepIndex;
            this.highlightColor = R.color.row_yellow;
        }
        return stepIndex;
    }

    /**
     * Inserts the step before the first entry that compares greater. The strict < places it after
     * any equal entries. Returns the 1-based step number; inserting into [08:00, 09:00] at 08:30
     * returns 2.
     */
    private int insertStep(ArrayList<Step> list, Step step) {
        int stepIndex = -1;
        for (int tempIndex = 0; tempIndex < list.size(); ++tempIndex) {
            Step compareStep = list.get(tempIndex);
            if (step.compareTo(compareStep) < 0) {
                list.add(tempIndex, step);
                stepIndex = tempIndex + 1;
                break;
            }
        }
        if (stepIndex == -1) {
            // couldn't be placed into the list. Meaning it should be at the end of list.
            list.add(step);
            // If the step was appended at the end, its number equals the new list size.
            stepIndex = list.size();
        }
        return stepIndex;
    }

    /**
     * Get the step at the specified index
     * @param stepIndex the step index
     * @return the step object or null if no step at specified index exists
     */
    protected Step getStep(int stepIndex) {
        Step stp = null;
        if ((stepIndex >= 1) && (this.steps.size() - 1 >= stepIndex)) {
            stp = this.steps.get(stepIndex);
        }
        return stp;
    }


    /**
     * Used to verify the rate of change between consecutive steps. If any step fails, verification stops
     * and function returns.
     *
     * @return true if the whole program valid, false otherwise
     */
    protected boolean verifyProgramSteps() {
        int timeDiffMinutes;
        boolean validateParamResult;
        boolean more;
        int stepIndex = 1;
        Step stepN;
        Step stepNminus1 = null;        // stepNminus1 is the step before the stepN

        stepN = getStep(stepIndex);
        more = true;    // no failure found yet

        // Walks steps 1, 2 and so on until getStep returns null past the last step. Step 0 is
        // never compared.
        while ((stepN != null) && more) {
            if (stepNminus1 != null) {
                // The compareTo result is used as the number of minutes between the two steps.
                timeDiffMinutes = stepN.compareTo(stepNminus1);
                double difference = stepNminus1.compareStepParam(stepN, "SP1");
                // only a rate above the limit fails; a NaN rate passes
                validateParamResult = !((difference / timeDiffMinutes) > this.tempMaxRateOfChange);
                if (!validateParamResult) {
                    more = validateParamResult;    // stop the loop by setting more to false
                }
                // SP2 is still checked after an SP1 failure within the same pair. Only the next
                // pair is skipped.
                difference = stepNminus1.compareStepParam(stepN, "SP2");
                validateParamResult = !((difference / timeDiffMinutes) > this.rhMaxRateOfChange);
                if (!validateParamResult) {
                    more = validateParamResult;    // stop the loop by setting more to false
                }
            }
            stepIndex++;
            stepNminus1 = stepN;
            stepN = this.getStep(stepIndex);
        }

        return more;
    }

    protected void setName(String newName) {
        fileName = newName;
    }

    /**
     * Updates the parameter values for the specified step
     * @param stepId the id of the step to be updated
     * @param args the arguments containing the new parameter values
     * @return true if the parameters were successfully validated and updated within the steps array; false otherwise
     */
    protected boolean updateParameterForStep(int stepId, Bundle args) {
        // Returns false for the base step, for an out-of-range id, or for a tag the step does not
        // have.
        if ((stepId >= 1) && (this.steps.size() - 1 >= stepId)) {
            String tag = args.getString(KEY_STEP_PARAMETER_TAG);
            StepParameter currentParameter = this.steps.get(stepId).getParameter(tag);
            if (currentParameter != null) {
                currentParameter.deepCopy();
                boolean updated = (this.steps.get(stepId).updateParameter(args));
                // The highlight moves only when the step accepted the new values.
                if (updated) {
                    this.previousHighlightStep = this.highlightStep;
                    this.highlightStep = stepId;
                    this.highlightColor = R.color.row_yellow;
                }
                return updated;
            }
        }
        return false;
    }

    protected LoadProgramResults loadProgramSteps(DatasetViewModel dataset, ChamberConfiguration config) {
        LoadProgramResults results = new LoadProgramResults(config);
        // TreeMap iterates the step keys in sorted string order, and that order decides the order
        // in which steps are created.
        Map<String, Bundle> stepParamMap = new TreeMap<>();
        results.getMore = true;

        Iterator<String> paramsIter = dataset.getTags().iterator();
        String propertyName;

        //iterate over the dataset parameters and populate a list of Bundle objects with step-related information.
        //sorting is done as part of the processing because the property names contain information specific to the step
        while (paramsIter.hasNext()) {
            propertyName = paramsIter.next();
            String stepKey;
            String[] stepValue = propertyName.split(":");
            if (stepValue.length == 1) {    // step name
                // A "Step doesn't exist" value, ignoring case and surrounding spaces, or any
                // Start_Step_Error tag sets getMore to false.
                if (propertyName.startsWith("Step_")) {
                    String val = dataset.getParameter(propertyName).getValue();
                    if (val.trim().compareToIgnoreCase("Step doesn't exist") == 0) {
                        results.getMore = false;
                    }
                } else if (propertyName.startsWith("File_Name")) {
                    results.fileName = dataset.getParameter(propertyName).getValue();
                }
                if (propertyName.startsWith("Start_Step_Error")) {
                    results.getMore = false;
                }
            } else {    // step parameter
                // Tags of the form "stepKey:parameter" are grouped into one Bundle per stepKey,
                // each holding its DatasetParameter under its own tag.
                stepKey = stepValue[0];
                Bundle stepParams = stepParamMap.get(stepKey);
                if (stepParams == null) {
                    stepParams = new Bundle();
                    stepParamMap.put(stepKey, stepParams);
                }
                DatasetParameter param = dataset.getParameter(propertyName);
                stepParams.putParcelable(param.getTag(), param);
            }
        }

        int stepId = 0;
        // for each list, create a new step
        for (String key : stepParamMap.keySet()) {
            // Each loaded step starts as a copy of the last step, so any parameters the file does
            // not give are inherited from that step.
            Bundle newStepArgs = addNewStep();   // use the above new step and use it as the basis for the next step
            stepId = newStepArgs.getInt(KEY_FRAGMENT_STEP_NUMBER, -1);
            int targetStep = stepId;
            Bundle paramMap = stepParamMap.get(key);
            for (String paramTag : paramMap.keySet()) {
                if (paramTag.startsWith("Time")) {
                    DatasetParameter param = paramMap.getParcelable(paramTag);
                    // The value is in seconds and is truncated to whole minutes. For example, 5430
                    // s is 90 min, which is 1 h 30 min.
                    int time = Integer.parseInt(param.getValue()); // the time in seconds
                    int timeInMinutes = time / 60;
                    int hour = timeInMinutes / 60;
                    int minute = timeInMinutes % 60;
                    // A time that duplicates an existing step returns -1 from setStepTime and is
                    // dropped. Because the steps are re-sorted, the step's new position is used
                    // for the parameters that follow.
                    int newStepNumber = setStepTime(targetStep, hour, minute);
                    if (newStepNumber > 0) {
                        targetStep = newStepNumber;
                    }
                } else {
                    DatasetParameter param = paramMap.getParcelable(paramTag);
                    Bundle wrapper = makeParameterWrapper(paramTag, param, config);
                    this.updateParameterForStep(targetStep, wrapper);
                }
            }
        }
        // One past the last step created. When the file has no steps, stepId stays 0 and this is
        // 1.
        results.step = stepId + 1;
        // Clears the highlights set by addNewStep and the updates during loading.
        this.previousHighlightStep = this.highlightStep;
        this.highlightStep = -1;
        this.highlightColor = -1;
        return results;
    }

    /**
     * Makes a neutral parameter wrapper from a dataset parameter
     * @param paramTag the parameter tag, such as a set point (SP) or event output (EO) tag
     * @param param the dataset parameter containing values from file
     * @param config the chamber configuration used to convert the value for the parameter
     * @return the parameter wrapper for the step
     */
    private Bundle makeParameterWrapper(String paramTag, DatasetParameter param, ChamberConfiguration config) {
        Bundle wrapper = new Bundle();
        wrapper.putString(KEY_STEP_PARAMETER_TAG, paramTag);
        // Set points are stored times 1000, so "25500" becomes 25.5. The digits after "SP" give
        // the input index, so "SP1" is index 1. A non-numeric suffix throws NumberFormatException.
        if (paramTag.startsWith("SP")) {
            wrapper.putInt(KEY_STEP_PARAMETER_TYPE, STEP_PARAMETER_TYPE_VALUE);
            wrapper.putDouble(KEY_STEP_PARAMETER_CURRENT_VALUE, Double.parseDouble(param.getValue()) / 1000);
            int index = Integer.parseInt(paramTag.substring(2));
            double max = config.getInputs().getMaximum(index);
            double min = config.getInputs().getMinimum(index);
            wrapper.putDouble(KEY_STEP_PARAMETER_MAX_VALUE, max);
            wrapper.putDouble(KEY_STEP_PARAMETER_MIN_VALUE, min);
            int precision = config.getInputs().getPrecision(index);
            wrapper.putInt(KEY_STEP_PARAMETER_PRECISION, precision);
        }
        if (paramTag.startsWith("EO")) {
            int index = Integer.parseInt(paramTag.substring(2));
            int outputType = config.getOutputs().getType(index);
            // Event outputs are stored times 100, so "5000" becomes 50.0.
            double value = Double.parseDouble(param.getValue()) / 100;
            switch (outputType) {
                case 3: // percent output
                    wrapper.putInt(KEY_STEP_PARAMETER_TYPE, STEP_PARAMETER_TYPE_VALUE);
                    wrapper.putDouble(KEY_STEP_PARAMETER_CURRENT_VALUE, value);
                    wrapper.putDouble(KEY_STEP_PARAMETER_MAX_VALUE, 100.0);
                    break;
                // An unavailable output gets no type, so the wrapper holds only the tag.
                case -1: // output unavailable
                    break;
                // Every other output type is treated as on/off, and any nonzero value means on.
                default:
                    wrapper.putInt(KEY_STEP_PARAMETER_TYPE, STEP_PARAMETER_TYPE_ON_OFF);
                    boolean onOff = true;
                    onOff = !(value == 0);
                    wrapper.putBoolean(KEY_STEP_PARAMETER_ON_OFF, onOff);
            }
        }
        return wrapper;
    }

    protected List<Bundle> getParametersForStep(int step) {
        List<Bundle> result = null;
        // Returns null, not an empty list, for the base step or an out-of-range step.
        if ((step >= 1) && (this.steps.size() - 1 >= step)) {
            Step stepIdx = this.steps.get(step);
            result = stepIdx.makeParamBundles();
        }
        return result;
    }
}
