package com.welritor.IntellusControl.viewmodels.programcustom;

import android.os.Bundle;

import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.TimeUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.Outputs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Step implements Comparable<Step>
{

    private TimeUnit time;
    private int timeMode;
    private int chamberGeneration;
    /**
     * Keys sort by parameter index, so all SP inputs come before all EO outputs and SP10 sorts
     * after SP9. Every key must be two letters followed by digits or parseInt throws.
     */
    private SortedMap<String, StepParameter> parameters = new TreeMap<>(new Comparator<String>()
    {
        /**
         * Compare two tags by their parameter index.
         */
        @Override
        public int compare(String lhs, String rhs)
        {
            // Subtracting the indices cannot overflow for the small indices these tags produce.
            return valueOf(lhs) - valueOf(rhs);
        }

        /**
         * Return parameter index based on tag.
         */
        public int valueOf(String tag)
        {
            // Produces numbers like SP1=1, SP2=2, etc, EO1=1001, EO2=1002, etc.
            return ((tag.startsWith("EO")) ? 1000 : 0) + Integer.parseInt(tag.substring(2));
        }
    });

    /**
     * Default constructor.
     */
    protected Step()
    {

    }

    /**
     * Constructor with start time.
     * <p>
     * @param hour Start hour.
     * @param minute Start minute.
     */
    protected Step(int hour, int minute)
    {
        this();
        this.time = new TimeUnit(hour, minute);
    }

    /**
     * Returns a deep copy of this step.
     */
    protected Step deepCopy()
    {
        Step result = new Step();
        // TimeUnit is rebuilt from hour and minute so the copy does not share a mutable time with
        // this step.
        result.time = new TimeUnit(time.getHour(), time.getMinute());
        result.timeMode = timeMode;
        result.chamberGeneration = chamberGeneration;
        for (StepParameter p: parameters.values())
        {
            result.parameters.put(p.getTag(), p.deepCopy());
        }
        return result;
    }

    /**
     * Creates a bundle for the step metadata.
     * <p>
     * @return A {@link Bundle} object.
     */
    protected Bundle makeBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.timeMode", timeMode);
        bundle.putInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.hours", time.getHour());
        bundle.putInt("com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.minute", time.getMinute());
        return bundle;
    }

    /**
     * Create parameter bundles adding only those enabled.
     * <p>
     * @return The list of bundles.
     */
    protected List<Bundle> makeParamBundles()
    {
        List<Bundle> result = new ArrayList<>();
        for (String key: parameterNames())
        {
            StepParameter param = parameters.get(key);
            if (param.isEnabled())
            {
                result.add(param.makeBundle());
            }
        }
        return result;
    }

    /**
     * Returns the write values for this step.
     * <p>
     * @return An {@link Bundle} object.
     */
    protected Bundle getWriteValues()
    {
        Bundle bundle = new Bundle();
        // Always add the Time tag.
        DatasetParameter param = new DatasetParameter("Time", String.valueOf(time.getTotalSeconds()));
        bundle.putParcelable("Time", param);
        for (String key: parameters.keySet())
        {
            StepParameter p = parameters.get(key);
            // Setpoints 1 to 3 are added even if they are disabled.
            if (key.equals("SP1") ||
                key.equals("SP2") ||
                key.equals("SP3") ||
                p.isEnabled())
            {
                bundle.putParcelable(key, p.getWriteValue());
            }
        }
        return bundle;
    }

    /**
     * Sets the step start time.
     * <p>
     * @param hour The hour.
     * @param minute The minute.
     */
    protected void setTime(int hour, int minute)
    {
        // Minutes over 59 carry into the hour, e.g. 1:130 becomes 3:10. In 24 hour mode the hour
        // then wraps, e.g. 25 becomes 1. In other modes the hour is not wrapped, and negative
        // values are not adjusted.
        while (minute > 59)
        {
            minute -= 60;
            hour++;
        }
        if (timeMode == 0)
        {
            // Currently in 24 hour mode
            while (hour > 23)
            {
                hour -= 24;
            }
        }
        time.setHour(hour);
        time.setMinutes(minute);
    }

    /**
     * Returns the hour component of the step start time.
     * <p>
     * @return The hour.
     */
    protected int getHour()
    {
        return time.getHour();
    }

    /**
     * Returns the minute component of the step start time.
     * <p>
     * @return The minute.
     */
    protected int getMinute()
    {
        return time.getMinute();
    }

    /**
     * Returns the names of all parameters in the step.
     * <p>
     * @return The parameter names.
     */
    protected Set<String> parameterNames()
    {
        return parameters.keySet();
    }

    /**
     * Returns the requested step parameter.
     * <p>
     * @param name The parameter name.
     * <p>
     * @return The {@link StepParameter}.
     */
    protected StepParameter getParameter(String name)
    {
        return parameters.get(name);
    }

    /**
     * Update a parameter from a {@link Bundle}.
     * <p>
     * @param bundle Bundle containing the update.
     * <p>
     * @return <code>true</code> if parameter was correctly updated.
     */
    protected boolean updateParameter(Bundle bundle)
    {
        String tag = bundle.getString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag");
        if (tag == null)
        {
            return false;
        }
        else
        {
            // A tag that is not a parameter of this step makes get return null and throws.
            return parameters.get(tag).update(bundle);
        }
    }

    /**
     * Make a new step with default parameters.
     * <p>
     * @param configuration The chamber configuration providing inputs and outputs.
     * @param timeMode The time mode.
     * <p>
     * @return The new step.
     */
    protected static Step makeBaseStep(ChamberConfiguration configuration, int timeMode)
    {
        Step step = new Step();
        step.chamberGeneration = configuration.getGeneration();
        step.timeMode = timeMode;
        // New steps start at 23:59.
        step.time = new TimeUnit(23, 59);
        // add the inputs
        ChamberConfiguration.Inputs inputs = configuration.getInputs();
        for (int i = 1; i <= inputs.numberOfInputs(); i++)
        {
            String key = "SP" + i;
            int value = getDefaultValueForInput(i, configuration);
            StepParameter param = new StepParameter(key, value,
                                                    inputs.getMinimum(i), inputs.getMaximum(i),
                                                    inputs.getPrecision(i));
            // An input is editable in the step only when it is enabled and not read only on the
            // chamber.
            param.setEnabled(inputs.isEnabled(i) && !inputs.isReadOnly(i));
            step.parameters.put(key, param);
        }
        // add the outputs
        Outputs outputs = configuration.getOutputs();
        for (int i = 1; i <= outputs.numberOfOutputs(); i++)
        {
            int type = outputs.getType(i);
            String key = "EO" + i;
            switch (type)
            {
            case 0:
                StepParameter param = new StepParameter(key, false);
                step.parameters.put(key, param);
                break;

            // Output types 1 and 2 get the same on/off parameter as type 0. Other types are left
            // out of the step.
            case 1:
            case 2:
                param = new StepParameter(key, false);
                step.parameters.put(key, param);
                break;

            case 3:
                // Numeric output from 0 to 100
                param = new StepParameter(key, 0d, 0d, 100d, 1);
                step.parameters.put(key, param);
                break;

            default:

            }   // end-switch
        }   // end-for
        return step;
    }

    /**
     * Returns the default value for the specified input. For input 1, 24 when
     * the chamber units are 0, otherwise 75. For input 2, 70. For all other
     * inputs the value is zero.
     * <p>
     * @param inputNumber 1-based input number.
     * @param chamberConfiguration Configuration providing the units.
     * <p>
     * @return Default value.
     */
    private static int getDefaultValueForInput(int inputNumber, ChamberConfiguration chamberConfiguration)
    {
        if (inputNumber == 1)
        {
            // Input 1 is temperature
            int tempUnit = chamberConfiguration.getUnits();
            if (tempUnit == 0)
            {
                return 24;
            }
            return 75;
        }
        if (inputNumber == 2)
        {
            // Input 2 is humidity
            return 70;
        }
        return 0;
    }

    /**
     * Returns the absolute difference between the two steps' values for one numeric parameter,
     * e.g. 24 and 30 give 6. Both steps must have that parameter.
     */
    protected double compareStepParam(Step step, String inputTag)
    {
        double thisValue = getParameter(inputTag).getNumericValue().getCurrentValue();
        double otherValue = step.getParameter(inputTag).getNumericValue().getCurrentValue();

        double result = Math.abs(thisValue - otherValue);
        return result;
    }

    /**
     * Steps are ordered by start time only, so two steps with the same time compare as equal.
     */
    @Override
    public int compareTo(Step step)
    {
        return time.compareTo(step.time);
    }
}
