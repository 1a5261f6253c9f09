/*
 * Lets the user export a chosen number of days of data log to a USB stick, then follows the
 * transfer. While the activity is resumed, a Timer polls dataset 44 (transfer status) every
 * second. Each successful dataset-44 reply reaching receiveDataSet switches the USB present/absent
 * panels and opens or updates the progress dialog. Pressing Transfer writes the day count and then
 * the export flag. The dialog's callbacks send a cancel write, or restart the polling and
 * re-enable the user-activity timeout. An input filter disables the Transfer button whenever the
 * typed value is not a number from 1 to 366.
 */
package com.welritor.IntellusControl.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.dialogs.DatalogTransferProgressDialogFragment;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.TransferStatus;
import com.welritor.IntellusControl.views.PercivalEditText;

import java.util.Timer;
import java.util.TimerTask;

public class DatalogTransferActivity extends BaseActivity implements DatalogTransferProgressDialogFragment.DatalogTransferListenerInterface {
    private LinearLayout usbStickAbsent;
    private LinearLayout usbStickPresent;
    private DatalogTransferProgressDialogFragment progressDialog;
    private PercivalEditText textTransferDays;
    private Button buttonTransfer;
    private Timer timer;
    private TimerTask requestTask;
    private Toast toast;
    /**
     * Starts true and is cleared whenever a transfer begins or a dialog is opened for a running
     * one; onTransferCancelled sets it again. Its current value goes to the dialog with every
     * update.
     */
    private boolean cancelled = true;

    /**
     * Inclusive bounds used both by NumberFilter and by the out-of-range toast text.
     */
    private static final int daysMin = 1;
    private static final int daysMax = 366;

