/*
 * Edits a custom program of two timed steps, using the currentProgram, programListing, writer,
 * timeMode and chamberConfig fields of CustomProgramViewModelBase. loadDataset routes incoming
 * datasets by id. Dataset 31 fills the list of existing program names. Dataset 14 sets the time
 * mode, and the first time it arrives with a listener registered it builds the default program and
 * fires the callback. Dataset 33 goes to the writer that saveNewProgram created, so a save must
 * start before those replies are handled. verifyNewStepTime keeps step 1 earlier than step 2.
 */
package com.welritor.IntellusControl.viewmodels.programcustom;

import android.os.Bundle;
import android.util.Log;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.BaseProgramWriter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

public class TwoStepProgramViewModel extends CustomProgramViewModelBase {

    /**
     * Fired once, after the first time-mode dataset has replaced currentProgram with the default
     * two-step program.
     */
    public interface OnTimeModeLoadedListener{
        public void onTimeModeLoaded();
    }

    public TwoStepProgramViewModel(IntellusControlApplication application){
        super(application);
    }

    private OnTimeModeLoadedListener timeModeListener;
    private boolean timeModeLoaded = false;

    /**
     * A null listener is ignored and an earlier one is kept. The listener must be registered
     * before dataset 14 arrives, because setTimeMode builds the default program only when one is
     * present.
     */
    public void setTimeModeLoadedListener(OnTimeModeLoadedListener listener){
        if(listener != null)
            this.timeModeListener = listener;
    }

    @Override
    public boolean isCurrentProgramEditable(){
        return true;
    }

    @Override
    public boolean changeTime(int step, int hour, int minute) {
        boolean timeSet = false;
        if(programLoaded())
            timeSet = currentProgram.setStepTime(step, hour, minute) != -1;
        return timeSet;
    }

    /**
     * Equal times are refused. If step 2 is at 12:00, then 11:59 is accepted for step 1 but 12:00
     * is not. Any step number other than 1 is checked as step 2. Unlike changeTime, it reads
     * currentProgram without checking programLoaded.
     */
    public boolean verifyNewStepTime(int step, int hour, int minute){
        int otherStep;
        boolean isVerified = true;
        if(step == 1)
            otherStep = 2;
        else
            otherStep = 1;
        Step toVerify = currentProgram.getStep(otherStep);
        int verifyHour = toVerify.getHour();
        int verifyMinute = toVerify.getMinute();
        if(step == 1) {
            if (hour < verifyHour)
                isVerified = true;
            else if (hour == verifyHour) {
                if (minute < verifyMinute) {
                    isVerified = true;
                } else {
                    isVerified = false;
                }
            } else {
                isVerified = false;
            }
        } else {
            if(hour > verifyHour)
                isVerified = true;
            else if(hour == verifyHour){
                if(minute > verifyMinute){
                    isVerified = true;
                } else {
                    isVerified = false;
                }
            } else {
                isVerified = false;
            }
        }
        return isVerified;
    }

    public String getCurrentProgramName(){
        return currentProgram.getName();
    }

    /**
     * Returns false for a null name or one already in programListing. A true result only means
     * writing has begun, and the new writer replaces any earlier one that dataset 33 is routed to.
     */
    public boolean saveNewProgram(String newProgName, BaseProgramWriter.RemoteDeviceListener listener){
        boolean saving = false;
        if(newProgName != null && !programListing.contains(newProgName)){
            Program toSave = currentProgram.deepCopy(newProgName);
            writer = new ProgramWriter(toSave, app);
            writer.beginWriting(listener);
            saving = true;
        }
        return saving;
    }

    /**
     * The times 0:00 and 12:00 already satisfy verifyNewStepTime, so either step can be moved from
     * there. The name is left empty.
     */
    public void resetCurrentProgram(){
        currentProgram = new Program(chamberConfig, "", timeMode);
        currentProgram.addNewStep();
        currentProgram.setStepTime(1, 0, 0);
        currentProgram.addNewStep();
        currentProgram.setStepTime(2, 12, 0);
    }

    @Override
    public boolean loadDataset(DatasetViewModel dataset){
        boolean processed = false;
        if(dataset != null) {
            if (dataset.success()) {
                switch (dataset.getDatasetId()) {
                    case 31:
                        processed = loadProgramListing(dataset);
                        break;
                    case 14:
                        setTimeMode(dataset);
                        break;
                    case 33:
                        Log.i("CustomProgramViewModel", "Recieved alter data");
                        writer.processDataset(dataset);
                    default:
                        break;
                }
            }
        }
        return processed;
    }

    private void setTimeMode(DatasetViewModel dataset){
        if(dataset.hasTag("CM_Step_Type")){
            String timeType = dataset.getParameter("CM_Step_Type").getValue();
            // A value such as "24 Hour" selects mode 0; any other value, or a null one, selects
            // mode 1.
            if(timeType != null && timeType.startsWith("24 Hour")) {
                timeMode = 0;
            } else {
                timeMode = 1;
            }
            // The timeModeLoaded flag means later 14 datasets only update timeMode and do not
            // discard edits by rebuilding the program.
            if(timeModeListener != null && !timeModeLoaded){
                resetCurrentProgram();
                timeModeLoaded = true;
                timeModeListener.onTimeModeLoaded();
            }
        }

    }

    private boolean loadProgramListing(DatasetViewModel dataset) {
        if(dataset != null && dataset.success()){
            for(DatasetParameter param : dataset){
                // A tag like "File_3_Name" splits into File, 3 and Name, and its value is added to
                // the list of names that saveNewProgram checks against.
                String[] splitTag = param.getTag().split("_");
                if(splitTag[0].equals("File") && splitTag[2].equals("Name")){
                    programListing.add(param.getValue());
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean updateParameterForStep(int stepNum, Bundle stepParamBundle){
        if(programLoaded()){
            return currentProgram.updateParameterForStep(stepNum, stepParamBundle);
        } else {
            return false;
        }
    }

    /**
     * Scans the parameter bundles that getStepArgs stores under the prefix plus an index, and
     * returns the first one tagged "Lights". Returns null if no program is loaded, the count or
     * prefix is missing, or no such bundle exists.
     */
    public Bundle getLightsParamArgs(int stepNum){
        if(programLoaded()){
            Bundle stepArgs = null;
            Bundle lightParams = null;
            String paramPrefix = null;
            int numParams = -1;
            stepArgs = getStepArgs(stepNum);
            numParams = stepArgs.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams", -1);
            paramPrefix = stepArgs.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix");
            if(numParams != -1 && paramPrefix != null) {
                for (int index = 0; index < numParams; index++) {
                    Bundle params = stepArgs.getBundle(paramPrefix + index);
                    if (params != null) {
                        if (params.containsKey(StepParameter.KEY_TAG)) {
                            if (params.getString(StepParameter.KEY_TAG).equals("Lights")) {
                                lightParams = params;
                                break;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
            }
            return lightParams;
        }
        return null;
    }


}
