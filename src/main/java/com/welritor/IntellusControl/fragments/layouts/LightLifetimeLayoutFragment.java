/*
 * Shows one LightLifetimeResetFragment child for each light output and writes lifetime resets
 * back. onCreate sets the base class's dataset, command and layout ids. loadDataset builds a
 * LightsStatus from the dataset and the chamber outputs, then adds or updates a child for each
 * output of type 2 or 3 in one transaction, tagging it with TAG_PREFIX plus the output number.
 * updateViewModel later walks the recorded tags, marks a light for reset wherever its child
 * reports one, clears that child's flag and returns the write bundle.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.fragments.LightLifetimeResetFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.LightsStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.Outputs;

import java.util.ArrayList;
import java.util.List;

public class LightLifetimeLayoutFragment extends BaseDataLayoutFragment {
    /**
     * Holds a tag for every output number, including outputs that get no child; updateViewModel
     * skips any tag whose child is missing.
     */
    private List<String> existingLifetimeTags = new ArrayList<>();
    private static final String TAG_PREFIX = "lightLifetimeReset";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        idView = R.id.fragment_light_lifetime_layout;

        idDataset = 1;
        idCommand = 3;
        idLayout = R.layout.fragment_light_lifetime_layout;
        useCachedDataOnResume = false;
    }

    @Override
    public void loadDataset(DatasetViewModel dataset) {
        if (dataset == null) return;
        // The outputs are read again from ChamberConfiguration on each load, so configuration
        // changes take effect on the next dataset.
        Outputs outputs = new ChamberConfiguration(getActivity()).getOutputs();
        LightsStatus status = new LightsStatus(dataset, outputs);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Cleared before rebuilding, so repeated loads do not pile up duplicate tags.
        existingLifetimeTags.clear();
        // Outputs are numbered from 1 up to and including numberOfOutputs.
        for (int i = 1; i <= outputs.numberOfOutputs(); i++) {
            int type;
            type = outputs.getType(i);

            String tag = TAG_PREFIX+i;
            // Output types 3 and 2 carry a lamp lifetime
            if (type == 3) {
                setupLifetimeResetFragment(LightLifetimeResetFragment.makeArgs(i, status.getLight(i).getLifetime()), tag, transaction);
            }
            else if (type == 2) {
                setupLifetimeResetFragment(LightLifetimeResetFragment.makeArgs(i, status.getLight(i).getLifetime()), tag, transaction);
            }
            existingLifetimeTags.add(tag);
        }
        // All adds and removals for this load are committed together.
        transaction.commit();
    }

    /**
     * Reuses the child with this tag by passing it the new args, or adds a fresh child under the
     * tag to idView. A child with the tag that is some other fragment type is removed in the same
     * transaction.
     */
    protected LightLifetimeResetFragment setupLifetimeResetFragment(Bundle args, String tag, FragmentTransaction transaction) {
        Fragment f = getChildFragmentManager().findFragmentByTag(tag);
        LightLifetimeResetFragment fragment = null;
        if (f != null) {
            // Only a child that is a LightLifetimeResetFragment is kept and cast; any other is
            // removed from the transaction and replaced.
            if (!(f instanceof LightLifetimeResetFragment)) {
                transaction.remove(f);
            } else {
                fragment = (LightLifetimeResetFragment) f;
            }
        }
        if (fragment == null) {
            LightLifetimeResetFragment vcf = new LightLifetimeResetFragment();
            vcf.setArguments(args);
            transaction.add(idView, vcf, tag);
            return vcf;
        } else {
            fragment.update(args);
            return fragment;
        }
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel dataset) {
        Outputs outputs = new ChamberConfiguration(getActivity()).getOutputs();
        LightsStatus status = new LightsStatus(dataset, outputs);
        FragmentManager fm = getChildFragmentManager();
        for (String tag : existingLifetimeTags) {
            Fragment f = fm.findFragmentByTag(tag);
            if (f instanceof BaseValueChangeFragment) {
                // The output number is recovered from the tag, so "lightLifetimeReset4" gives
                // light 4.
                String id = f.getTag().replace(TAG_PREFIX, "");
                int lightIndex = Integer.parseInt(id);
                LightsStatus.Light light = status.getLight(lightIndex);
                if (f instanceof LightLifetimeResetFragment) {
                    LightLifetimeResetFragment picker = (LightLifetimeResetFragment) f;
                    // The reset is copied to the light and then cleared on the child, so it is
                    // sent only once.
                    if (picker.isReset()) {
                        light.setReset();
                        picker.clearReset();
                    }
                }
            }
        }
        return status.getWriteBundle(1);
    }
}