    /**
     * Builds a new task on each call and keeps it in requestTask, because a TimerTask that was
     * scheduled or cancelled cannot be scheduled again. Later cancel calls stop whichever task was
     * stored last.
     */
    private TimerTask getRequestTask() {
        requestTask = new TimerTask() {
            @Override
            public void run() {
                sendTransferStatusRequest();
            }
        };
        return requestTask;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All four ids are assigned before super.onCreate so the base class has them when it runs.
        layout_id = R.layout.activity_datalog_transfer;
        drawer_layout_id = R.id.datalog_transfer_drawer_layout;
        nav_menu_id = R.id.datalog_transfer_nav_drawer_list;
        title_string_id = R.string.activity_title_datalog_transfer;
        super.onCreate(savedInstanceState);

        textTransferDays = (PercivalEditText) findViewById(R.id.text_days);
        // Installing this array replaces any filters the field already had, leaving only the range
        // check.
        textTransferDays.setFilters(new InputFilter[]{new NumberFilter()});
        buttonTransfer = (Button) findViewById(R.id.button_transfer);
        usbStickAbsent = (LinearLayout) findViewById(R.id.layout_usb_stick_absent);
        usbStickPresent = (LinearLayout) findViewById(R.id.layout_usb_stick_present);

        buttonTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginTransfer();
            }
        });

        // One Timer serves the whole activity lifetime; tasks are added in onResume and the Timer
        // is cancelled in onDestroy.
        timer = new Timer();
        String message = "Value out of range. Please enter a whole number of days between " +
                daysMin + " and " + daysMax + ".";
        // Built once so NumberFilter reuses the same toast and can check whether it is already
        // showing.
        toast = Toast.makeText(DatalogTransferActivity.this, message, Toast.LENGTH_LONG);
    }

    private void sendTransferStatusRequest() {
        // The reply arrives later through receiveDataSet, which drives both the USB panels and the
        // progress dialog.
        getApp().sendReadRequest(44, 1); // Transfer Status request
    }

    private void beginTransfer() {
        // The user-activity timeout stays off for the transfer. It is turned back on by
        // onTransferCancelled and by both dialog dismiss/cancel callbacks.
        enableUserActivityTimeout = false;
        // Stops the polling task started in onResume, then schedules a fresh one with no delay and
        // a 1000 ms period, so a single poll runs and the first request goes out at once.
        requestTask.cancel();

        timer.schedule(getRequestTask(), 0, 1000);

        Bundle data = new Bundle();
        // The trimmed text is sent as the day-count string, and the same text parsed to an int is
        // what the progress dialog receives.
        String input = textTransferDays.getText().toString().trim();
        DatasetParameter dp = new DatasetParameter("Data_Transfer_Days", input);
        data.putParcelable("Data_Transfer_Days", dp);
        int days = Integer.parseInt(input);
        getApp().sendWriteMessage(data);

        // A second, separate write sets Export_Data to Yes after the day count has been sent.
        data = new Bundle();
        dp = new DatasetParameter("Export_Data", "Yes");
        data.putParcelable("Export_Data", dp);
        getApp().sendWriteMessage(data);
        // Cleared before the dialog is created so its updates do not report the new transfer as
        // cancelled.
        cancelled = false;
        showProgressDialog(days);
    }

    protected void showProgressDialog(int days) {
        progressDialog = new DatalogTransferProgressDialogFragment();
        progressDialog.setArguments(DatalogTransferProgressDialogFragment.makeArgs(days));
        progressDialog.setListener(this);
        progressDialog.show(getSupportFragmentManager(), "progressDialog");
    }

    @Override
    public void receiveDataSet(DatasetViewModel data) {
        super.receiveDataSet(data);
        if (data != null && data.success() && data.getDatasetId() == 44) {
            TransferStatus transferStatus = new TransferStatus(data);
            updateMainViewVisibility(transferStatus);
            updateProgress(transferStatus);
        }
    }

    private void updateProgress(TransferStatus transferStatus) {
        boolean isTransferring = transferStatus.isDataTransferring();
        // If the controller reports a transfer while no dialog is resumed, a dialog is opened
        // using the controller's own day count. This covers a transfer started before the activity
        // was shown.
        if (isTransferring) {
            if (progressDialog == null || !progressDialog.isResumed()) {
                cancelled = false;
                showProgressDialog(transferStatus.getTransferDays());
            }
        }

        // Only a resumed dialog receives updates: days remaining, minutes remaining, the
        // transferring flag and the local cancelled flag.
        if (progressDialog != null && progressDialog.isResumed()) {
            Bundle args = DatalogTransferProgressDialogFragment.makeUpdateArgs(
                    transferStatus.getDaysRemaining(),
                    transferStatus.getMinutesRemaining(),
                    transferStatus.isDataTransferring(),
                    cancelled);
            progressDialog.updateArgs(args);
        }
    }


    private void updateMainViewVisibility(TransferStatus transferStatus) {
        // The USB panels change only while no progress dialog is resumed, so they keep their state
        // behind an open dialog.
        if (progressDialog == null || !progressDialog.isResumed()) {
            usbStickAbsent.setVisibility(transferStatus.isUsbPresent() ? View.GONE : View.VISIBLE);
            usbStickPresent.setVisibility(transferStatus.isUsbPresent() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the text the field would hold after the edit (the old text before dstart, the
     * inserted source range, and the old text after dend) and parses it as a double. Example: the
     * field holds "36" and the user types "7", giving "367"; that is above 366, so the toast shows
     * and the button is disabled. The edit is kept either way, since source is always returned
     * unchanged. Text that does not parse, such as an emptied field, only disables the button.
     */
    protected class NumberFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            double numVal;
            try {
                String before = dest.toString().substring(0, dstart);
                String here = source.toString().substring(start, end);
                String after = dest.toString().substring(dend);
                String combined = before + here + after;
                numVal = Double.parseDouble(combined);
                if (numVal < daysMin || numVal > daysMax) {
                    // Prevent duplicate toasts from showing (a text toast has no view to ask).
                    if (toast.getView() == null || !toast.getView().isShown()) {
                        toast.show();
                        // When the toast appears, focus goes back to the day field so the value
                        // can be corrected.
                        if (textTransferDays != null) {
                            textTransferDays.requestFocus();
                        }
                    }
                    Log.w("DatalogTransferActivity", "Out of range: " + numVal);
                    buttonTransfer.setEnabled(false);
                    return source;
                }
            } catch (NumberFormatException nfe) {
                buttonTransfer.setEnabled(false);
                return source;
            }
            // Reached only when the combined text parses to a value from 1 to 366.
            buttonTransfer.setEnabled(true);
            return source;
        }
    }

    /**
     * Cancels the current task and schedules a fresh 1000 ms poll starting immediately. If the
     * Timer was already cancelled, schedule throws IllegalStateException, which is swallowed.
     */
    private void resetTimerTo1000() {
        requestTask.cancel();
        try {
            timer.schedule(getRequestTask(), 0, 1000);
        } catch (IllegalStateException ex) {
            // timer was already cancelled; nothing to reschedule
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task is needed on every resume, because onPause cancelled the previous one.
        timer.schedule(getRequestTask(), 0, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops the polling, and purge drops cancelled tasks from the Timer's queue.
        // The Timer's thread keeps running until onDestroy cancels it.
        requestTask.cancel();
        timer.purge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public void onTransferCancelled() {
        // Marks the transfer as cancelled so later dialog updates carry the flag, then writes
        // Cancel_Data_Transfer=Yes. Polling keeps running so the dialog can follow the
        // controller's status.
        cancelled = true;
        Bundle data = new Bundle();
        DatasetParameter dp = new DatasetParameter("Cancel_Data_Transfer", "Yes");
        data.putParcelable("Cancel_Data_Transfer", dp);
        getApp().sendWriteMessage(data);
        resetInteractionTimeout();
        enableUserActivityTimeout = true;
    }

    @Override
    public void onTransferDialogDismiss(DialogInterface dialog) {
        // Closing the dialog restarts polling with a fresh task, resets the interaction timeout
        // and re-enables the user-activity timeout. onTransferDialogCancel does the same.
        resetTimerTo1000();
        resetInteractionTimeout();
        enableUserActivityTimeout = true;
    }

    @Override
    public void onTransferDialogCancel(DialogInterface dialog) {
        resetTimerTo1000();
        resetInteractionTimeout();
        enableUserActivityTimeout = true;
    }
}
