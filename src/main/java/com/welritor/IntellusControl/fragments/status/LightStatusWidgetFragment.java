/*
 * Shows the lighting state on an image status tile and opens a read-only grid of each light's
 * state on a long press. setLights maps a LightState to a status string and drawable through the
 * inherited setters, while updateStatus stores a LightsStatus snapshot that only the long-press
 * handler reads. The handler is created in onCreate, before ImageStatusWidgetFragment.onCreateView
 * attaches a non-null longClickListener to the main layout. makeLightArgs turns the snapshot into
 * the bundle layout ValueGridDialogFragment.newLightStatusInstance receives.
 */
package com.welritor.IntellusControl.fragments.status;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.dialogs.ValueGridDialogFragment;
import com.welritor.IntellusControl.viewmodels.LightsStatus;

import java.util.List;

/**
 * Fragment of light status
 */
public class LightStatusWidgetFragment extends ImageStatusWidgetFragment {

    private static final String TAG = "LightStatusWidgetFragment";
    /**
     * Hides the inherited status TextView, so inside this class status means the LightsStatus
     * snapshot, while setStatus still writes to the parent's text view; it is null until
     * updateStatus is called.
     */
    private LightsStatus status;

    /**
     * Method called when fragment is created
     *
     * @param savedInstanceState Bundle for restoring old values
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned here, not in onCreateView, because the parent's onCreateView attaches
        // longClickListener only if it is already non-null when the view is built.
        longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning false with no snapshot or zero lights leaves the long press unconsumed
                // and opens no dialog.
                if (status != null && status.getNumberOfLights() > 0) {
                    ValueGridDialogFragment dialog = ValueGridDialogFragment.newLightStatusInstance(makeLightArgs());
                    dialog.show(getChildFragmentManager(), "lightGrid");
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Updates the light status
     *
     * @param status The new status
     */
    public void updateStatus(LightsStatus status) {
        // Keeps the reference only; the tile image and text are not redrawn here, and the dialog
        // reads this snapshot at the next long press.
        this.status = status;
    }

    /**
     * Creates a bundle of the lights to display
     *
     * @return The bundle containing the information of each active light
     */
    private Bundle makeLightArgs() {
        Bundle out = new Bundle();

        out.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.editable", false);
        out.putString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix", "Param_");
        // numParams counts every light, but lights with an unhandled type get no bundle, so keys
        // can have gaps: types 1, 0, 2 give numParams 3 with only Param_0 and Param_2.
        out.putInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams", status.getNumberOfLights());
        out.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.editable", false);
        out.putString("com.welritor.IntellusControl.dialogs.ValueGridDialogFragment.title", "Lights & Events Status");

        Log.i(TAG, "Number of combinedLights " + status.getNumberOfLights());

        List<LightsStatus.Light> combinedList = status.getLights();
        String paramKey = null;
        Bundle param;
        // The list index i sets both the Param_ key and the one-based number label, so each light
        // keeps its position even when earlier lights are skipped.
        for (int i = 0; i < combinedList.size(); i++) {
            paramKey = null;
            param = new Bundle();
            LightsStatus.Light light = combinedList.get(i);
            if (light != null) {
                // Types 1 and 3 both become on/off parameters (step type 2) carrying isOn; type 2
                // becomes a numeric parameter (step type 1) carrying the dim level; any other type
                // leaves paramKey null and adds nothing.
                switch (light.getType()) {
                    case 1:
                        Log.i(TAG, "Light is On/Off");
                        paramKey = "Param_" + i;
                        param.putInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type", 2);
                        param.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff", light.isOn());
                        param.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", false);
                        break;
                    case 2:
                        Log.i(TAG, "Light is Dimming");
                        paramKey = "Param_" + i;
                        param.putInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type", 1);
                        param.putDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue", light.getDimLevel());
                        param.putInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.precision", 0);

                        // Under the units key the dimming case stores a string resource id as an
                        // int, where the on/off cases store the boolean false.
                        param.putInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", R.string.label_units_percent);
                        break;
                    case 3:
                        Log.i(TAG, "Light is event");
                        paramKey = "Param_" + i;
                        param.putInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type", 2);
                        param.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff", light.isOn());
                        param.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", false);
                        break;
                    default:
                        Log.i(TAG, "Light is disabled");
                        break;
                }
                if (paramKey != null) {
                    param.putInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.icon", 0);
                    param.putBoolean("com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment.numberMode", true);
                    // Shown numbers start at 1, so Param_0 is labelled "1".
                    param.putString("com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment.number", (i + 1) + "");
                    param.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.editable", false);
                    out.putBundle(paramKey, param);
                }
            }
        }

        return out;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets the light variables for the fragment
     *
     * @param lightState The state to set the lights to
     */
    public void setLights(LightsStatus.LightState lightState) {
        // Each case pairs a status string with a drawable; setImage also records the drawable id,
        // which the parent's onSaveInstanceState writes under KEY_IMAGE.
        int status = 0;
        int statusDirection = 0;
        switch (lightState) {
            case OFF:
                status = R.string.status_light_status_off;
                statusDirection = R.drawable.status_lights_off;
                break;
            case PARTIAL:
                status = R.string.status_light_status_partial;
                statusDirection = R.drawable.status_lights_partial;
                break;
            case ON:
                status = R.string.status_light_status_on;
                statusDirection = R.drawable.status_lights_on;
                break;
        }
        // getString resolves through the fragment's context, so this runs while the fragment is
        // attached.
        setStatus(getString(status));
        setImage(statusDirection);
    }


}
