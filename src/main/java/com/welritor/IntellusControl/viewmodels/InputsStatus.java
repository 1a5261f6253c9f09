/*
 * Turns a dataset into per-input readings: each parameter tagged "PV_n" or "SP_n" fills the
 * present value or set point of input n, trimmed to the precision configured for n. Both tag kinds
 * reach the same Input through getInput(prefix, tag), which creates the entry the first time a
 * number appears, so dataset order doesn't matter. A set point whose input is configured read-only
 * is stored as "". Other tags are ignored, and a null dataset leaves no inputs.
 */
package com.welritor.IntellusControl.viewmodels;

import android.util.SparseArray;

import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

/**
 * View model for the inputs status Web Dataset.
 */
public class InputsStatus {
    /**
     * Keyed by the number after the prefix, so "PV_3" and "SP_3" share key 3; numbers need not be
     * contiguous.
     */
    private SparseArray<Input> inputsArray = new SparseArray<>();
    /**
     * Supplies precision and read-only flags per input number, used while parsing and again by
     * formatToPrecision.
     */
    private ChamberConfiguration config;

    public class Input {
        private String presentValue;
        /**
         * Null until an "SP_n" tag for this input is read.
         */
        private String setPoint; // "" if none.
        private int unitsLabelId;

        private Input() {
        }

        public String getPresentValue() {
            return presentValue;
        }

        private void setPresentValue(String value) {
            presentValue = value;
        }

        public String getSetPoint() {
            return setPoint;
        }

        private void setSetPoint(String value) {
            setPoint = value;
        }

        public int getUnitsLabelId() {
            return unitsLabelId;
        }

        private void setUnitsLabelId(int id) {
            unitsLabelId = id;
        }
    }

    public InputsStatus(DatasetViewModel dataset, ChamberConfiguration config) {
        this.config = config;

        if (dataset != null) {
            for (DatasetParameter parameter : dataset) {
                String tag = parameter.getTag();
                if (tag.startsWith("PV_")) {
                    Input input = getInput("PV_", tag);
                    input.setPresentValue(formatToPrecision(parameter, getInputNumber("PV_", tag)));
                } else if (tag.startsWith("SP_")) {
                    Input input = getInput("SP_", tag);
                    int inputNum = getInputNumber("SP_", tag);
                    // If the set-point is read-only then treat as if it doesn't exist. i.e. "".
                    if (config.getInputs().isReadOnly(inputNum)) {
                        input.setSetPoint("");
                    } else {
                        input.setSetPoint(formatToPrecision(parameter, inputNum));
                    }
                }
            }
        }
    }

    protected String formatToPrecision(DatasetParameter parameter, int inputNumber) {
        // Units after the first space are dropped, then decimals are cut, not rounded: "23.456 C"
        // at precision 1 gives "23.4", and at precision 0 gives "23"; a negative precision or a
        // value with no '.' is returned as is.
        String value = getValueWithoutUnits(parameter.getValue());
        int precision = config.getInputs().getPrecision(inputNumber);
        int idot = value.indexOf('.');
        if (idot != -1) {
            if (precision == 0) {
                value = value.substring(0, idot);
            } else if (precision > 0) {
                // A value with fewer decimals than the precision is kept as it is, e.g. "23.4" at
                // precision 2.
                value = value.substring(0, Math.min(value.length(), idot + 1 + precision));
            }
        }
        return value;
    }

    public Input getInput(int inputNumber) {
        return inputsArray.get(inputNumber);
    }

    public boolean hasInput(int inputNumber) {
        return inputsArray.get(inputNumber) != null;
    }

    private Input getInput(String prefix, String tag) {
        Integer inputNumber = getInputNumber(prefix, tag);
        Input input = inputsArray.get(inputNumber);
        if (input == null) {
            input = new Input();
            inputsArray.put(inputNumber, input);
        }
        return input;
    }

    private Integer getInputNumber(String prefix, String tag) {
        // Parses everything after the prefix, so "PV_12" gives 12; a non-numeric suffix throws
        // NumberFormatException.
        return Integer.parseInt(tag.substring(prefix.length()));
    }

    private String getValueWithoutUnits(String value) {
        int spaceIndex = value.indexOf(' ');
        return spaceIndex != -1 ? value.substring(0, spaceIndex) : value;
    }

    /**
     * Indicates the number of active inputs.
     *
     * @return The number of active inputs.
     */
    public int numberOfActiveInputs() {
        // Counts inputs seen in either a "PV_" or an "SP_" tag.
        return inputsArray.size();
    }
}
