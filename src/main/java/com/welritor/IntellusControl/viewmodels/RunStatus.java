/*
 * Backs the run screen. It fills program, sequence-step and iteration lists from datasets 31 and
 * 34 and tracks the running mode from dataset 14. It sends run commands as writes to datasets 36
 * and 37. A write reply on 36 or 37 schedules a re-read of dataset 14 one second later. That read
 * lands in loadMode, which reports the mode through RunStatusListener. The spinner adapters wrap
 * the same lists that the loaders clear and refill, so the adapters must be created before
 * datasets 31 and 34 arrive.
 */
package com.welritor.IntellusControl.viewmodels;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.R;

import java.util.ArrayList;
import java.util.List;

public class RunStatus extends BaseStatus {

    /**
     * Each adapter is created lazily by its getter around the matching list below. The loaders
     * call notifyDataSetChanged on it without a null check.
     */
    private ArrayAdapter<String> programNameAdapter;
    private ArrayAdapter<String> sequenceNameAdapter;
    private ArrayAdapter<String> sequenceIterationAdapter;
    private String selectedProgram;
    /**
     * A 1-based step number when set by SequenceStepListener (position + 1). setSequenceStep
     * stores its argument unchanged.
     */
    private int selectedSequenceStep;
    private String selectedSequenceStepName;
    private int selectedSequenceIteration;
    private IntellusControlApplication app;
    private List<String> programNames = new ArrayList<>();
    private List<String> sequenceNames = new ArrayList<>();
    private List<String> sequenceIterations = new ArrayList<>();
    private SequenceViewModel sequence;
    private ModeStatus currentMode;
    private String successMessage;
    /**
     * While set, a mode-0 reply starts the sequence instead of being reported, and announceSuccess
     * returns false.
     */
    private boolean inSequenceWorkAround = false;
    private RunStatusListener listener;

    public RunStatus(IntellusControlApplication app) {
        this.app = app;
    }

    public void setRunStatusListener(RunStatusListener listener)
    {
        this.listener = listener;
    }

    public void loadDataset(DatasetViewModel dataset, IntellusControlApplication app) {
        if (dataset != null && dataset.success()) {
            // Datasets with other ids and failed datasets are ignored.
            switch (dataset.getDatasetId()) {
                case 14:
                    loadMode(dataset);
                    break;
                case 31:
                    loadProgram(dataset);
                    break;
                case 34:
                    loadSequence(dataset);
                    break;
                case 36:
                case 37:
                    // Replies to run writes do not carry the new mode, so the mode is read again.
                    requestModeUpdate();
                    break;
            }
        }
    }

