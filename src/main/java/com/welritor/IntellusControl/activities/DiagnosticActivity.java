/*
 * Shows diagnostic status text and USB stick state, and runs configuration save/restore and
 * firmware install through a FirmwareUpdate helper. Each resume requests datasets 45–51 and starts
 * a one-second Timer task. While no command awaits a response, that task polls dataset 44 for USB
 * presence. While one does, it checks FirmwareUpdate's cycle limit, opens the login activity at
 * set points during a firmware install, and passes a held button reply to FirmwareUpdate once
 * enough cycles have passed. receiveDataSet sends dataset 44 to the USB panels, holds 68/69/73 as
 * button replies even when unsuccessful, and loads other successful datasets into
 * DiagnosticStatus. DiagnosticStatus then calls dataUpdated to refresh the two text columns.
 */
package com.welritor.IntellusControl.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.dialogs.InformUserDialogFragment;
import com.welritor.IntellusControl.dialogs.YesNoDialogFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.DiagnosticStatus;
import com.welritor.IntellusControl.viewmodels.FirmwareUpdate;
import com.welritor.IntellusControl.viewmodels.ModeStatus;
import com.welritor.IntellusControl.viewmodels.TransferStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.Timer;
import java.util.TimerTask;

public class DiagnosticActivity extends BaseActivity implements DiagnosticStatus.OnDataUpdatedListener,
        YesNoDialogFragment.YesNoResponseListener,
        InformUserDialogFragment.InformationAcknowledgedListener {
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.activities.DiagnosticActivity.";
    public static final String KEY_UPDATING_FIRMWARE = KEY_PREFIX + "updatingFirmware";
    public static final String KEY_RESTARTED_AFTER_FILE_COMMAND = KEY_PREFIX + "restartedAfterFileCommand";
    public static final String KEY_OLD_FIRMWARE_VERSION = KEY_PREFIX + "oldFirmwareVersion";

    private LinearLayout usbStickAbsent;
    private LinearLayout usbStickPresent;
    private DiagnosticStatus status;
    private Timer timer;
    private TimerTask requestTask;
    private DatasetViewModel buttonData;
    /**
     * Set whenever a 68, 69 or 73 reply is stored in buttonData; the timer task clears it when it
     * hands the reply on.
     */
    private boolean buttonDataReady = false;
    /**
     * A held button reply is processed only once firmwareUpdate.cyclesWaited exceeds this, i.e. at
     * 16 or more.
     */
    private int minimumCyclesToWait = 15;
    private FirmwareUpdate firmwareUpdate = new FirmwareUpdate();
    private ProgressDialog progressDialog;
    private Button restoreConfigButton;
    private Button saveConfigButton;
    private Button installFirmwareButton;


    /**
     * The checks run in order and each ends the cycle. With nothing awaited, status is polled.
     * Past FirmwareUpdate's cycle limit, its time-out dialog is shown. During a firmware install,
     * the start page opens on every sixth cycle past 30. Otherwise a held reply is processed.
     */
    private TimerTask getRequestTask(final BaseActivity context) {
        requestTask = new TimerTask() {
            @Override
            public void run() {

                if (!firmwareUpdate.awaitingResponse) {
                    sendTransferStatusRequest();
                    return;
                }
                if (firmwareUpdate.overMaxCycles()) {
                    firmwareUpdate.cycleTimeOut(context).show(context.getFragmentManager(), "confirm");
                    return;
                }
                if (firmwareUpdate.currentButton == FirmwareUpdate.ButtonPressed.INSTALL_FIRMWARE) {
                    // Example: cyclesWaited 36 or 42 triggers toStartPage; 30 does not, since it
                    // is not above 30, and 33 does not, since it is not a multiple of 6.
                    if (firmwareUpdate.cyclesWaited % 6 == 0 && firmwareUpdate.cyclesWaited > 30) {
                        toStartPage();
                        return;
                    }
                }
                if (buttonDataReady && firmwareUpdate.cyclesWaited > minimumCyclesToWait) {
                    // The flag is cleared before processing so a single reply leads to a single
                    // dialog.
                    buttonDataReady = false;
                    processButtonResponse(buttonData);
                }
            }
        };
        return requestTask;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        drawer_layout_id = R.id.diagnostic_drawer_layout;
        layout_id = R.layout.activity_diagnostics;
        nav_menu_id = R.id.diagnostics_nav_drawer_list;
        title_string_id = R.string.activity_title_diagnostics;
        super.onCreate(savedInstanceState);

        ChamberConfiguration configuration = new ChamberConfiguration(this);
        String passcode = getApp().getPassword();
        // The security level comes from matching the stored password against the chamber
        // configuration's security settings, and is then passed to DiagnosticStatus.
        int security_level = configuration.getSecurity().getSecurityLevelForPassword(passcode);

        DatasetViewModel modevo = getApp().getCachedDataset(14);
        // Mode type 2 from the cached mode dataset, when there is one, is passed to
        // DiagnosticStatus as the vacuum flag.
        boolean vacuum = modevo != null && new ModeStatus(modevo).getModeType() == 2;

        // DiagnosticStatus also gets the configured names of inputs 4–7 and the app's 24-hour time
        // setting.
        status = new DiagnosticStatus(security_level, vacuum,
                configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Name"),
                configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Name"),
                configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Name"),
                configuration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Name"),
                getApp().getUse24HourTime());
        // Registering this activity as listener is what makes loaded datasets reach the screen
        // through dataUpdated.
        status.setOnDataUpdatedListener(this);
        status.updateLastSuccessfulCommandDateTime(this.getApp().getLastSuccessfulCommandDateTime());

        // usb layout
        usbStickPresent = (LinearLayout) findViewById(R.id.usbPresent);
        usbStickAbsent = (LinearLayout) findViewById(R.id.noUsb);
        // The USB-present panel shows until the first dataset-44 reply, requested on the next
        // line, gives the real state.
        updateMainViewVisibility(true);
        getApp().sendReadRequest(44, 1);


        restoreConfigButton = (Button) findViewById(R.id.downloadConfiguration);
        saveConfigButton = (Button) findViewById(R.id.uploadConfiguration);
        installFirmwareButton = (Button) findViewById(R.id.downloadFirmware);

        restoreConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreConfiguration();
            }
        });
        saveConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfiguration();
            }
        });

        installFirmwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstallFirmware();
            }
        });
        // The Timer is created here but first scheduled in onResume.
        timer = new Timer();

    }

    private void sendTransferStatusRequest() {
        // Status polling pauses while a command awaits its reply, leaving the link to that
        // exchange.
        if (!firmwareUpdate.awaitingResponse) {
            getApp().sendReadRequest(44, 1); // Transfer Status request
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Datasets 45–51 are re-read on every resume; their successful replies reach
        // status.loadDataset through receiveDataSet.
        getApp().sendReadRequest(45, 1);
        getApp().sendReadRequest(46, 1);
        getApp().sendReadRequest(47, 1); // Controller Info
        getApp().sendReadRequest(48, 1);
        getApp().sendReadRequest(49, 1);
        getApp().sendReadRequest(50, 1);
        getApp().sendReadRequest(51, 1);
        status.updateLastSuccessfulCommandDateTime(this.getApp().getLastSuccessfulCommandDateTime());

        // A fresh task is needed on each resume, since onPause cancelled the previous one.
        timer.schedule(getRequestTask(this), 0, 1000);

    }


    @Override
    public void receiveDataSet(DatasetViewModel data) {
        super.receiveDataSet(data);
        if (data != null && data.success()) {
            if (data.getDatasetId() == 44) {
                TransferStatus transferStatus = new TransferStatus(data);
                updateMainViewVisibility(transferStatus.isUsbPresent());
            } else if (data.getDatasetId() == 73 || data.getDatasetId() == 68 || data.getDatasetId() == 69) {

                // button responses are held until enough timer cycles have passed
                buttonData = data;
                buttonDataReady = true;
            } else {
                status.loadDataset(data);
                status.updateLastSuccessfulCommandDateTime(this.getApp().getLastSuccessfulCommandDateTime());
            }
            // Dataset 47 has already been loaded into status in the else branch; its firmware
            // revision is also copied into FirmwareUpdate when the tag is valid.
            if (data.getDatasetId() == 47) {
                if (data.hasValidTag("SYS_Firmware_Revision")) {
                    firmwareUpdate.firmwareVersion = data.getParameter("SYS_Firmware_Revision").getValue();
                }
            }
        } else if (data != null && (data.getDatasetId() == 73 || data.getDatasetId() == 68 || data.getDatasetId() == 69)) {
            // button responses are held until enough timer cycles have passed
            buttonData = data;
            buttonDataReady = true;
        }


    }

    private void processButtonResponse(DatasetViewModel data) {

        // FirmwareUpdate turns the reply into the dialog to show; this activity listens for its
        // acknowledgement in onAcknowledged.
        InformUserDialogFragment success = firmwareUpdate.processesButtonResponse(data, this);

        success.setInformListener(this);
        success.show(getFragmentManager(), "firmware");

    }


    @Override
    public void dataUpdated() {
        ((TextView) findViewById(R.id.left_column_text)).setText(status.getLeftColumn());
        ((TextView) findViewById(R.id.right_column_text)).setText(status.getRightColumn());
    }

    private void restoreConfiguration() {
        // A restore is offered only when no command is awaiting a reply. Confirming it leads
        // through onFinishedYesNo to firmwareUpdate.sendCommand.
        if (!firmwareUpdate.awaitingResponse) {
            YesNoDialogFragment d = firmwareUpdate.restoreConfiguration();
            d.setResponseListener(this);
            d.show(getSupportFragmentManager(), "confirm");
        }

    }

    private void saveConfiguration() {
        // Unlike restore and install, saving goes straight to FirmwareUpdate with no
        // awaiting-response check and no confirmation here.
        firmwareUpdate.saveConfiguration(this);
    }

    private void InstallFirmware() {
        if (!firmwareUpdate.awaitingResponse) {
            YesNoDialogFragment d = firmwareUpdate.installFirmware();
            d.setResponseListener(this);
            d.show(getSupportFragmentManager(), "confirm");
        }
    }


    /**
     * Exactly one of the two panels is visible for any value.
     */
    private void updateMainViewVisibility(boolean is_usb_present) {
        usbStickAbsent.setVisibility(is_usb_present ? View.GONE : View.VISIBLE);
        usbStickPresent.setVisibility(is_usb_present ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops the polling, and purge drops the cancelled task from the Timer's queue;
        // the Timer itself lives until onDestroy.
        requestTask.cancel();
        timer.purge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public void onFinishedYesNo(Boolean answer) {
        // Only a yes answer sends the command that FirmwareUpdate prepared for the dialog.
        if (answer) {
            firmwareUpdate.sendCommand(this);
        }
    }

    @Override
    public void onAcknowledged() {
        // Acknowledging a STATE_RESTORED message returns to the start page. The acknowledgement
        // state is reset to NA after every acknowledgement.
        if (firmwareUpdate.acknowledged == FirmwareUpdate.InfoAcknowledged.STATE_RESTORED) {
            toStartPage();
        }
        firmwareUpdate.acknowledged = FirmwareUpdate.InfoAcknowledged.NA;
    }


    private void toStartPage() {
        // The progress dialog, when present, is dismissed first. finishAffinity then closes this
        // task's activities before the login activity is opened.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finishAffinity();
        openLoginActivity();

    }

}
