/*
 * Shows the progress of a data-log transfer by counting down the days and minutes remaining, then
 * switches to a cancelled or completed state with an OK button. The dialog is created with
 * makeArgs giving the total number of days. The transfer code then feeds it Bundles from
 * makeUpdateArgs through updateArgs. User actions go to one optional
 * DatalogTransferListenerInterface. The Cancel button and a dialog cancel both report
 * onTransferCancelled, a dialog cancel also reports onTransferDialogCancel, and dismissal reports
 * onTransferDialogDismiss.
 */
package com.welritor.IntellusControl.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welritor.IntellusControl.R;

public class DatalogTransferProgressDialogFragment extends DialogFragment
{
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.dialogs." +
                                             "DatalogTransferProgressDialogFragment.";
    private static final String KEY_DAYS = KEY_PREFIX + "days";
    private static final String KEY_MINUTES = KEY_PREFIX + "minutes";
    private static final String KEY_MAX_DAYS = KEY_PREFIX + "progress";
    private static final String KEY_TRANSFERRING = KEY_PREFIX + "transferring";
    private static final String KEY_CANCELLED = KEY_PREFIX + "cancelled";
    /**
     * Each day is worth 1440 progress steps, so days and minutes remaining can be shown on one
     * bar.
     */
    private static final int NUMBER_OF_MINUTES_PER_DAY = 1440;

    private LinearLayout         inProgress;
    private LinearLayout         complete;
    private TextView             days; // In progress
    private TextView             minutes; // In progress
    private ProgressBar          progressBar;
    private Button               cancel;
    private Button               ok;
    /**
     * Latched true by the first update whose transferring flag is true or missing. Until then
     * every update is ignored, so an update saying not transferring that arrives first changes
     * nothing.
     */
    private boolean              canUseUpdate = false;

    /**
     * Total days from makeArgs, also used to turn remaining days into the day number shown in the
     * title.
     */
    private int                                  maxDays = 1;
    private DatalogTransferListenerInterface     listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_fragment_datalog_transfer_progress,
                                                                                        null);
        inProgress = (LinearLayout)view.findViewById(R.id.layout_transfer_in_progress);
        complete = (LinearLayout)view.findViewById(R.id.layout_transfer_complete);
        days = (TextView)view.findViewById(R.id.text_days);
        minutes = (TextView)view.findViewById(R.id.text_minutes);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        // Tapping outside is ignored; a back-press still cancels and is routed to
        // onCancel(DialogInterface) below.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                DatalogTransferProgressDialogFragment.this.onCancel(dialog);
                                            }
                                        }
        );

        cancel = (Button)view.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button only informs the listener and leaves the dialog open; a later update
                // with the cancelled flag switches it to the OK state.
                onCancel();
            }
        });

        ok = (Button)view.findViewById(R.id.button_ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DatalogTransferProgressDialogFragment.this.dismiss();
            }
        });

        Bundle args = getArguments();
        // Arguments must come from makeArgs. If the days key is absent, the bar keeps its default
        // maximum and the days text shows -1.
        maxDays = args.getInt(KEY_MAX_DAYS, -1);
        if (maxDays != -1)
        {
            // For example, 3 days gives a maximum of 4320.
            progressBar.setMax(maxDays * NUMBER_OF_MINUTES_PER_DAY);
        }

        days.setText(Integer.toString(maxDays));
        minutes.setText("0");

        getDialog().setTitle("Transferring Data Log");

        return view;
    }

    private void onCancel()
    {
        if (listener != null)
        {
            listener.onTransferCancelled();
        }
    }

    public void updateArgs (Bundle args)
    {
        boolean transferring = args.getBoolean(KEY_TRANSFERRING, true);
        if (canUseUpdate == false && transferring == true)
        {
            canUseUpdate = true;
        }

        if (canUseUpdate)
        {
            // Cancelled takes precedence over transferring, and the bar is left where it was.
            boolean cancelled = args.getBoolean(KEY_CANCELLED, false);
            int updateDays = args.getInt(KEY_DAYS);
            int updateMinutes = args.getInt(KEY_MINUTES);

            if (cancelled)
            {
                cancel.setVisibility(View.GONE);
                ok.setVisibility(View.VISIBLE);
                getDialog().setTitle("Transfer cancelled");
                inProgress.setVisibility(View.GONE);
                complete.setVisibility(View.VISIBLE);
            }
            else if (transferring)
            {
                Log.i("DatalogTransferProgressDialog", "updateArgs" +
                                                    " days: " + updateDays +
                                                    " minutes: " + updateMinutes +
                                                    " transferring: " + transferring);

                days.setText(Integer.toString(updateDays));
                minutes.setText(Integer.toString(updateMinutes));
                // Remaining days include the day in progress, so one is taken off before
                // converting. Example: with a maximum of 3 days (4320), an update of 3 days and
                // 1000 minutes gives 2*1440+1000 = 3880 remaining. That means progress 440 and the
                // title shows day 1.
                updateDays--;
                int currentProgress = (updateDays * NUMBER_OF_MINUTES_PER_DAY + updateMinutes);

                // The update values count what remains, so subtract them from the maximum
                // to get the progress
                currentProgress = progressBar.getMax() - currentProgress;
                progressBar.setProgress(currentProgress);
                getDialog().setTitle("Transferring day: " + (maxDays - updateDays));

                cancel.setVisibility(View.VISIBLE);
                ok.setVisibility(View.GONE);
            }
            else // Transfer complete!
            {
                Log.i("DatalogTransferProgressDialog", "updateArgs: transfer complete!");
                cancel.setVisibility(View.GONE);
                ok.setVisibility(View.VISIBLE);
                getDialog().setTitle("Transfer successful");
                // Completion fills the bar regardless of the last counts received.
                progressBar.setProgress(progressBar.getMax());
            }
        }
    }

    public static Bundle makeArgs(int days)
    {
        Bundle args = new Bundle();
        args.putInt(KEY_MAX_DAYS, days);
        return args;
    }

    /**
     * days and minutes are the amounts still left to transfer; in updateArgs, cancelled takes
     * precedence over transferring.
     */
    public static Bundle makeUpdateArgs(int days, int minutes, boolean transferring,
                                                               boolean cancelled)
    {
        Bundle args = new Bundle();

        args.putInt(KEY_DAYS, days);
        args.putInt(KEY_MINUTES, minutes);
        args.putBoolean(KEY_TRANSFERRING, transferring);
        args.putBoolean(KEY_CANCELLED, cancelled);

        return args;
    }

    public void setListener(DatalogTransferListenerInterface listener)
    {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Passes each dismissal of the dialog on to the listener, together with the dialog.
        super.onDismiss(dialog);
        if (listener != null)
        {
            listener.onTransferDialogDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // A dialog cancel reaches the listener twice: first as onTransferCancelled, then as
        // onTransferDialogCancel, which receives null rather than the dialog.
        super.onCancel(dialog);
        onCancel();
        if (listener != null)
        {
            listener.onTransferDialogCancel(null);
        }
    }

    /**
     * Host callbacks for dismissal of the dialog, cancellation of the dialog, and a request to
     * stop the transfer.
     */
    public interface DatalogTransferListenerInterface
    {
        void onTransferDialogDismiss(DialogInterface dialog);
        void onTransferDialogCancel(DialogInterface dialog);
        void onTransferCancelled();
    }
}
