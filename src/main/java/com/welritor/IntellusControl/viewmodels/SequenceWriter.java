/*
 * Supplies the per-step data and the fixed command and dataset codes that BaseProgramWriter asks
 * for when it stores a SequenceViewModel. numberOfSteps bounds the step indices. addParameters
 * turns each index into a program name and iteration count read from the same sequence.
 * deleteParameters gives the empty bundle used for the delete.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.services.DatasetParameter;

/**
 * Implements a {@link BaseProgramWriter} for saving the program sequence: the stored sequence is
 * deleted, then each step is added in order with its program name and iteration count.
 */
public class SequenceWriter extends BaseProgramWriter
{
    /** The sequence to be saved */
    private SequenceViewModel sequence;

    /**
     * Constructor.
     * <p>
     * @param sequence The sequence to be saved.
     * @param app The running application instance.
     */
    public SequenceWriter(SequenceViewModel sequence, IntellusControlApplication app)
    {
        super(app);
        // Only the reference is stored, so every later call reads the sequence as it is at that
        // moment.
        this.sequence = sequence;
    }

    /**
     * Returns the number of steps in the sequence being written.
     * <p>
     * @return The number of steps.
     */
    @Override
    protected int numberOfSteps()
    {
        return sequence.numberOfSteps();
    }

    /**
     * Returns the write values for one step: the program to run and how many times.
     * <p>
     * @param index The 1-based step index.
     * <p>
     * @return A {@link Bundle} of write values, or null if there is no step at the index.
     */
    @Override
    protected Bundle addParameters(int index)
    {
        String name = sequence.getNameForStep(index);

        // A step without a name yields null instead of a bundle. The iteration count is read only
        // when a name is present.
        if (name != null)
        {
            Bundle bundle = new Bundle();
            // Each bundle key equals its DatasetParameter's name. The iteration count is sent as
            // decimal text, so 3 becomes "3".
            bundle.putParcelable("Name", new DatasetParameter("Name", name));
            bundle.putParcelable("Iterations",
                                 new DatasetParameter("Iterations", String.valueOf(sequence.getIterationsForStep(index))));
            return bundle;
        }
        return null;
    }

    /**
     * Returns the write values for deleting the sequence. There is only one sequence, so the
     * delete carries no parameters.
     * <p>
     * @return An empty {@link Bundle}.
     */
    @Override
    protected Bundle deleteParameters()
    {
        // A fresh Bundle is returned on every call, so anything a caller adds to it does not reach
        // later deletes.
        return new Bundle();
    }

    /**
     * Returns the add command code.
     * <p>
     * @return The code.
     */
    @Override
    protected int addCommand()
    {
        return 8;
    }

    /**
     * Returns the dataset to write for adding a sequence step.
     * <p>
     * @return The dataset code.
     */
    @Override
    protected int addDataset()
    {
        return 35;
    }

    /**
     * Returns the delete command code.
     * <p>
     * @return The code.
     */
    @Override
    protected int deleteCommand()
    {
        return 15;
    }

    /**
     * Returns the dataset to write for deleting the sequence.
     * <p>
     * @return The dataset code.
     */
    @Override
    protected int deleteDataset()
    {
        // Add and delete target the same dataset and differ only by their command code.
        return 35;
    }
}