    private void requestModeUpdate() {
        // A Handler built with no arguments posts to the calling thread's Looper, so this must run
        // on a thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                app.sendReadRequest(14, 1);
            }
        }, 1000);

    }

    public List<Pair<Integer, Integer>> getRequiredDatasetList() {
        List<Pair<Integer, Integer>> requiredDatasets = new ArrayList<>();
        requiredDatasets.add(new Pair<>(31, 4));
        requiredDatasets.add(new Pair<>(34, 14));
        // Matches the read issued by requestModeUpdate.
        requiredDatasets.add(new Pair<>(14, 1));
        return requiredDatasets;
    }

    private void loadMode(DatasetViewModel dataset) {
        currentMode  = new ModeStatus(dataset);
        if(listener != null)
        {

            int mode = currentMode.getModeType();
            // Clears the flag before calling runSequence, so this redirect fires once per flag
            // set.
            if(mode == 0 && inSequenceWorkAround == true)
            {
                inSequenceWorkAround = false;
                runSequence();
                return;
            }

            // Run types 0–2 (manual, diurnal, DLI, as sent by the run listeners) need no name.
            // Higher types pass the mode string from the dataset.
            if(mode == 0 || mode == 1 || mode == 2)
            {
                listener.setCurrentlyRunningProgram(mode,"");
            }
            else
            {
                listener.setCurrentlyRunningProgram(mode,currentMode.getModeString());
            }
        }
    }

    private void loadSequence(DatasetViewModel dataset) {
        sequence = new SequenceViewModel(dataset);
        sequenceNames.clear();
        // Steps are keyed 1..n in SequenceViewModel, so the list index is one less than the step
        // number.
        for (int i = 1; i <= sequence.numberOfSteps(); i++) {
            sequenceNames.add(sequence.getNameForStep(i));
        }
        sequenceNameAdapter.notifyDataSetChanged();
    }

    private void loadProgram(DatasetViewModel dataset) {
        programNames.clear();
        programNames.addAll(ProgramList.parsePrograms(dataset));
        programNameAdapter.notifyDataSetChanged();
    }

    public ArrayAdapter<String> getProgramNameAdapter(Context context) {
        if (programNameAdapter == null) {
            programNameAdapter = new ArrayAdapter<>(context, R.layout.run_adapter_text, programNames);
        }
        return programNameAdapter;
    }

    public ArrayAdapter<String> getSequenceNameAdapter(Context context) {
        if (sequenceNameAdapter == null) {
            sequenceNameAdapter = new ArrayAdapter<>(context, R.layout.run_adapter_text, sequenceNames);
        }
        return sequenceNameAdapter;
    }

    public ArrayAdapter<String> getSequenceIterationAdapter(Context context) {
        if (sequenceIterationAdapter == null) {
            sequenceIterationAdapter = new ArrayAdapter<>(context, R.layout.run_adapter_text, sequenceIterations);
        }
        return sequenceIterationAdapter;
    }

    @Override
    public Bundle getWriteBundle() {
        return null;
    }

    public void setSequenceStep(int position)
    {
        selectedSequenceStep = position;
    }

    public void setSequenceIteration(int position)
    {
        selectedSequenceIteration = position;
    }

    public AdapterView.OnItemSelectedListener getProgramListener()
    {
        return new ProgramListener();
    }

    private class ProgramListener implements AdapterView.OnItemSelectedListener
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getItemAtPosition(position);
            if(item instanceof String)
            {
                selectedProgram = (String)item;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public AdapterView.OnItemSelectedListener getSequenceStepListener()
    {
        return new SequenceStepListener();
    }

    private class SequenceStepListener implements AdapterView.OnItemSelectedListener
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Assumes the selected view is a TextView, as produced by the run_adapter_text layout.
            // The name is taken from the displayed text.
            TextView textView = (TextView)view;
            selectedSequenceStepName = textView.getText().toString();
            selectedSequenceStep = position + 1;
            // Rebuilds the iteration choices as "1".."n" for the chosen step. This needs
            // loadSequence to have run and the iteration adapter to exist.
            sequenceIterations.clear();
            int numberOfIterations = sequence.getIterationsForStep(selectedSequenceStep);
            for(int i = 1; i <= numberOfIterations; i++)
            {
                sequenceIterations.add(String.valueOf(i));
            }
            sequenceIterationAdapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public AdapterView.OnItemSelectedListener getSequenceIterationListener()
    {
        return new SequenceIterationListener();
    }

    private class SequenceIterationListener implements AdapterView.OnItemSelectedListener
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedSequenceIteration = position + 1;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public View.OnClickListener getRunManualListener()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each run action writes a command code to dataset 36 (or 37 for sequences). It
                // records the text later returned by getSuccessfulModeRunMessage, then tells the
                // listener the run type: 0 manual, 1 diurnal, 2 DLI, 3 program, 4 sequence.
                app.sendWriteMessage(null, 36, 10);
                successMessage = "Manual mode successfully started";
                if(listener != null)
                {
                    listener.setCurrentlyRunningProgram(0,"");
                }
            }
        };
    }

    public View.OnClickListener getRunDiurnalListener()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.sendWriteMessage(null, 36, 11);
                successMessage = "Diurnal mode successfully started";
                if(listener != null)
                {
                    listener.setCurrentlyRunningProgram(1,"");
                }
            }
        };
    }

    public void runDiurnal() {
        app.sendWriteMessage(null, 36, 11);
        successMessage = "Diurnal mode successfully started";
        if (listener != null) {
            listener.setCurrentlyRunningProgram(1, "");
        }
    }


    public View.OnClickListener getRunDliListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.sendWriteMessage(null, 36, 12);
                successMessage = "DLI mode successfully started";
                if(listener != null)
                {
                    listener.setCurrentlyRunningProgram(2,"");
                }
            }
        };
    }

    public void runDli()
    {
        app.sendWriteMessage(null, 36, 12);
        successMessage = "DLI mode successfully started";
        if(listener != null)
        {
            listener.setCurrentlyRunningProgram(2,"");
        }
    }

    public View.OnClickListener getRunProgramListener()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // selectedProgram stays null until the program spinner fires onItemSelected.
                addWriteParameter(bundle, "Name", selectedProgram);
                app.sendWriteMessage(bundle, 36, 6);
                successMessage = "Custom Program successfully started";
                if(listener != null)
                {
                    listener.setCurrentlyRunningProgram(3,selectedProgram);
                }
            }
        };
    }

    public void runProgram()
    {
        Bundle bundle = new Bundle();
        addWriteParameter(bundle, "Name", selectedProgram);
        app.sendWriteMessage(bundle, 36, 6);
        successMessage = "Custom Program successfully started";
        if(listener != null)
        {
            listener.setCurrentlyRunningProgram(3,selectedProgram);
        }
    }

    public View.OnClickListener getRunSequenceListener()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSequence();
            }
        };
    }

    public void runThisSequence()
    {
        runSequence();
    }

    protected void runSequence()
    {
        if(listener != null)
        {
            // The listener is told before the write is sent. A null name marks a sequence run.
            listener.setCurrentlyRunningProgram(4,null);
        }
        Bundle bundle = new Bundle();
        // Both values are sent as decimal strings of the currently stored selections.
        addWriteParameter(bundle, "Step", String.valueOf(selectedSequenceStep));
        addWriteParameter(bundle, "Iteration", String.valueOf(selectedSequenceIteration));
        app.sendWriteMessage(bundle, 37, 13);
        successMessage = "Sequence successfully started";
    }

    public boolean announceSuccess()
    {
        if(inSequenceWorkAround == true)
        {
            return false;
        }

        return true;
    }

    public CharSequence getSuccessfulModeRunMessage()
    {
        return this.successMessage;
    }

    public interface RunStatusListener
    {
        void setCurrentlyRunningProgram(int runType, String chambername);
    }

    /**
     * Ties two settings together. The provided setting's minimum becomes the overriding setting's
     * current value, and the overriding setting's maximum becomes the provided setting's current
     * value. Example: provided 40 and overriding 10 give provided min 10 and overriding max 40. If
     * either is null, nothing changes.
     */
    protected void setAlarmBounds(SettingUnit providedParameter, SettingUnit overridingParameter)
    {
        if(providedParameter == null || overridingParameter == null)
        {
            return;
        }

        providedParameter.setMinimum(overridingParameter.getCurrentValue());
        overridingParameter.setMaximum(providedParameter.getCurrentValue());
    }
}
