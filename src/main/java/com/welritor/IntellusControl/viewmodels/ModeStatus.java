package com.welritor.IntellusControl.viewmodels;

import com.welritor.IntellusControl.R;

/**
 * The view model for the mode status web dataset.
 */
public class ModeStatus {
    public static final int MANUAL_MODE = 0;
    public static final int DIURNAL_MODE = 1;
    public static final int DLI_MODE = 2;
    public static final int PROGRAM_MODE = 3;
    public static final int SEQUENCE_MODE = 4;

    private String mode;
    private String compactMode;
    private String programName;
    private int icon;
    private int modeType;
    private String modeInitials;

    /**
     * Constructs the Mode ViewModel representing the mode status Web Dataset.
     *
     * @param dataset The Web Dataset.
     */
    public ModeStatus(DatasetViewModel dataset) {
        final String UI_CURRENT_INFO_KEY = "UI_Current_Info";

        // Without the tag every field keeps its default: strings are null and modeType is 0, which
        // equals MANUAL_MODE.
        if (dataset.hasTag(UI_CURRENT_INFO_KEY)) {
            String value = dataset.getParameter(UI_CURRENT_INFO_KEY).getValue();

            if (value.startsWith("Running ")) {
                // The mode is the second word of "Running ..."; a value of just "Running " makes
                // split throw.
                compactMode = mode = value.split(" ")[1];
                programName = null;
            } else if (value.indexOf("Iteration") != -1) {
                compactMode = "Sequence";
                mode = value;
                programName = value.split(" ")[0].trim();
            } else {
                // The value starts with the program name, optionally followed
                // by a comma and further details.

                compactMode = value.split(",")[0];
                // The full value is kept for display; only the text before the first comma is used
                // to pick the mode.
                mode = value;
                programName = compactMode.trim();
            }

            // Matching is exact and case-sensitive; any other name, including a user program's, is
            // shown as program mode.
            if (compactMode.equals("Manual")) {
                icon = R.drawable.status_mode_manual;
                modeType = MANUAL_MODE;
                modeInitials = "M";
            } else if (compactMode.equals("Diurnal")) {
                icon = R.drawable.status_mode_diurnal;
                modeType = DIURNAL_MODE;
                modeInitials = "Di";
            } else if (compactMode.equals("DLI")) {
                icon = R.drawable.status_mode_dli;
                modeType = DLI_MODE;
                modeInitials = "DLI";
            } else if (compactMode.equals("Sequence")) {
                icon = R.drawable.status_mode_sequence;
                modeType = SEQUENCE_MODE;
                modeInitials = "S";
            } else {
                icon = R.drawable.status_mode_program;
                modeType = PROGRAM_MODE;
                modeInitials = "P";
            }
        }
    }

    /**
     * Returns the abbreviated mode string.
     *
     * @return The abbreviated mode string.
     */
    public String getCompactModeString() {
        return compactMode;
    }

    /**
     * Returns the full mode string.
     *
     * @return The full mode string.
     */
    public String getModeString() {
        return mode;
    }

    /**
     * Returns the mode initials.
     *
     * @return The mode initials.
     */
    public String getModeInitials() {
        return modeInitials;
    }

    public int getModeIconId() {
        return icon;
    }

    public int getModeType() {
        return modeType;
    }

    public String getProgramName() {
        return programName;
    }
}
