package com.welritor.IntellusControl.viewmodels.programcustom;

import android.os.Bundle;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.BaseProgramWriter;

/**
 * Implements a {@link BaseProgramWriter} for saving and deleting programs.
 */
public class ProgramWriter extends BaseProgramWriter
{
    /** The program to be saved */
    private Program program;

    /**
     * Constructor.
     * <p>
     * @param program The program to be saved.
     * @param app The running application instance.
     */
    public ProgramWriter(Program program, IntellusControlApplication app)
    {
        super(app);
        // The writer keeps a deep copy, so edits to the caller's program after construction are
        // not written.
        this.program = program.deepCopy(program.getName());
    }

    /**
     * Returns the number of steps in the program being written.
     * <p>
     * @return The number of steps.
     */
    @Override
    protected int numberOfSteps()
    {
        return program.numberOfSteps();
    }

    /**
     * Returns the write values for the current step.
     * <p>
     * @param index The step index.
     * <p>
     * @return A {@link Bundle} of write values.
     */
    @Override
    protected Bundle addParameters(int index)
    {
        Bundle bundle;

        // Step indices follow Program.getStep. Returning null marks an index with no step.
        Step step = program.getStep(index);

        if (step != null)
        {
            bundle = step.getWriteValues();
            // Every step bundle carries the program name under "File" so each step is written to
            // the program it belongs to.
            bundle.putParcelable("File",
                                 new DatasetParameter("File", program.getName()));
            return bundle;
        }
        return null;
    }

    /**
     * Returns the write values for deleting a program.
     * <p>
     * @return A {@link Bundle} of write values.
     */
    @Override
    protected Bundle deleteParameters()
    {
        Bundle bundle = new Bundle();

        String fileName = program.getName();

        // Without a program name there is nothing to delete, so null is returned instead of a
        // bundle.
        if (fileName != null)
        {
            bundle.putParcelable("Name", new DatasetParameter("Name", fileName));
            return bundle;
        }
        return null;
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
     * Returns the dataset to write for saving a program.
     * <p>
     * @return The dataset code.
     */
    @Override
    protected int addDataset()
    {
        return 33;
    }

    /**
     * Returns the delete command code.
     * <p>
     * @return The code.
     */
    @Override
    protected int deleteCommand()
    {
        return 9;
    }

    /**
     * Returns the dataset to write for deleting a program or step.
     * <p>
     * @return The dataset code.
     */
    @Override
    protected int deleteDataset()
    {
        return 33;
    }
}
