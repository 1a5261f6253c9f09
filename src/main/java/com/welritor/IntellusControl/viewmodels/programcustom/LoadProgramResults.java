/*
 * Holds the result of reading one program reply, which the caller polls to decide whether to ask
 * the device for another step and which step number to ask for. The three fields are
 * package-visible, so code in the same package fills them and other callers only read them through
 * the getters.
 */
package com.welritor.IntellusControl.viewmodels.programcustom;

import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

/**
 * Outcome of loading one read-program reply: the program's file name, whether more steps must be
 * requested, and which step number to request next.
 */
public class LoadProgramResults {
    /** True while the device may hold further steps of this program. */
    boolean getMore;
    /** Name of the program the reply belonged to; null if the reply carried none. */
    String fileName;
    /** Next step number (1-based) to request. */
    int step;

    /**
     * The configuration is the one the program's steps were converted with; the results themselves
     * do not depend on it.
     */
    public LoadProgramResults(ChamberConfiguration config) {
        // Until a reply sets them, the result says to stop, knows no program name and points at
        // the first step.
        this.getMore = false;
        this.fileName = null;
        this.step = 1;
    }

    public boolean shouldRequestMore() {
        return getMore;
    }

    public String getFileName() {
        return fileName;
    }

    public int getStep() {
        return step;
    }
}
