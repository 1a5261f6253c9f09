package com.welritor.IntellusControl.viewmodels.programcustom;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.BaseProgramWriter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.ModeStatus;

import java.util.List;
import java.util.TreeMap;

public class CustomProgramViewModel extends CustomProgramViewModelBase {
    private boolean sequenceRunning;
    private String runningProgram;
    private TreeMap<String, Program> programs = new TreeMap<>();

    private Program currentProgramSnapshot;

    private ArrayAdapter<String> programListAdapter;

    public CustomProgramViewModel(IntellusControlApplication app) {
        super(app);
    }

    private List<String> programListing() {
        generateListing();
        return programListing;
    }

    private void generateListing() {
        generateListing(true);
    }

    private void generateListing(boolean showChooseHint) {
        programListing.clear();
        // The "Choose..." hint comes first, ahead of the sorted names, so position 0 in the
        // adapter is not a program while nothing is selected.
        if (showChooseHint && currentProgram == null) {
            programListing.add("Choose...");
        }
        // TreeMap keys come back sorted, so the list is always in alphabetical order.
        programListing.addAll(programs.keySet());

        // notify of changes if an adapter has already been created for the list
        if (programListAdapter != null) {
            programListAdapter.notifyDataSetChanged();
        }
    }

    public ArrayAdapter<String> getProgramListAdapter(Context context, int layout) {
        if (programListAdapter == null) {
            // The adapter wraps the programListing list itself, so generateListing must change
            // that same list in place and then notify it.
            programListAdapter = new ArrayAdapter<>(context,
                    layout, this.programListing());
        }
        return programListAdapter;
    }

