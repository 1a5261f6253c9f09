/*
 * Builds and reads back the pickers for setting a program's lights by hand: three master pickers
 * (dimming for all, on/off for all lights, on/off for all events) plus one picker per configured
 * output of type 1, 2 or 3. loadDataset merges the dataset with the activity's output
 * configuration in a LightsStatus, queues every picker on one child transaction and records each
 * picker tag in existingPickerTags. updateViewModel later walks those tags, copies each per-output
 * picker's value into a fresh LightsStatus and returns its write bundle. loadDataset must run
 * first, or there are no tags to walk and the bundle only reflects the incoming data.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.LightsStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.Outputs;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for manually changing lighting settings in a program.
 */
public class ProgramManualLightingLayoutFragment extends BaseDataLayoutFragment {

    /**
     * Per-output picker tags are this prefix followed by the output number, such as
     * "lightPicker5"; updateViewModel strips the prefix and parses the rest back into that number.
     */
    private static final String TAG_PREFIX = "lightPicker";
    /**
     * Fixed tags of the master pickers; isMasterFrag matches against these so updateViewModel
     * skips them.
     */
    private static final String MASTER_LIGHTS_DIMMING = "masterLightsDimming";
    private static final String MASTER_LIGHTS_ON_OFF = "masterLightsOnOff";
    private static final String MASTER_EVENTS_ON_OFF = "masterEventsOnOff";

