/*
 * Runs a delete-then-add sequence that writes a program to a remote device through
 * app.sendWriteMessage. Subclasses supply the bundles, dataset and command ids, and the step
 * count. A caller starts with beginWriting or deleteOnly, then passes each reply dataset to
 * processDataset. That method tracks progress in the deleted flag and currentStep, sends the next
 * step after each success, and reports the outcome once through the listener.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;
import android.util.Log;

import com.welritor.IntellusControl.IntellusControlApplication;

public abstract class BaseProgramWriter {
    /**
     * Steps are numbered from 1; this is the step currently being sent.
     */
    private int currentStep;
    /**
     * False until the delete reply succeeds; while false, any reply is treated as the answer to
     * the delete.
     */
    private boolean deleted;
    private boolean deleteOnly;
    private RemoteDeviceListener listener;
    private IntellusControlApplication app;

    public BaseProgramWriter(IntellusControlApplication app) {
        this.app = app;
        currentStep = 1;
        deleted = false;
        deleteOnly = false;
    }

    public void beginWriting(RemoteDeviceListener listener) {
        this.listener = listener;
        sendDeleteMessage();
    }

    public void deleteOnly(RemoteDeviceListener listener) {
        this.listener = listener;
        deleteOnly = true;
        sendDeleteMessage();
    }

    private void sendDeleteMessage() {
        Log.i("ProgramWriter", "SendDeleteMessage");
        Bundle bundle = deleteParameters();
        app.sendWriteMessage(bundle, deleteDataset(), deleteCommand());
    }

    /**
     * Example with numberOfSteps() = 3: delete ok → step 1 sent; ok → step 2; ok → step 3; ok →
     * counter 4 > 3, so success is reported. After a delete-only run finishes, further datasets
     * fall through both branches and are ignored.
     */
    public void processDataset(DatasetViewModel dataset) {
        if (!deleted) {
            if (dataset.success()) {
                Log.i("ProgramWriter", "Delete successful");
                deleted = true;
                // A delete-only run ends here; otherwise the step adds begin.
                if (deleteOnly) {
                    if (listener != null) {
                        listener.onFinishedWriting(true);
                    }
                } else {
                    sendAddStepMessage();
                }
            } else if (listener != null) {
                listener.onFinishedWriting(false);
            }
        } else if (!deleteOnly) {
            Log.i("ProgramWriter", "Recieved step response");
            if (dataset.success()) {
                Log.i("ProgramWriter", "Step add successful");
                ++currentStep;
                // Steps are numbered from 1, so writing finishes once the counter passes
                // numberOfSteps(). The listener is only called when one was given.
                if (currentStep > numberOfSteps()) {
                    if (listener != null) {
                        listener.onFinishedWriting(true);
                    }
                    return;
                }
            } else if (listener != null) {
                listener.onFinishedWriting(false);
                return;
            }
            sendAddStepMessage();
        }
    }

    /**
     * A null bundle from addParameters means the step could not be built, so writing stops with a
     * failure report instead of sending.
     */
    protected void sendAddStepMessage() {
        Bundle bundle = addParameters(currentStep);
        if (bundle != null) {
            app.sendWriteMessage(bundle, addDataset(), addCommand());
        } else if (listener != null) {
            listener.onFinishedWriting(false);
        }
    }

    protected abstract int numberOfSteps();
    protected abstract Bundle deleteParameters();
    protected abstract Bundle addParameters(int stepNumber);

    protected abstract int deleteDataset();
    protected abstract int addDataset();

    protected abstract int deleteCommand();
    protected abstract int addCommand();

    public interface RemoteDeviceListener {
        void onFinishedWriting(boolean success);
    }
}
