/*
 * Builds a manual-program editor whose pages depend on the current mode and the chamber setup, and
 * keeps the other light and event pickers in step with three master pickers. onCreate decides
 * which pages exist. receiveDataSet routes successful datasets to the matching page while no edits
 * are uncommitted. onEndValueChanged compares each master picker with the value the lighting page
 * last recorded; when one differs, it copies the new value into the other pickers of that kind and
 * records it. Master pickers are found by fixed tags in the lighting page's child fragment
 * manager.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.ProgramManualDefrostLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.ProgramManualInputsLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.ProgramManualLightingLayoutFragment;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.ModeStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;

public class ProgramManualActivity extends SaveCancelActivity {
    //---------------------------------------------------------------------------
    // properties
    private ProgramManualLightingLayoutFragment lightsFragment;
    private ProgramManualDefrostLayoutFragment defrostFragment;
    private ProgramManualInputsLayoutFragment inputsFragment;


    //---------------------------------------------------------------------------
    // members
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The chamber configuration and mode are read before super.onCreate, because they decide
        // which pages are built.
        ChamberConfiguration config = new ChamberConfiguration(this);
        boolean manual;
        // The mode comes from the app's cached dataset 14 and no request is sent, so whatever was
        // cached last decides the pages.
        DatasetViewModel currentMode = getApp().getCachedDataset(14);
        ModeStatus mode = new ModeStatus(currentMode);

        // only allow the user to edit "Manual" when in Manual Mode
        manual = mode.getModeType() == 0;

        //must set before super
        this.title_string_id = R.string.activity_title_manual;
        super.onCreate(savedInstanceState);

        pages = new ArrayList<>();
        titles = new ArrayList<>();

        // Pages are added in a fixed order: Inputs, then Lights & Events, then Defrost. For
        // example, when not in Manual Mode with active outputs, only "Lights & Events" appears. In
        // Manual Mode with no active outputs but defrost enabled, the pages are "Inputs" and
        // "Defrost".
        if (manual) {
            inputsFragment = new ProgramManualInputsLayoutFragment();
            pages.add(inputsFragment);
            titles.add("Inputs");
        }

        if (config.getOutputs().hasActiveOutputs()) {
            lightsFragment = new ProgramManualLightingLayoutFragment();
            pages.add(lightsFragment);
            titles.add("Lights & Events");
        }

        if (config.isDefrostEnabled() && manual) {
            defrostFragment = new ProgramManualDefrostLayoutFragment();
            pages.add(defrostFragment);
            titles.add("Defrost");
        }

        adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
        setPagerAdapter(adapter);
    }

    @Override
    public void receiveDataSet(DatasetViewModel dataset) {
        super.receiveDataSet(dataset);
        if (dataset != null) {
            // Failed datasets, and any dataset that arrives while edits are uncommitted, are
            // ignored, so a reload cannot overwrite pending edits.
            if (dataset.success() && !hasUncommitedChanges()) {
                switch (dataset.getDatasetId()) {
                    case 1:
                        lightsFragment.loadDataset(dataset);
                        break;
                    case 28:
                        defrostFragment.loadDataset(dataset);
                        break;
                    // Dataset 25 triggers three further read requests and then becomes the inputs
                    // page's initial view model. Dataset 76 is handed to the same page through
                    // loadWithCLCMethods.
                    case 25:
                        getApp().sendReadRequest(72, 1);
                        getApp().sendReadRequest(74, 1);
                        getApp().sendReadRequest(23, 1);
                        inputsFragment.setInitialDatasetViewModel(dataset);
                        break;
                    case 76:
                        inputsFragment.loadWithCLCMethods(dataset);
                        break;
                }
            }
        }
    }

    /**
     * Overridden base method to help with keeping the
     * light and event pickers in sync with the master pickers
     */
    @Override
    public void onEndValueChanged() {
        // The base handling runs first; the syncing below is added on top of it.
        super.onEndValueChanged();
        // With no lighting page there are no pickers to sync, so nothing else happens.
        if (lightsFragment != null) {
            FragmentManager manager = lightsFragment.getChildFragmentManager();
            // The three checks run independently, so one call can push dimming, light on/off and
            // event on/off changes together.
            if (masterDimmableChanged()) {
                for (String tag : lightsFragment.getExistingPickerTags()) {
                    if (isMasterFrag(tag)) {
                        // don't bother doing this to the master picker
                        continue;
                    }

                    // Only number pickers get the dimming value. On/off pickers under other tags
                    // are left alone by this loop.
                    if (manager.findFragmentByTag(tag) instanceof NumberPickerFragment) {
                        NumberPickerFragment picker = (NumberPickerFragment) manager.findFragmentByTag(tag);
                        Bundle args = NumberPickerFragment.makeArgs(lightsBrightness(), Double.NaN, Double.NaN, null, null, 1);
                        picker.setArgumentsPostCreate(args);
                    }
                }
                // Recording the pushed value makes masterDimmableChanged false on later calls
                // until the master moves again, so other pickers are not rewritten on every value
                // change.
                lightsFragment.setPreviousMasterLightsDimmingSetting(lightsBrightness());
            }
            if (masterLightsOnOffChanged()) {
                for (String tag : lightsFragment.getExistingPickerTags()) {
                    if (isMasterFrag(tag)) {
                        // don't bother doing this to the master picker
                        continue;
                    }

                    if (manager.findFragmentByTag(tag) instanceof OnOffPickerFragment) {
                        OnOffPickerFragment picker = (OnOffPickerFragment) manager.findFragmentByTag(tag);
                        // On/off pickers are sorted by their label text, and the match is
                        // case-sensitive. A label containing "Light" follows the lights master,
                        // one containing "Event" follows the events master, and a label with
                        // neither follows neither.
                        if (picker.getLabel().contains("Light")) {
                            Bundle args = OnOffPickerFragment.makeArgs(null, getOnOff(MASTER_LIGHTS_ON_OFF));
                            picker.setArgumentsPostCreate(args);
                        }
                    }
                }
                // Recording the master state stops the same change from being copied again on the
                // next call.
                lightsFragment.setPreviousMasterLightsOnOffSetting(getOnOff(MASTER_LIGHTS_ON_OFF));
            }
            if (masterEventsOnOffChanged()) {
                for (String tag : lightsFragment.getExistingPickerTags()) {
                    if (isMasterFrag(tag)) {
                        // don't bother doing this to the master picker
                        continue;
                    }

                    if (manager.findFragmentByTag(tag) instanceof OnOffPickerFragment) {
                        OnOffPickerFragment picker = (OnOffPickerFragment) manager.findFragmentByTag(tag);
                        if (picker.getLabel().contains("Event")) {
                            Bundle args = OnOffPickerFragment.makeArgs(null, getOnOff(MASTER_EVENTS_ON_OFF));
                            picker.setArgumentsPostCreate(args);
                        }
                    }
                }
                // Recording the events master state works the same way as for lights.
                lightsFragment.setPreviousMasterEventsOnOffSetting(getOnOff(MASTER_EVENTS_ON_OFF));
            }
        }
    }

    // MASTER LIGHT ON OFF

    private static final String MASTER_LIGHTS_ON_OFF = "masterLightsOnOff";

    /**
     * Returns false when no picker has the master tag, so nothing is synced. A fragment under that
     * tag that is not an OnOffPickerFragment would throw ClassCastException at the cast.
     */
    private boolean masterLightsOnOffChanged() {
        FragmentManager manager = this.lightsFragment.getChildFragmentManager();
        OnOffPickerFragment picker = null;
        if (manager.findFragmentByTag(MASTER_LIGHTS_ON_OFF) != null) {
            picker = (OnOffPickerFragment) manager.findFragmentByTag(MASTER_LIGHTS_ON_OFF);
            return picker.isOn() != this.lightsFragment.getPreviousMasterLightsOnOffSetting();
        }
        return false;
    }

    // MASTER EVENTS ON OFF

    private static final String MASTER_EVENTS_ON_OFF = "masterEventsOnOff";

    /**
     * Same check as for the lights master, using the events tag and the events setting recorded on
     * the lighting page.
     */
    private boolean masterEventsOnOffChanged() {
        FragmentManager manager = this.lightsFragment.getChildFragmentManager();
        OnOffPickerFragment picker = null;
        if (manager.findFragmentByTag(MASTER_EVENTS_ON_OFF) != null) {
            picker = (OnOffPickerFragment) manager.findFragmentByTag(MASTER_EVENTS_ON_OFF);
            return picker.isOn() != this.lightsFragment.getPreviousMasterEventsOnOffSetting();
        }
        return false;
    }

    // MASTER DIMMABLE LIGHTS

    private static final String MASTER_LIGHTS_DIMMING = "masterLightsDimming";

    /**
     * This is an exact double comparison against the last recorded value. For example, a recorded
     * 50.0 and a current 75.0 give true; after the sync records 75.0, the result is false.
     */
    private boolean masterDimmableChanged() {
        FragmentManager manager = this.lightsFragment.getChildFragmentManager();
        NumberPickerFragment masterPicker = null;
        if (manager.findFragmentByTag(MASTER_LIGHTS_DIMMING) != null) {
            masterPicker = (NumberPickerFragment) manager.findFragmentByTag(MASTER_LIGHTS_DIMMING);
            double newLights = masterPicker.getCurrentValue();
            return this.lightsFragment.getPreviousMasterLightsDimmingSetting() != newLights;
        }
        return false;
    }

    /**
     * No null check here: it is called only after masterDimmableChanged has found the master
     * picker under this tag.
     */
    private double lightsBrightness() {
        FragmentManager manager = lightsFragment.getChildFragmentManager();
        NumberPickerFragment picker = (NumberPickerFragment) manager.findFragmentByTag(MASTER_LIGHTS_DIMMING);
        return picker.getCurrentValue();
    }

    /**
     * A missing master, or one of another type, reads as off (false). The callers only use it once
     * the matching changed check has found the picker.
     */
    private boolean getOnOff(String tag) {
        FragmentManager manager = lightsFragment.getChildFragmentManager();
        Fragment frag = manager.findFragmentByTag(tag);
        if (frag != null && frag instanceof OnOffPickerFragment) {
            return ((OnOffPickerFragment) frag).isOn();
        }
        return false;
    }

    /**
     * compareTo returning 0 means an exact, case-sensitive match with one of the three master
     * tags.
     */
    private boolean isMasterFrag(String tag) {
        if (tag.compareTo(MASTER_LIGHTS_DIMMING) == 0) {
            return true;
        }
        if (tag.compareTo(MASTER_LIGHTS_ON_OFF) == 0) {
            return true;
        }
        if (tag.compareTo(MASTER_EVENTS_ON_OFF) == 0) {
            return true;
        }
        return false;
    }
}
