/*
 * Hosts a single custom-program page in a Save/Cancel pager. It asks the app for four datasets
 * once, when the screen is created. Any non-null dataset with id 14, 31, 32 or 33 is handed
 * straight to that page. A result from the program warning dialog is forwarded to the same page,
 * so the activity itself keeps no program state.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.dialogs.ProgramWarningDialog;
import com.welritor.IntellusControl.fragments.layouts.ProgramCustomLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;

public class ProgramCustomActivity extends SaveCancelActivity
        implements ProgramWarningDialog.ProgramWarningDialogListener {
    //---------------------------------------------------------------------------
    // properties
    private ProgramCustomLayoutFragment programCustom;


    //---------------------------------------------------------------------------
    // members
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //must set before super
        this.title_string_id = R.string.activity_title_custom;
        super.onCreate(savedInstanceState);

        titles = new ArrayList<>();
        titles.add("Program");

        pages = new ArrayList<>();
        programCustom = new ProgramCustomLayoutFragment();
        pages.add(programCustom);

        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
        setPagerAdapter(adapter);

        // These requests are sent only in onCreate, not on resume, so returning to this screen
        // does not reload them. They come after programCustom is assigned, so a reply routed to it
        // finds a non-null field.
        getApp().sendReadRequest(31, 4);
        getApp().sendReadRequest(72, 1);
        getApp().sendReadRequest(74, 1);
        getApp().sendReadRequest(23, 1);
    }

    @Override
    public void receiveDataSet(DatasetViewModel dataset) {
        super.receiveDataSet(dataset);
        // Unlike the other program screens, there is no check for success or for uncommitted
        // changes here. A listed dataset reaches the page even while edits are pending.
        if (dataset != null) {
            switch (dataset.getDatasetId()) {
                case 14:
                case 31:
                case 32:
                case 33:
                    programCustom.loadDataset(dataset);
                    break;
            }
        }
    }

    @Override
    public void onFinishedWarningDialog(Boolean result) {
        programCustom.onFinishedWarningDialog(result);
    }
}
