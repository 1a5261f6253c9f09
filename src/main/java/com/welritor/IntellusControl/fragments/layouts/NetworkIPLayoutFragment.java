/*
 * Builds the controller's IP settings screen from dataset 71 and returns the edits as dataset
 * parameters. loadDataset adds a list picker for the address method and three string pickers for
 * the fixed address, subnet mask and gateway, each only when its tag is valid. It also adds plain
 * text rows for the active address and the MAC address. updateViewModel writes back only the
 * method and the three addresses. The read-only rows have no field and so are never sent.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.ListPickerFragment;
import com.welritor.IntellusControl.fragments.picker.StringPickerFragment;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The controller's IP settings from the network dataset (71): how it gets its address and the fixed
 * address, subnet mask and gateway it uses when it does not get one by DHCP, with the address in use
 * and the MAC address shown read-only. Only settings whose tags the controller sent are shown and
 * written back.
 */
public class NetworkIPLayoutFragment extends BaseDataLayoutFragment {
    /**
     * The methods always offered, in this order; loadDataset copies them into a new list each
     * time, so this array is never changed.
     */
    private static final String[] IP_METHODS = {"DHCP", "Fixed"};

    private ListPickerFragment ipMethod;
    private StringPickerFragment fixedIpAddress;
    private StringPickerFragment subnetMask;
    private StringPickerFragment defaultGateway;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        idView = R.id.fragment_network_ip_layout;
        idDataset = 71;
        idCommand = 1;
        idLayout = R.layout.fragment_network_ip;
    }

    @Override
    public void loadDataset(DatasetViewModel vm) {
        if (vm != null) {
            FragmentManager fragmentManager = getChildFragmentManager();

            if (vm.hasValidTag("IP_Method")) {
                // The controller's current method, trimmed; it is both the preselected item and,
                // if unknown, an extra list entry, e.g. "Auto" gives the choices DHCP, Fixed,
                // Auto.
                String method = vm.getParameter("IP_Method").getValue().trim();
                ArrayList<String> methods = new ArrayList<>(Arrays.asList(IP_METHODS));
                // A method this screen does not know is still offered, so it can be kept.
                if (!methods.contains(method)) {
                    methods.add(method);
                }
                ipMethod = setupListPickerFragment(ListPickerFragment.makeArgs("IP Method", method, methods),
                        "ipMethod", fragmentManager);
            }
            if (vm.hasValidTag("Active_IP")) {
                // A text-only row built from the controller's value; it has no field, so
                // updateViewModel never writes it back.
                setupDummyFragment("Active IP Address: " + vm.getParameter("Active_IP").getValue().trim(), "activeIp", fragmentManager);
            }
            if (vm.hasValidTag("MAC_Address")) {
                setupDummyFragment("MAC Address: " + vm.getParameter("MAC_Address").getValue().trim(), "macAddress", fragmentManager);
            }
            // Each picker stays null when its tag is missing, which makes putAddress skip it on
            // write-back.
            fixedIpAddress = setupAddressPicker(vm, "Fixed_IP_Address", "Fixed IP Address", fragmentManager);
            subnetMask = setupAddressPicker(vm, "Subnet_Mask", "Subnet Mask", fragmentManager);
            defaultGateway = setupAddressPicker(vm, "Default_Gateway", "Default Gateway", fragmentManager);
        }
    }

    /**
     * Returns null for a missing tag; otherwise the picker starts from the controller's trimmed
     * value and uses the dataset tag as its fragment tag.
     */
    private StringPickerFragment setupAddressPicker(DatasetViewModel vm, String tag, String label, FragmentManager fragmentManager) {
        if (!vm.hasValidTag(tag)) {
            return null;
        }
        // Dotted addresses are at most 15 characters long.
        return setupStringPickerFragment(StringPickerFragment.makeArgs(label,
                vm.getParameter(tag).getValue().trim(), null, 15), tag, fragmentManager);
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel vm) {
        Bundle bundle = new Bundle();
        // The selected item is sent as it stands, without trimming, and nothing is sent when no
        // item is selected.
        if (ipMethod != null && ipMethod.getSelectedItem() != null) {
            bundle.putParcelable("IP_Method", new DatasetParameter("IP_Method", ipMethod.getSelectedItem()));
        }
        putAddress(bundle, "Fixed_IP_Address", fixedIpAddress);
        putAddress(bundle, "Subnet_Mask", subnetMask);
        putAddress(bundle, "Default_Gateway", defaultGateway);
        return bundle;
    }

    /**
     * Skips a missing picker or a null value; otherwise sends the trimmed text under the given
     * tag.
     */
    private static void putAddress(Bundle bundle, String tag, StringPickerFragment picker) {
        if (picker != null && picker.getValue() != null) {
            bundle.putParcelable(tag, new DatasetParameter(tag, picker.getValue().trim()));
        }
    }
}
