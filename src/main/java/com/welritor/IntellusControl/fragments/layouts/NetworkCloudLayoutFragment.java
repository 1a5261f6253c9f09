/*
 * Builds the controller's cloud settings screen from dataset 71 and turns the user's edits back
 * into dataset parameters. loadDataset adds one child picker fragment for each tag the view model
 * reports as valid and keeps each picker in a field. updateViewModel then reads only the pickers
 * that exist. It puts each value into a Bundle as a DatasetParameter, keyed by the same tag it was
 * read from. A picker field left null, because its tag was missing or a port would not parse,
 * means that setting is neither shown nor sent.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.fragments.picker.StringPickerFragment;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.BaseStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

/**
 * The controller's cloud connection settings from the network dataset (71): whether it connects,
 * the connection type, the server address and the two ports. Only settings whose tags the
 * controller sent are shown and written back.
 */
public class NetworkCloudLayoutFragment extends BaseDataLayoutFragment {
    private OnOffPickerFragment cloudEnabled;
    private StringPickerFragment connectionType;
    private StringPickerFragment serverAddress;
    private NumberPickerFragment defaultPort;
    private NumberPickerFragment securePort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the view, dataset, command and layout ids inherited from BaseDataLayoutFragment;
        // they must be in place before the base class builds the screen.
        idView = R.id.fragment_network_cloud_layout;
        idDataset = 71;
        idCommand = 1;
        idLayout = R.layout.fragment_network_cloud;
    }

    @Override
    public void loadDataset(DatasetViewModel vm) {
        if (vm != null) {
            FragmentManager fragmentManager = getChildFragmentManager();

            if (vm.hasValidTag("Cloud_Connection_Enabled")) {
                // The switch starts on only when the trimmed value is exactly "Yes"; "No", "yes"
                // or anything else shows it off.
                cloudEnabled = setupOnOffPickerFragment(OnOffPickerFragment.makeArgs("Cloud Connection",
                        vm.getParameter("Cloud_Connection_Enabled").getValue().trim().equals("Yes")),
                        "cloudEnabled", fragmentManager);
            }
            if (vm.hasValidTag("Cloud_Connection_Type")) {
                connectionType = setupStringPickerFragment(StringPickerFragment.makeArgs("Connection Type",
                        vm.getParameter("Cloud_Connection_Type").getValue().trim(), null),
                        "cloudType", fragmentManager);
            }
            if (vm.hasValidTag("Cloud_Server_IP_String")) {
                // The extra 15 is the same limit NetworkIPLayoutFragment passes for dotted
                // addresses.
                serverAddress = setupStringPickerFragment(StringPickerFragment.makeArgs("Server Address",
                        vm.getParameter("Cloud_Server_IP_String").getValue().trim(), null, 15),
                        "cloudServer", fragmentManager);
            }
            defaultPort = setupPortPicker(vm, "Cloud_Default_Port", "Default Port", fragmentManager);
            securePort = setupPortPicker(vm, "Cloud_Secure_Port", "Secure Port", fragmentManager);
        }
    }

    /**
     * Returns null, and so leaves the port out of updateViewModel, when the tag is missing or its
     * value is not a number. The picker's fragment tag is the dataset tag itself, and the value is
     * bounded to the port range 1 to 65535.
     */
    private NumberPickerFragment setupPortPicker(DatasetViewModel vm, String tag, String label, FragmentManager fragmentManager) {
        if (!vm.hasValidTag(tag)) {
            return null;
        }
        double port;
        try {
            // A value such as "8883" becomes 8883.0; text that does not parse throws
            // NumberFormatException, which is caught below.
            port = BaseStatus.parseDoubleWithoutUnits(vm.getParameter(tag).getValue().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return setupNumberPickerFragment(NumberPickerFragment.makeArgs(port, 1, 65535, label, null, 0),
                tag, fragmentManager);
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel vm) {
        Bundle bundle = new Bundle();
        if (cloudEnabled != null) {
            // Written as "Yes" or "No", the same words loadDataset tests for, so a load and save
            // round trip keeps the setting.
            put(bundle, "Cloud_Connection_Enabled", cloudEnabled.isOn() ? "Yes" : "No");
        }
        // A picker with no value is skipped rather than sending an empty or null parameter.
        if (connectionType != null && connectionType.getValue() != null) {
            put(bundle, "Cloud_Connection_Type", connectionType.getValue().trim());
        }
        if (serverAddress != null && serverAddress.getValue() != null) {
            put(bundle, "Cloud_Server_IP_String", serverAddress.getValue().trim());
        }
        if (defaultPort != null) {
            // The picker holds a double; Math.round makes it a whole port, so 443.0 is sent as
            // "443" and not "443.0".
            put(bundle, "Cloud_Default_Port", Long.toString(Math.round(defaultPort.getCurrentValue())));
        }
        if (securePort != null) {
            put(bundle, "Cloud_Secure_Port", Long.toString(Math.round(securePort.getCurrentValue())));
        }
        return bundle;
    }

    private static void put(Bundle bundle, String tag, String value) {
        // Each parameter is stored in the bundle under its own tag, so a tag written twice keeps
        // only the last value.
        bundle.putParcelable(tag, new DatasetParameter(tag, value));
    }
}
