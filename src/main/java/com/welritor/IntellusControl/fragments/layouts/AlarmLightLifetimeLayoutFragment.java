/*
 * Shows and edits the light lifetime alarm as a single number picker in hours. loadDataset builds
 * an AlarmConfigStatus from the dataset and chamber configuration and hands its light lifetime
 * setting to one picker. updateViewModel builds a new status from the given dataset, copies the
 * picker value into that setting when both exist, and returns the write bundle.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.viewmodels.AlarmConfigStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class AlarmLightLifetimeLayoutFragment extends BaseDataLayoutFragment {
    private NumberPickerFragment lightLifetimeAlarm;

    public AlarmLightLifetimeLayoutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        idView=R.id.fragment_alarm_light_lifetime_layout;
        idDataset=0x17;
        idCommand=1;
        idLayout=R.layout.fragment_alarm_light_lifetime;
    }

    @Override
    public void loadDataset(@Nullable DatasetViewModel ds) {
        // Unlike the input fragments, this one makes no visibility change, and the units label is
        // the fixed text "Hours" rather than a configuration parameter.
        if ( ds != null ) {
            final ChamberConfiguration cfg = new ChamberConfiguration( getActivity() );
            final AlarmConfigStatus status = new AlarmConfigStatus( ds, cfg );
            final FragmentManager fm = getChildFragmentManager();

            lightLifetimeAlarm = setupNumberPickerFragment(
                    makeNumberPickerArgs( status.getLightLifetime(), getResources().getString(R.string.label_light_life_alarm), "Hours" ),
                    "lightLifetimeAlarm",
                    fm );
        }
    }

    @Nullable
    @Override
    public Bundle updateViewModel(@Nullable DatasetViewModel ds) {
        // Get the chamber configuration
        final ChamberConfiguration cfg = new ChamberConfiguration(getActivity());

        // Now get the current alarm configuration
        final AlarmConfigStatus status = new AlarmConfigStatus( ds, new ChamberConfiguration(getActivity()) );
        // Update the pieces
        SettingUnit setting = status.getLightLifetime();
        // If loadDataset has not created the picker, the dataset's lifetime value is written
        // unchanged.
        if ( lightLifetimeAlarm != null && setting != null)
            setting.setCurrentValue( lightLifetimeAlarm.getCurrentValue() );

        // -1 is passed where the input fragments pass their input number 5, 6 or 7.
        return status.getWriteBundle( -1 );
    }
}
