/*
 * Lets the user enter the controller's host, saves it as an http URL in the chamber configuration,
 * opens the network connection and asks for datasets 11, 16, 17, 18 and 26 behind a spinner.
 * Picker starts an attempt by resetting the shared counters, creating the dialog and setting
 * connecting. receiveDataSet then hands each successful reply to the matching ChamberConfiguration
 * method and counts it. A failure during an attempt is requested again and counted too. When
 * either count reaches five, the spinner closes, a toast gives the outcome and both counts go back
 * to zero.
 */
package com.welritor.IntellusControl.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class SettingsActivity extends BaseActivity {

    private EditText ipAddress;

    public static final String PREF_IP_ADDRESS = "com.welritor.IntellusControl.activites.SettingsActivity";

    private int numResponses;
    private int failedAttempts;
    private ProgressDialog progress;

    private boolean connecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These ids are set before super.onCreate so they are in place when the base class's
        // onCreate runs.
        layout_id = R.layout.activity_settings;
        drawer_layout_id = R.id.drawer_layout_main;
        nav_menu_id = R.id.nav_drawer_list_main;
        title_string_id = R.string.activity_title_settings;
        super.onCreate(savedInstanceState);

        ipAddress = (EditText) findViewById(R.id.ip_address_box);
        ipAddress.setOnEditorActionListener(new Picker());
        ChamberConfiguration config = new ChamberConfiguration(this);
        // Prefills the box with the host part of the stored address; the box stays empty when none is stored.
        String address = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.address");
        if(address != null) {
            ipAddress.setText(address.replaceAll("^http://|/$", ""));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Acts only on the Done action; returning false leaves the event unconsumed in every case.
     */
    private class Picker implements EditText.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                ChamberConfiguration config = new ChamberConfiguration(SettingsActivity.this);
                String addr = ipAddress.getText().toString();
                getApp().sendNetworkConnect("http://"+addr+"/");
                config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.address", "http://"+addr+"/");
                // Both counters are zeroed before any request goes out, so the completion check
                // counts only replies from this attempt.
                numResponses = 0;
                failedAttempts = 0;
                // Touches outside the dialog don't close it; it stays until receiveDataSet reaches
                // five successes or five failures.
                progress = new ProgressDialog(SettingsActivity.this, ProgressDialog.STYLE_SPINNER);
                progress.setMessage("Connecting to Intellus");
                progress.setCanceledOnTouchOutside(false);
                progress.show();
                // connecting must be true before the requests so that failed replies are sent
                // again.
                connecting = true;
                // Five datasets are requested, one each, which matches the threshold of five in
                // receiveDataSet.
                getApp().sendReadRequest(11, 1);
                getApp().sendReadRequest(16, 1);
                getApp().sendReadRequest(17, 1);
                getApp().sendReadRequest(18, 1);
                getApp().sendReadRequest(26, 1);
            }
            return false;
        }
    }

    @Override
    public void receiveDataSet(DatasetViewModel dataset) {
        super.receiveDataSet(dataset);

        // The base class sees every call, including a null dataset, before this early return.
        if(dataset == null) return;

        ChamberConfiguration config = new ChamberConfiguration(this);

        // Failed reads are retried while a connection attempt is in progress
        switch(dataset.getDatasetId()) {
            case 11:
                if(dataset.success()) {
                    numResponses++;
                    config.processConfigDataset(dataset);
                } else if(connecting) {
                    getApp().sendReadRequest(11, 1);
                    failedAttempts++;
                }
                break;
            case 16:
                if(dataset.success()) {
                    numResponses++;
                    // Datasets 16 and 17 both go to processOutputsDataset.
                    config.processOutputsDataset(dataset);
                } else if(connecting) {
                    getApp().sendReadRequest(16, 1);
                    failedAttempts++;
                }
                break;
            case 17:
                if(dataset.success()) {
                    numResponses++;
                    config.processOutputsDataset(dataset);
                } else if(connecting) {
                    getApp().sendReadRequest(17, 1);
                    failedAttempts++;
                }
                break;
            case 18:
                if(dataset.success()) {
                    numResponses++;
                    config.processLogicSourceDataset(dataset);
                }  else if(connecting) {
                    getApp().sendReadRequest(18, 1);
                    failedAttempts++;
                }
                break;
            case 26:
                if(dataset.success()) {
                    numResponses++;
                    config.processManualDataset(dataset);
                } else if(connecting) {
                    getApp().sendReadRequest(26, 1);
                    failedAttempts++;
                }
        }

        // Successes and failures are counted across all five ids, so one id failing five times
        // ends the attempt even if the others answered. For example, if dataset 18 keeps failing,
        // failedAttempts reaches five and the failure toast is shown.
        if(numResponses == 5 || failedAttempts == 5) {
            connecting = false;
            progress.dismiss();
            // Only failedAttempts picks the message, so reaching five successes first gives the
            // success toast.
            Toast toast = failedAttempts == 5 ?
                Toast.makeText(this, "Failed to connect to Intellus. Check IP address", Toast.LENGTH_LONG)
                    : Toast.makeText(this, "Successfully connected", Toast.LENGTH_LONG);
            toast.show();
            numResponses = 0;
            failedAttempts = 0;
        }
    }
}
