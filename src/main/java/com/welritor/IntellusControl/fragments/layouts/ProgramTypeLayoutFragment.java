/*
 * Program-type settings screen. onCreate sets the base class's view, dataset, command and layout
 * IDs. loadDataset builds a list picker from the dataset's current program type. updateViewModel
 * writes the picked type into a write bundle, and therefore needs loadDataset to have run.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.SaveCancelFragment;
import com.welritor.IntellusControl.fragments.picker.ListPickerFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.ProgramTypeStatus;

public class ProgramTypeLayoutFragment extends BaseDataLayoutFragment {

    /**
     * Assigned only in loadDataset when the dataset is non-null.
     */
    private ListPickerFragment programTypePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        idView = R.id.fragment_program_type_layout;
        idDataset = 70;
        idCommand = 1;
        idLayout = R.layout.fragment_program_type;
    }

    @Override
    public void loadDataset(DatasetViewModel vm) {
        if (vm != null) {
            FragmentManager fragmentManager = getChildFragmentManager();

            ProgramTypeStatus status = new ProgramTypeStatus(vm);
            this.programTypePicker = setupListPickerFragment(ListPickerFragment.makeArgs("Program Type", status.getType(), ProgramTypeStatus.ALL_TYPES), "progType", fragmentManager);
        }
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel vm) {
        ProgramTypeStatus status = new ProgramTypeStatus(vm);

        status.setType(this.programTypePicker.getSelectedItem());
        // Besides returning the bundle, this sends a separate write message through the app.
        this.getApp().sendWriteMessage(null, 36, 10);
        return status.getWriteBundle();
    }

    @Override
    public void onCommit(SaveCancelFragment.CommitValue value) {
        super.onCommit(value);

        // Only a SAVE commit triggers the follow-up read request; any other commit value does
        // nothing extra here.
        if (value == SaveCancelFragment.CommitValue.SAVE) {
            this.getApp().sendReadRequest(11, 1);
        }
    }
}
