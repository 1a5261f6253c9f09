/*
 * Lists the saved chambers and switches the app's connection to the one the user picks. On OK, it
 * looks up the chamber's connection type and address in ChamberManagementStorage and asks the
 * application to connect over Ethernet, USB or Bluetooth. It then writes the address, type and
 * name into ChamberConfiguration, shows a progress dialog, and either sends or queues the
 * configuration requests. The progress dialog outlives this dialog and is closed later through
 * dismissProgress. The storage opened in onCreateView is closed by either button once it finishes.
 */
package com.welritor.IntellusControl.dialogs;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConnectionInformation;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberManagementStorage;

public class SwitchChamberDialogFragment extends DialogFragment {

    private Spinner chambers;
    private Button okButton, cancelButton;
    private ChamberManagementStorage storage;
    /**
     * Kept in a field so dismissProgress can close it after this dialog is gone.
     */
    private ProgressDialog progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_fragment_switch_chamber, null);
        chambers = view.findViewById(R.id.spinner_chamber);
        okButton = view.findViewById(R.id.button_ok);
        cancelButton = view.findViewById(R.id.button_cancel);
        storage = new ChamberManagementStorage(getActivity());

        ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.sequence_adapter_text, storage.getChamberNames());
        chambers.setAdapter(spinnerAdapter);

        getDialog().setTitle("Select New Chamber");
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner items are the names from storage.getChamberNames, so the selection
                // is a name that can be looked up again.
                String chamberName = (String)chambers.getSelectedItem();
                ChamberConnectionInformation info = storage.getChamberInformation(chamberName);
                String connectionType = info.getType();
                String connectionAddress = info.getAddress();
                // Bluetooth connects asynchronously, so configuration requests are queued
                boolean useQueue = false;

                ChamberConfiguration config = new ChamberConfiguration(getActivity());
                IntellusControlApplication app = ((BaseActivity)getActivity()).getApp();

                // Types are matched by exact string. Any other value connects nothing, but the
                // type and name are still saved and configuration requests are still sent.
                if (connectionType.equals("Ethernet")) {
                    String url = "http://" + connectionAddress + "/";
                    app.sendNetworkConnect(url);
                    config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.address", url);
                } else if (connectionType.equals("USB")) {
                    // USB stores no address, so any earlier stored address is left unchanged.
                    app.sendUsbConnect();
                } else if (connectionType.equals("Bluetooth")) {
                    int status = BluetoothAdapter.getDefaultAdapter().getState();
                    useQueue = true;

                    // Returning here leaves the dialog open and saves nothing, so the user can
                    // enable Bluetooth and press OK again.
                    if (status != BluetoothAdapter.STATE_ON) {
                        Toast.makeText(getActivity(), "Bluetooth is not on. Please enable bluetooth.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A false result means the connection could not be started, and the early
                    // return again leaves the dialog open.
                    if (!app.sendBluetoothConnect(connectionAddress)) {
                        Toast.makeText(getActivity(), "Tablet is not paired with Intellus. Please pair with Intellus using Settings.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.address", connectionAddress);
                }

                config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.connectionType", connectionType);
                config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.name", chamberName);
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Reconfiguring for new controller, please wait");
                progress.setCanceledOnTouchOutside(false);
                progress.show();

                if (useQueue) {
                    app.queueConfigurationRequests();
                } else {
                    app.sendConfigurationRequests();
                }

                storage.close();
                dismiss();
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storage.close();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Called from outside once reconfiguration ends; the null check covers dialogs closed without
     * pressing OK.
     */
    public void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }
}
