/*
 * Holds one numeric setting as a current value with minimum, maximum and display precision. Values
 * come from dataset tags, chamber input limits, a DatasetParameter, or a "~"-separated string
 * produced by getSerialized. parseDoubleWithoutUnits removes a trailing unit word from the text,
 * so "25.0 %" reads as 25.0, and non-numeric text becomes 0.
 */
package com.welritor.IntellusControl.viewmodels;

import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class SettingUnit {

    private double current;
    private double max;
    private double min;
    private int precision;

    public SettingUnit(DatasetViewModel dataset, String mainTag, String minTag, String maxTag, int precision)
    {

        // Any tag the dataset lacks leaves its field at 0.0. Precision is set even when dataset is
        // null.
        if(dataset != null) {

            if(dataset.hasTag(mainTag)) {
                this.current = parseDoubleWithoutUnits(dataset.getParameter(mainTag).getValue());
            }

            if(dataset.hasTag(minTag))
            {
                this.min = parseDoubleWithoutUnits(dataset.getParameter(minTag).getValue());
            }

            if(dataset.hasTag(maxTag))
            {
                this.max = parseDoubleWithoutUnits(dataset.getParameter(maxTag).getValue());
            }

        }
        this.precision = precision;
    }

    public SettingUnit(double value, double mininmum, double maximum, int precision)
    {
        this.current = value;
        this.max = maximum;
        this.min = mininmum;
        this.precision = precision;
    }

    public SettingUnit(DatasetViewModel dataset, String mainTag, ChamberConfiguration.Inputs chamberInputs, int index) {

        // Limits and precision come from the chamber inputs at index. When dataset is null, every
        // field stays 0.
        if(dataset != null) {

            if(dataset.hasTag(mainTag)) {
                this.current = parseDoubleWithoutUnits(dataset.getParameter(mainTag).getValue());
            }

            this.max = chamberInputs.getMaximum(index);

            this.min = chamberInputs.getMinimum(index);

            this.precision = chamberInputs.getPrecision(index);

        }
    }

    public SettingUnit(DatasetParameter parameter, int precision)
    {
        String currentValue = parameter.getValue();
        String min = parameter.getMinimum();
        String max = parameter.getMaximum();
        this.current = parseDoubleWithoutUnits(currentValue);
        this.min = parseDoubleWithoutUnits(min);
        this.max = parseDoubleWithoutUnits(max);
        this.precision = precision;
    }

    /**
     * Builds a unit whose current value is reported at a different order of magnitude;
     * the current value is divided by magnitude, minimum and maximum are taken as they are.
     * @param parameter
     * @param precision
     * @param magnitude
     */
    public SettingUnit(DatasetParameter parameter, int precision, int magnitude)
    {
        String currentValue = parameter.getValue();
        String min = parameter.getMinimum();
        String max = parameter.getMaximum();
        // Double division, so for example "1500" with magnitude 1000 gives 1.5.
        this.current = parseDoubleWithoutUnits(currentValue) / magnitude;
        this.min = parseDoubleWithoutUnits(min);
        this.max = parseDoubleWithoutUnits(max);
        this.precision = precision;
    }

    public SettingUnit(String serialized)
    {
        // The regex [~] matches a literal "~". Fields are read in the order current, max, min,
        // precision, matching getSerialized.
        String[] values = serialized.split("[~]");
        current = Double.parseDouble(values[0]);
        max = Double.parseDouble(values[1]);
        min = Double.parseDouble(values[2]);
        precision = Integer.parseInt(values[3]);
    }

    /**
     * Example: current 21.5, max 40, min 10, precision 1 gives "21.5~40.0~10.0~1".
     */
    public String getSerialized() {
        return String.valueOf(current) + "~" + String.valueOf(max) + "~" +
                String.valueOf(min) + "~" + String.valueOf(precision);
    }

    public double getCurrentValue() {
        return current;
    }

    public void setCurrentValue(double value)
    {
        this.current = value;
    }

    public double getMaximum() {
        return max;
    }

    public void setMaximum(double maximum)
    {
        this.max = maximum;
    }

    public double getMinimum() {
        return min;
    }

    public void setMinimum(double minimum)
    {
        this.min = minimum;
    }

    public int getPrecision() {
        return precision;
    }

    public static double parseDoubleWithoutUnits(String value)
    {
        // Only the text before the first space is parsed.
        String[] values = value.split(" ");
        double returnValue = 0;
        try {
            returnValue =  Double.parseDouble(values[0]);
        }
        catch(NumberFormatException nfe)
        {
            // not a number; fall back to 0
        }
        return returnValue;
    }

    /**
     * Exact double comparison of current, max and min; precision is ignored. The parameter type is
     * SettingUnit, so this is an overload, not an override of Object.equals.
     */
    public boolean equals(SettingUnit compare)
    {
        return compare.current == this.current &&
                compare.max == this.max &&
                compare.min == this.min;
    }

}