    /**
     * Tags of every picker set up by the last loadDataset, masters first, in the order they were
     * queued; updateViewModel visits only these.
     */
    private List<String> existingPickerTags = new ArrayList<>();
    /**
     * Holds what the master pickers showed when loadDataset last ran: the live picker value if the
     * picker already existed, otherwise the default false or 0; other code reaches these through
     * the getters and setters below.
     */
    private boolean previousMasterLightsOnOffSetting;
    private boolean previousMasterEventsOnOffSetting;
    private double previousMasterLightsDimmingSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These ids go into fields inherited from BaseDataLayoutFragment, which are set here
        // before the view is built.
        this.idView = R.id.fragment_program_manual_lights_layout;
        // dataset 1 is read, command 3 writes the manual program lights
        this.idDataset = 1;
        this.idCommand = 3;
        this.idLayout = R.layout.fragment_program_manual_lights;

    }

    /**
     * Loads the dataset view model for the fragment
     * @param data DatasetViewModel to be loaded in
     */
    @Override
    public void loadDataset(DatasetViewModel data){

       // On null data nothing is queued, and existingPickerTags keeps the tags from the previous
       // load.
       if(data != null) {

           // Which outputs exist and their types come from the activity's chamber configuration,
           // not from the dataset; LightsStatus combines both.
           ChamberConfiguration ChamConf = new ChamberConfiguration(getActivity());
           Outputs oS = ChamConf.getOutputs();

            LightsStatus lightsManualProgram = new LightsStatus(data, oS);

            FragmentManager fragmentManager = getChildFragmentManager();
            // Every picker is queued on this single transaction and committed once at the end.
            FragmentTransaction trans = fragmentManager.beginTransaction();

            // Clearing first stops repeated loads from listing the same tag twice.
            existingPickerTags.clear();

            // first picker is always for all dimming lights
            Fragment frag = fragmentManager.findFragmentByTag(MASTER_LIGHTS_DIMMING);
            // A master picker is only created when missing, starting at 0 within 0 to 100 percent;
            // if one survives a reload, its current value is kept and recorded, not reset.
            if (frag == null) {
                setupNumberPickerFragment(NumberPickerFragment.makeArgs(0, 0,
                        100, "All Dimming",
                        getResources().getString(
                                R.string.label_units_percent), 1),
                        MASTER_LIGHTS_DIMMING, trans);
                previousMasterLightsDimmingSetting = 0;
            } else {
                previousMasterLightsDimmingSetting = ((NumberPickerFragment)frag).getCurrentValue();
            }
            existingPickerTags.add(MASTER_LIGHTS_DIMMING);

            // next picker is always for turning on/off all lights
            Fragment frag2 = fragmentManager.findFragmentByTag(MASTER_LIGHTS_ON_OFF);
            // As with dimming, an existing picker keeps its state and is only read; a new one
            // starts off.
            if (frag2 == null) {
                previousMasterLightsOnOffSetting = false;

                setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(
                        "All Lights On/Off", false),
                        MASTER_LIGHTS_ON_OFF, trans);
            } else {
                previousMasterLightsOnOffSetting = ((OnOffPickerFragment)frag2).isOn();
            }
            existingPickerTags.add(MASTER_LIGHTS_ON_OFF);

            // next picker is always for turning on/off all events
            Fragment frag3 = fragmentManager.findFragmentByTag(MASTER_EVENTS_ON_OFF);
            if (frag3 == null) {
                previousMasterEventsOnOffSetting = false;

                setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(
                        "All Events On/Off", false),
                        MASTER_EVENTS_ON_OFF, trans);
            } else {
                previousMasterEventsOnOffSetting = ((OnOffPickerFragment)frag3).isOn();
            }
            existingPickerTags.add(MASTER_EVENTS_ON_OFF);


            // Outputs are numbered from 1 through numberOfOutputs inclusive, and any other type
            // gets no picker and no tag. For types [2, 3, 0], output 1 gets an on/off picker
            // "Light 1", output 2 a percent picker "Light 2", and output 3 nothing.
            for(int i = 1; i <= oS.numberOfOutputs(); i++) {

                int lightType = oS.getType(i);

               // type 2 is an on/off light, type 1 an on/off event
               if(lightType == 2 || lightType == 1) {
                   Log.i("ManualLightingLayout", "lightIndex: " + i);

                   // grab the state of light #X
                   LightsStatus.Light indvLight = lightsManualProgram.getLight(i);

                   // Unlike the masters, a per-output picker is set up on every load with the
                   // state from the dataset, whether or not one with this tag already exists.
                   String tag = TAG_PREFIX + i;

                   setupOnOffPickerFragment(OnOffPickerFragment.makeArgs(
                           ((lightType == 2 ?
                                   "Light " : "Event ") + i), indvLight.isOn()), tag, trans);

                   // add name of fragment item to our list
                   existingPickerTags.add(tag);

               }
               // type 3 is a dimmable light
               else if(lightType == 3) {

                   String tag = TAG_PREFIX + i;

                   // The dataset's dim level becomes the picker's starting value on the same 0 to
                   // 100 range as the master.
                   double percent = lightsManualProgram.getLight(i).getDimLevel();

                   setupNumberPickerFragment(NumberPickerFragment.makeArgs(percent, 0,
                           100, "Light "+i,
                           getResources().getString(
                                   R.string.label_units_percent), 1),
                           tag, trans);

                   existingPickerTags.add(tag);
               }
           }

            trans.commit();
       }
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel data) {

        // A fresh LightsStatus from the given data means any output whose picker can't be found
        // keeps its dataset value in the returned bundle.
        ChamberConfiguration ChamConf = new ChamberConfiguration(getActivity());
        Outputs oS = ChamConf.getOutputs();

        LightsStatus lightsManualProgram = new LightsStatus(data, oS);

        FragmentManager fragmentManager = getChildFragmentManager();

        for(String frag : existingPickerTags){

            // if this is not a master fragment (i.e. it is a picker for a specific light/event)
            // and it is a valid dataview fragment, then we process it (store off picker value to model)
            if(isMasterFrag(frag) == false) {

                // find the light/event associated with this picker
                Fragment fragment = fragmentManager.findFragmentByTag(frag);

                // A tag with no attached fragment gives null, which fails instanceof, so that
                // output is left as read.
                if (fragment instanceof BaseValueChangeFragment) {

                    String fragName = fragment.getTag();
                    // "lightPicker12" becomes "12" and then 12, the same output number loadDataset
                    // used to build the tag.
                    int nameIndex = Integer.parseInt(fragName.replace(TAG_PREFIX, ""));
                    LightsStatus.Light indvLight = lightsManualProgram.getLight(nameIndex);

                    // The picker kind decides the field: on/off pickers set the switch state,
                    // number pickers the dim level.
                    if (fragment instanceof OnOffPickerFragment) {
                        indvLight.setOnOff(((OnOffPickerFragment) fragment).isOn());
                    } else if (fragment instanceof NumberPickerFragment) {
                        indvLight.setDimLevel(((NumberPickerFragment) fragment).getCurrentValue());
                    }
                }
            }

        }

        // Master pickers never reach this bundle; only per-output values are written.
        return lightsManualProgram.getWriteBundle();
    }


    /**
     * Hands out the live list, so a caller's changes alter what updateViewModel visits.
     */
    public List<String> getExistingPickerTags() {
        return existingPickerTags;
    }

    public boolean getPreviousMasterLightsOnOffSetting() {
        return previousMasterLightsOnOffSetting;
    }

    public void setPreviousMasterLightsOnOffSetting(boolean previousMasterLightsOnOffSetting) {
        this.previousMasterLightsOnOffSetting = previousMasterLightsOnOffSetting;
    }

    public boolean getPreviousMasterEventsOnOffSetting() {
        return previousMasterEventsOnOffSetting;
    }

    public void setPreviousMasterEventsOnOffSetting(boolean previousMasterEventsOnOffSetting) {
        this.previousMasterEventsOnOffSetting = previousMasterEventsOnOffSetting;
    }

    public double getPreviousMasterLightsDimmingSetting() {
        return previousMasterLightsDimmingSetting;
    }

    public void setPreviousMasterLightsDimmingSetting(double previousMasterLightsDimmingSetting) {
        this.previousMasterLightsDimmingSetting = previousMasterLightsDimmingSetting;
    }

    /**
     * compareTo returning 0 means the strings are equal, so only the three exact master tags count
     * as master pickers.
     */
    private boolean isMasterFrag(String fragName) {
        if (fragName.compareTo(MASTER_LIGHTS_DIMMING) == 0) {
            return true;
        }
        if (fragName.compareTo(MASTER_LIGHTS_ON_OFF) == 0) {
            return true;
        }
        if (fragName.compareTo(MASTER_EVENTS_ON_OFF) == 0) {
            return true;
        }

        return false;
    }
}
