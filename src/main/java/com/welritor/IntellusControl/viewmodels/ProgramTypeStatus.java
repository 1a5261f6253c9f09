/*
 * Reads the program type from a dataset and reduces the device's text to one of a fixed list of
 * choices. It then holds the user's choice and turns it into a write bundle. A status built
 * without the tag has a null type and writes nothing.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Program type of the chamber (dataset 70): whether program steps start at a time of day
 * ("24 Hour") or after an elapsed time ("Elapsed").
 */
public class ProgramTypeStatus extends BaseStatus {
    private static final String TAG_PROGRAM_TYPE = "Program_Type";

    /**
     * The types the user can choose. The device's texts are matched by their start, the way the step
     * type is read elsewhere ("24 Hour..." is time of day, "Elapsed..." elapsed time).
     */
    public static ArrayList<String> ALL_TYPES = new ArrayList<>(Arrays.asList("24 Hour", "Elapsed"));

    private String type;

    public ProgramTypeStatus(DatasetViewModel viewModel) {
        // A null view model or an absent tag leaves type null, so getWriteBundle returns an empty
        // bundle.
        if (viewModel != null && viewModel.hasTag(TAG_PROGRAM_TYPE)) {
            String value = viewModel.getParameter(TAG_PROGRAM_TYPE).getValue();
            type = value;
            if (value != null) {
                for (String known : ALL_TYPES) {
                    // Matching is by trimmed prefix against the list in order, so "  Elapsed time"
                    // becomes "Elapsed". A text that matches neither entry keeps its untrimmed
                    // form from the line above.
                    if (value.trim().startsWith(known)) {
                        type = known;
                        break;
                    }
                }
            }
        }
    }

    /**
     * @return One of ALL_TYPES, the device's own text if it matches none, or null if not read.
     */
    public String getType() {
        return type;
    }

    /**
     * A null type (nothing selected) keeps the type read from the device.
     */
    public void setType(String type) {
        if (type != null) {
            this.type = type;
        }
    }

    @Override
    public Bundle getWriteBundle() {
        Bundle bundle = new Bundle();
        // A null type adds no parameter, so an unread type is never written.
        if (type != null) {
            addWriteParameter(bundle, TAG_PROGRAM_TYPE, type);
        }
        return bundle;
    }
}
