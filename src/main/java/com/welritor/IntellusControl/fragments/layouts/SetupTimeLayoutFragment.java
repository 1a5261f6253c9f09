/*
 * Screen for setting the device clock. loadDataset reads the SYS_Current_Time parameter into a
 * TimeUnit and shows it in a time picker that uses the app's 24-hour setting. updateViewModel
 * reads the picker back and returns a write bundle holding the dataset ID and that parameter as
 * total seconds. The IDs are assigned before super.onCreate runs.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.TimePickerFragment;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.TimeUnit;

public class SetupTimeLayoutFragment extends BaseDataLayoutFragment {

    private TimePickerFragment time;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.idView = R.id.fragment_setup_time_layout;
        this.idDataset = 13;
        this.idCommand = 1;
        this.idLayout = R.layout.fragment_setup_time_fragment;

        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadDataset(DatasetViewModel vm) {
        if (vm != null) {
            // TimeUnit is built from the dataset's SYS_Current_Time parameter and exposes its hour
            // and minute for the picker.
            TimeUnit timeUnit = new TimeUnit(vm, "SYS_Current_Time");
            this.time = setupTimePickerFragment(TimePickerFragment.makeArgs("Time", timeUnit.getHour(),
                    timeUnit.getMinute(), this.getApp().getUse24HourTime()),
                    "setupTime", getChildFragmentManager());
        }
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel vm) {
        // Requires loadDataset to have set the picker. Its value is converted to total seconds for
        // the write.
        TimeUnit timeUnit = time.getTimeUnit();

        Bundle bundle = new Bundle();
        // The write bundle is built by hand: the dataset ID plus one DatasetParameter stored under
        // its own name. A separate write message is also sent through the app.
        bundle.putInt("idDataset", this.idDataset);
        bundle.putParcelable("SYS_Current_Time", new DatasetParameter("SYS_Current_Time", timeUnit.getTotalSeconds()));
        this.getApp().sendWriteMessage(null, 36, 10);
        return bundle;
    }
}