    // returns false when the added step has 0:0 time (the step is removed again)
    // adds a step to the current program with default parameters
    public boolean addStep() {
        if (programLoaded()) {
            beginSnapshotIfNeeded();
            Bundle step = currentProgram.addNewStep();
            int hours = step.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.hours");
            int minute = step.getInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.minute");
            // A fresh step at 0:0 is dropped again unless it is the only step, so a program always
            // keeps at least one step.
            if (hours == 0 && minute == 0 && currentProgram.numberOfSteps() > 1) {
                // Steps are numbered from 1, so numberOfSteps() is the number of the step just
                // appended.
                this.currentProgram.deleteStep(currentProgram.numberOfSteps());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Delete a step from the current program
     */
    public boolean deleteStep(int stepNumber) {
        if (programLoaded()) {
            Log.i("CustomProgramViewModel", "delete step " + stepNumber);
            beginSnapshotIfNeeded();
            return currentProgram.deleteStep(stepNumber);
        }
        return false;
    }

    /**
     * @return Number of steps in the current program
     */
    public int numberOfSteps() {
        if (programLoaded()) {
            return currentProgram.numberOfSteps();
        }
        return 0;
    }

    /**
     * Passes changes to time along to model
     *
     * @param step
     * @param hours
     * @param minutes
     * @return true if the time change was successfully handled
     */
    @Override
    public boolean changeTime(int step, int hours, int minutes) {
        if (programLoaded()) {
            beginSnapshotIfNeeded();
            int timeChange = currentProgram.setStepTime(step, hours, minutes);
            // setStepTime returns -1 to signal that the change was rejected.
            return timeChange != -1;
        }
        return false;
    }

    /**
     * Creates a new program and adds it to the program listing
     * @param name Name of program.  Must not already exist in program listing.
     * @return true if a new program is created
     */
    public boolean newProgram(String name) {
        if (name == null || programs.containsKey(name)) {
            return false;
        }

        // The undo snapshot belongs to the current program, so it is dropped whenever a different
        // program is created, selected, copied, saved or deleted.
        discardSnapshot();
        Program newProgram = new Program(chamberConfig, name, timeMode);
        newProgram.addNewStep();
        programs.put(name, newProgram);

        generateListing();
        return true;
    }

    /**
     * Begins program deletion if the current program is not null
     * Current program is set to null when deleted
     *
     * @param listener
     * @return true if deletion begins
     */
    public boolean deleteCurrentProgram(BaseProgramWriter.RemoteDeviceListener listener) {
        if (!programLoaded()) {
            return false;
        }

        final String name = currentProgram.getName();
        boolean deleteResult = deleteProgram(name, listener);
        if (deleteResult) {
            setCurrentProgram(null);
            generateListing();
        }
        return deleteResult;
    }

    /**
     * Deletes the program with name and starts writing the deletion to the device.
     * The program will be removed from the local program listing.
     *
     * @param name  Name of the program to be deleted on the device
     * @param listener
     * @return True if the deletion was started
     */
    private boolean deleteProgram(String name, BaseProgramWriter.RemoteDeviceListener listener) {
        if (name == null || !programs.containsKey(name)) {
            return false;
        }

        discardSnapshot();
        // Each delete, copy or save replaces the previous writer. Any alter-data reply after that
        // goes to the new writer.
        writer = new ProgramWriter(programs.get(name), app);
        writer.deleteOnly(listener);

        // The entry is removed locally right away, before the device deletion has finished.
        programs.remove(name);
        generateListing();
        return true;
    }

    /**
     * Sets a loaded program as current to be edited
     * @param name The name of the program to be edited
     * @return true if the program is successfully set as current
     */
    public boolean setCurrentProgramByName(String name) {
        if (name == null || !programs.containsKey(name)) {
            return false;
        }

        discardSnapshot();
        // This may set currentProgram to null when the name came from the listing but its steps
        // have not been loaded yet.
        setCurrentProgram(programs.get(name));

        // no "Choose..." entry once a program is selected
        generateListing(false);
        return true;
    }

    // copies current program to a new name
    // returns true if a copy is made
    public boolean copyCurrentProgram(String newName, BaseProgramWriter.RemoteDeviceListener listener) {
        if (newName == null || programs.containsKey(newName)) {
            return false;
        }

        discardSnapshot();
        // This relies on a current program being set; unlike newProgram, there is no programLoaded
        // check here.
        programs.put(newName, currentProgram.deepCopy(newName));
        writer = new ProgramWriter(programs.get(newName), app);
        writer.beginWriting(listener);
        generateListing();
        return true;
    }

    // writes program to device
    public void saveCurrentProgram(BaseProgramWriter.RemoteDeviceListener listener) {
        discardSnapshot();
        // The highlight is cleared so the saved copy is written without it.
        currentProgram.clearHighlight();

        writer = new ProgramWriter(currentProgram, app);
        writer.beginWriting(listener);
    }

    @Override
    public boolean loadDataset(DatasetViewModel dataset) {
        if (dataset != null && dataset.success()) {
            switch (dataset.getDatasetId()) {
                case 14: // mode status
                    setCurrentProgramEditable(dataset);
                    setTimeMode(dataset);
                    // Mode status only updates state and does not count as a loaded listing, so it
                    // returns false.
                    return false;
                case 31: // program listing
                    return loadProgramListing(dataset);
                case 33:
                    // alter data
                    Log.i("CustomProgramViewModel", "Recieved alter data");
                    // The writer is only set by save, copy or delete. This dataset is passed to
                    // whichever writer was created last.
                    writer.processDataset(dataset);
                    return false;
            }
        }

        return false;
    }

    /**
     * Sets the time mode based on the step type reported in dataset 14
     *
     * @param DS14 The dataset 14 model
     */
    private void setTimeMode(DatasetViewModel DS14) {
        if (DS14.hasTag("CM_Step_Type")) {
            String stepType = DS14.getParameter("CM_Step_Type").getValue();
            // A step type beginning with "24 Hour" selects time mode 0; any other value, including
            // null, selects 1. If the tag is absent, the previous mode is kept.
            if (stepType != null && stepType.startsWith("24 Hour")) {
                timeMode = 0;
            } else {
                timeMode = 1;
            }
        }
    }

    private void setCurrentProgramEditable(DatasetViewModel DS14) {
        ModeStatus modeStatus = new ModeStatus(DS14);

        int modeType = modeStatus.getModeType();
        // mode type 4: sequence running, 3: program running
        this.sequenceRunning = (modeType == 4);
        if (modeType == 3) {
            this.runningProgram = modeStatus.getProgramName();
        } else {
            this.runningProgram = null;
        }
    }

    public LoadProgramResults loadProgramFromDevice(DatasetViewModel dataset) {
        if (dataset != null && dataset.success() && dataset.hasTag("File_Name")) {
            String programName = dataset.getParameter("File_Name").getValue();
            Program program = programs.get(programName);
            // A name already in the listing maps to null, so a new Program is made and stored
            // here. If the program name is null, program stays null and the next line throws.
            if (program == null && programName != null) {
                program = new Program(chamberConfig, programName, timeMode);
                programs.put(programName, program);
            }

            return program.loadProgramSteps(dataset, chamberConfig);
        }
        // When the dataset is invalid, an empty result with getMore false tells the caller to stop
        // asking for more steps.
        LoadProgramResults result = new LoadProgramResults(this.chamberConfig);
        result.getMore = false;
        return result;
    }

    private boolean loadProgramListing(DatasetViewModel dataset) {
        if (dataset != null && dataset.success()) {
            for (DatasetParameter p : dataset) {
                String[] tagTokens = p.getTag().split("_");
                // Only tags shaped like File_<x>_Name count as program names. A tag with fewer
                // than three underscore-separated parts fails at tagTokens[2] unless its first
                // token differs from "File".
                if (tagTokens[0].equals("File") && tagTokens[2].equals("Name")) {
                    // Names from the listing are stored with a null Program, so programs.get(name)
                    // may return null until loadProgramFromDevice fills the entry in.
                    programs.put(p.getValue(), null);
                }
            }
            generateListing();
            return true;
        } else {
            return false;
        }
    }

    // Setup undo by recording the current state before the first change.
    private void beginSnapshotIfNeeded() {
        // Only the state before the first edit is kept; later edits leave the snapshot alone, so
        // undo returns to the state before the whole edit session.
        if (currentProgramSnapshot == null && programLoaded()) {
            String snapshotName = currentProgram.getName();
            // The copy keeps the same name so that setCurrentProgram can put it back under the
            // original key when restoring.
            currentProgramSnapshot = currentProgram.deepCopy(snapshotName);
        }
    }

    public void discardSnapshot() {
        currentProgramSnapshot = null;
        if (currentProgram != null) currentProgram.clearHighlight();
    }

    // Restore a program to the last undo snapshot if one exists.
    // Snapshot is valid when not null.
    // True when restore happened.
    public boolean restoreFromSnapshot() {
        if (currentProgramSnapshot == null) {
            return false;
        } else {
            // This replaces the edited program in the map with the snapshot. The snapshot object
            // itself becomes current, and later edits change it until the next discardSnapshot.
            setCurrentProgram(currentProgramSnapshot);
            return true;
        }
    }

    private void setCurrentProgram(Program newProgram) {
        this.currentProgram = newProgram;
        if (newProgram != null) {
            this.programs.put(newProgram.getName(), this.currentProgram);
        }
    }

    @Override
    public boolean updateParameterForStep(int step, Bundle data) {
        if (programLoaded()) {
            beginSnapshotIfNeeded();
            return currentProgram.updateParameterForStep(step, data);
        } else {
            return false;
        }
    }

    @Override
    public boolean isCurrentProgramEditable() {
        boolean editable = true;
        // A running sequence blocks editing of every program. A running program blocks only the
        // program with the same name.
        if (sequenceRunning) {
            editable = false;
        } else if (runningProgram != null && currentProgram != null && this.runningProgram.equals(this.currentProgram.getName()))
            editable = false;
        Log.i("CustomProgramViewModel", "isCurrentProgramEditable: " + editable);
        return editable;
    }
}
