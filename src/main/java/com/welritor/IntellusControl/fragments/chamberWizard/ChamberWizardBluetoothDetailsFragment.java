/*
 * Lists the tablet's bonded Bluetooth devices in a single-choice list and copies the checked
 * device into the shared connection information when the page is left. loadPairedDevices fills two
 * lists, addresses and names, in the same order as the labels given to the adapter, so one list
 * position indexes all three. The lists are refilled each time the view is made, which keeps
 * positions in step with what is shown.
 */
package com.welritor.IntellusControl.fragments.chamberWizard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConnectionInformation;

import java.util.ArrayList;

/**
 * Wizard step 2 for a Bluetooth chamber: the controller is picked from the devices the tablet is
 * paired with, since only a paired device can be connected to (pairing is done in the tablet's
 * Settings). The choice gives the chamber's address (MAC) and hardware name.
 */
public class ChamberWizardBluetoothDetailsFragment extends BaseChamberWizardFragment {

    private static final String LOG_TAG = "ChamberWizardBluetooth";

    private final ArrayList<String> deviceAddresses = new ArrayList<>();
    /**
     * Cleared and refilled on every load. A device that reports no name is stored here as null.
     */
    private final ArrayList<String> deviceNames = new ArrayList<>();
    private ListView deviceList;

    public static ChamberWizardBluetoothDetailsFragment newInstance(ChamberConnectionInformation info) {
        ChamberWizardBluetoothDetailsFragment fragment = new ChamberWizardBluetoothDetailsFragment();
        fragment.connectionInformation = info;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_chamber_wizard_bluetooth_details, container, false);

        deviceList = (ListView) v.findViewById(R.id.potentialChambers);
        deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayList<String> labels = new ArrayList<>();
        loadPairedDevices(labels);
        deviceList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, labels));

        // The chamber's stored device is checked when it is still paired.
        if (connectionInformation != null && connectionInformation.getAddress() != null) {
            // Matching uses exact string equality, so a stored address in a different letter case
            // is not found and nothing is checked.
            int position = deviceAddresses.indexOf(connectionInformation.getAddress());
            if (position >= 0) {
                deviceList.setItemChecked(position, true);
            }
        }

        return v;
    }

    private void loadPairedDevices(ArrayList<String> labels) {
        deviceAddresses.clear();
        deviceNames.clear();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth; the list then stays empty.
        if (adapter == null) {
            Log.i(LOG_TAG, "No Bluetooth on this tablet");
            return;
        }

        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                deviceAddresses.add(device.getAddress());
                deviceNames.add(name);
                // A device named "Chamber" with address "00:11:22:33:44:55" is listed as "Chamber
                // (00:11:22:33:44:55)"; a nameless device is listed by its address alone.
                labels.add(name == null ? device.getAddress() : name + " (" + device.getAddress() + ")");
            }
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "Paired devices cannot be read without the Bluetooth permission", e);
        }
    }

    /**
     * With no device checked the information keeps the address it had.
     */
    @Override
    public void onLeave() {
        if (connectionInformation == null || deviceList == null) {
            return;
        }
        int position = deviceList.getCheckedItemPosition();
        // The size check keeps a checked position beyond the loaded devices from indexing the
        // lists. The stored hardware name may be null; the summary then shows the address alone.
        if (position != ListView.INVALID_POSITION && position < deviceAddresses.size()) {
            connectionInformation.setAddress(deviceAddresses.get(position));
            connectionInformation.setHardwareName(deviceNames.get(position));
        }
    }
}
