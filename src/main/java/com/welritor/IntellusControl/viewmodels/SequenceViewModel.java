/*
 * Holds an editable list of sequence steps (program name plus iteration count) keyed 1..n in a
 * SparseArray. The list is read from a dataset's Step_i tags. Every edit first takes a deep-copy
 * snapshot once, so restoreFromSnapshot can undo all edits since the last load or discard.
 * saveSequence drops the snapshot and hands the steps to a SequenceWriter, and dataset 35 replies
 * passed to loadDataset are forwarded to that writer.
 */
package com.welritor.IntellusControl.viewmodels;

import android.util.SparseArray;

import com.welritor.IntellusControl.IntellusControlApplication;

public class SequenceViewModel {

    private SequenceWriter writer;
    private SparseArray<SequenceStep> sequence = new SparseArray<>();
    /**
     * Null until the first edit; afterwards it holds the steps as they were before editing.
     */
    private SparseArray<SequenceStep> sequenceSnapshot;

    public SequenceViewModel(DatasetViewModel dataset)
    {
        if (dataset != null && dataset.success()) {
            // Reads Step_1, Step_2, … and stops at the first index missing either its name or
            // iterations tag, so keys stay contiguous from 1. A non-integer iterations value
            // throws NumberFormatException.
            int i = 1;
            while(true) {
                String nameTag = "Step_" + i + ":Name";
                String iterationsTag = "Step_" + i + ":Iterations";

                if(dataset.hasTag(nameTag) && dataset.hasTag(iterationsTag))
                {
                    String name = dataset.getParameter(nameTag).getValue();
                    String iterationsValue = dataset.getParameter(iterationsTag).getValue();
                    int iterations = Integer.parseInt(iterationsValue);
                    SequenceStep stepItem = new SequenceStep(name, iterations);
                    sequence.put(i, stepItem);
                    i++;
                }
                else {
                    break;
                }

            }
        }
    }

    public int numberOfSteps()
    {
        return sequence != null ? sequence.size() : 0;
    }

    public String getNameForStep(int step)
    {
        String name = null;
        if(rangeCheck(step)) {
            name = sequence.get(step).programName;
        }
        return name;
    }

    public int getIterationsForStep(int step)
    {
        int iterations = 0;
        if(rangeCheck(step)) {
            iterations = sequence.get(step).iterations;
        }
        return iterations;
    }

    public boolean addStep(String programName)
    {

        beginSnapshotIfNeeded();

        // The new key is size + 1, which relies on keys being contiguous 1..n. For example, 3
        // steps gives key 4. New steps start with 1 iteration.
        int lastStep = sequence.size() + 1;
        sequence.put(lastStep, new SequenceStep(programName, 1));
        return true;
    }

    public boolean clearSteps()
    {
        beginSnapshotIfNeeded();
        sequence.clear();
        return true;
    }

    public boolean deleteStep(int step)
    {
        if(rangeCheck(step)) {
            beginSnapshotIfNeeded();
            // Shifts later steps down one key, then drops the last key. Example: deleting 2 of 4
            // copies 3→2 and 4→3, then removes 4.
            for(int i = step; i < sequence.size(); i++)
            {
                sequence.put(i, sequence.get(i + 1));
            }
            sequence.remove(sequence.size());
            return true;
        }
        return false;
    }

    public boolean setStepName(int step, String programName) {
        if (rangeCheck(step)) {
            beginSnapshotIfNeeded();
            sequence.get(step).programName = programName;
            return true;
        }
        return false;
    }

    public boolean setStepIterations(int step, int iterations) {
        if (rangeCheck(step)) {
            beginSnapshotIfNeeded();
            sequence.get(step).iterations = iterations;
            return true;
        }
        return false;
    }

    /**
     * A step is in range exactly when its key is present, which with contiguous keys means
     * 1..size.
     */
    private boolean rangeCheck(int step)
    {
        SequenceStep stepItem = sequence.get(step);
        return stepItem != null;
    }

    private void beginSnapshotIfNeeded()
    {
        // Only the first edit after a load or discard copies the steps. deepCopy gives new step
        // objects, so later field edits do not reach the snapshot.
        if(sequenceSnapshot == null) {
            sequenceSnapshot = new SparseArray<>(sequence.size());
            for(int i = 0; i < sequence.size(); i++)
            {
                int key = sequence.keyAt(i);
                sequenceSnapshot.put(key, sequence.get(key).deepCopy());
            }
        }
    }

    public void discardSnapshot()
    {
        sequenceSnapshot = null;
    }

    public boolean restoreFromSnapshot()
    {
        if(sequenceSnapshot == null)
        {
            return false;
        }

        sequence = sequenceSnapshot;
        return true;
    }

    public void saveSequence(BaseProgramWriter.RemoteDeviceListener remoteDeviceListener, IntellusControlApplication app)
    {
        discardSnapshot();
        writer = new SequenceWriter(this, app);
        // With no steps the writer only deletes; otherwise it writes the steps.
        if(this.numberOfSteps() > 0) {
            writer.beginWriting(remoteDeviceListener);
        }
        else
        {
            writer.deleteOnly(remoteDeviceListener);
        }
    }

    public void loadDataset(DatasetViewModel dataset)
    {
        // writer is only created by saveSequence, so this must not receive dataset 35 before
        // saveSequence has run.
        if(dataset != null && dataset.success() && dataset.getDatasetId() == 35)
        {
            writer.processDataset(dataset);
        }
    }

    public class SequenceStep
    {
        String programName;
        int iterations;

        public SequenceStep(String name, int iterations)
        {
            this.programName = name;
            this.iterations = iterations;
        }

        public SequenceStep deepCopy()
        {
            return new SequenceStep(programName, iterations);
        }
    }

}
