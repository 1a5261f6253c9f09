/*
 * Base for setting screens bound to one cached dataset: subclasses fill their pickers in
 * loadDataset and turn them into write bundles in updateViewModel, while this class calls both on
 * resume, save and cancel. A save sends the subclass's write bundle or bundles to the application
 * and then asks for the dataset again using idDataset and idCommand, which subclasses must set
 * before use.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.activities.SaveCancelActivity;
import com.welritor.IntellusControl.fragments.SaveCancelFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public abstract class BaseDataLayoutFragment extends BaseLayoutFragment implements SaveCancelFragment.OnCommitListener {
    protected int idDataset;
    protected int idCommand;
    /**
     * Subclasses can clear this to stop onResume from reloading the cached dataset over the
     * pickers.
     */
    protected boolean useCachedDataOnResume = true;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; it is used only for the delayed re-read.
     */
    Handler handler = new Handler();

    @Override
    public void onCommit(SaveCancelFragment.CommitValue saveCancelValue) {
        if (saveCancelValue == SaveCancelFragment.CommitValue.SAVE) {
            DatasetViewModel dataset = getApp().getCachedDataset(idDataset);

            // In this mode updateViewModel is called repeatedly until it returns null, each
            // non-null bundle going out as its own write, and then a single read is requested at
            // once.
            if (sendMultipleUpdates()) {
                try {
                    Bundle writeCommand;
                    while ((writeCommand = updateViewModel(dataset)) != null) {
                        getApp().sendWriteMessage(writeCommand);
                    }
                    getApp().sendReadRequest(idDataset, idCommand);
                }
                catch (NullPointerException exception) {
                }
            }
            else {
                try {
                    Bundle writeCommand = updateViewModel(dataset);
                    if (writeCommand != null) {
                        // The application is captured in a final local so the delayed task does
                        // not call getApp, which needs the fragment to still be attached.
                        final IntellusControlApplication app = getApp();
                        app.sendWriteMessage(writeCommand);
                        // The re-read is delayed by 200 ms so it is sent after the write rather
                        // than together with it; it also goes out when the screen was left since.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                app.sendReadRequest(idDataset, idCommand);
                            }
                        }, 200);

                    }
                }
                catch (NullPointerException exception) {
                    Log.e("Failed Commit", "onCommit: ", exception);
                }
            }
        }
        else {
            // Any value other than SAVE ends up here: the cached dataset is loaded again, which
            // returns the pickers to the stored values, and that dataset may be null.
            DatasetViewModel dataset = getApp().getCachedDataset(idDataset);
            loadDataset(dataset);
        }
    }

    public abstract void loadDataset(DatasetViewModel dataset);

    public abstract Bundle updateViewModel(DatasetViewModel dataset);

    /**
     * Returns false for single-update mode; a subclass that returns true must have updateViewModel
     * eventually return null to end the loop in onCommit.
     */
    protected boolean sendMultipleUpdates() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        DatasetViewModel dataset;
        // A null cached dataset skips loading, so the pickers stay as they were; so do edits not
        // yet saved or cancelled.
        if (useCachedDataOnResume && !(getActivity() instanceof SaveCancelActivity && ((SaveCancelActivity) getActivity()).hasUncommitedChanges())
                && (dataset = getApp().getCachedDataset(idDataset)) != null) {
            loadDataset(dataset);
        }
    }

    protected String getInputNLabel(ChamberConfiguration chamberConfig, String inputName, int resourceLabelId) {
        return getInputNLabel(chamberConfig, inputName, getString(resourceLabelId));
    }

    /**
     * labelText is a format string whose only argument is the input's parameter, so "Input %s"
     * with parameter "2" gives "Input 2".
     */
    protected String getInputNLabel(ChamberConfiguration chamberConfig, String inputName, String labelText) {
        return String.format(labelText, chamberConfig.getParameter(inputName) );
    }

    protected String getInputName(ChamberConfiguration chamberConfig, String inputName) {
        return chamberConfig.getParameter(inputName);
    }
}
