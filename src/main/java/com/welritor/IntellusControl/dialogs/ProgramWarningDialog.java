/*
 * Takes the user through up to three program warnings, one page at a time, before a save goes
 * ahead. onCreateView reads the ramp flag, the failed alarm names and the RH flag. It queues the
 * warning pages in the fixed order ramp, alarm, RH, and setupText shows the head of the queue. OK
 * moves to the next page, and on the last page it reports true to the hosting activity. Cancel
 * reports false from any page.
 */
package com.welritor.IntellusControl.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welritor.IntellusControl.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class ProgramWarningDialog extends DialogFragment {

    public interface ProgramWarningDialogListener {
        void onFinishedWarningDialog(Boolean editAnyway);
    }


    /**
     * Argument keys; the failed alarm list must be present, because its size is read without a
     * null check.
     */
    public static String RAMP_CHECK_FAILED = "RampCheck";
    public static String FAILED_ALARMS = "FailedAlarms";
    public static String RH_CONTROL_PASSED = "rhControl";
    private TextView message;
    private Button cancel;
    private Button ok;
    private Boolean rampCheckFailed;
    private ArrayList<String> failedAlarms;
    private Boolean rampMessageDisplayed = false;
    private Boolean rhControlPassed;
    /**
     * Page codes still waiting to be shown; setupText removes one each time it runs.
     */
    private ArrayDeque<Integer> toShow = new ArrayDeque<>();
    /**
     * The three page codes only need to differ from one another.
     */
    private int showAlarmWarning = 1;
    private int showRampWarning = 2;
    private int showProgramRhWarning = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_fragment_maintenance, null);

        Bundle args = getArguments();
        rampCheckFailed = args.getBoolean(RAMP_CHECK_FAILED);
        failedAlarms = args.getStringArrayList(FAILED_ALARMS);
        rhControlPassed = args.getBoolean(RH_CONTROL_PASSED);
        ok = view.findViewById(R.id.finished);
        cancel = view.findViewById(R.id.later);
        message = view.findViewById(R.id.message);

        ok.setText("OK");
        cancel.setText("Cancel");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveClick();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negativeClick();
            }
        });

        if(rampCheckFailed) toShow.add(showRampWarning);
        if(failedAlarms.size() > 0) toShow.add(showAlarmWarning);
        if(!rhControlPassed) toShow.add(showProgramRhWarning);

        // The first page is shown at once; if nothing was queued, the dialog dismisses without
        // telling the activity.
        setupText();

        return view;
    }

    private void setupText(){
        if(toShow.size() > 0) {
            int type = toShow.removeFirst();
            if(type == showRampWarning) setRampMessage();
            else if (type == showAlarmWarning) setAlarmMessage();
            else if (type == showProgramRhWarning) setupRhWarningText();
        }
        else{
            dismiss();
        }
    }

    private void positiveClick() {
        // An empty queue means the page on screen is the last one, so OK saves instead of
        // advancing.
        if(toShow.size() <= 0) save();
        else setupText();
    }

    private void negativeClick() {
        cancel();
    }

    private void save() {

        // The hosting activity must implement ProgramWarningDialogListener, or this cast throws
        // ClassCastException.
        ProgramWarningDialogListener activity = (ProgramWarningDialogListener) getActivity();
        activity.onFinishedWarningDialog(true);

        dismiss();
    }

    private void cancel() {

        ProgramWarningDialogListener activity = (ProgramWarningDialogListener) getActivity();
        activity.onFinishedWarningDialog(false);

        dismiss();
    }

    private void setupRhWarningText() {
        getDialog().setTitle("RH Control");
        message.setText("This program may run outside of the RH control.");
    }

    private void setAlarmMessage() {
        getDialog().setTitle("Alarm Range Warning");
        rampMessageDisplayed = true;
        String names;
        if(failedAlarms.size() == 1){
            names = failedAlarms.get(0) + " has at least one setpoint that is outside the current alarm ranges.  Please consider changing the setpoint or your alarm conditions.";
        }
        else{
            // Several names are joined with "/"; for example, ["A","B","C"] becomes "A/B/C have at
            // least one setpoint...".
            names = failedAlarms.get(0);
            for(int i = 1; i < failedAlarms.size(); i++){
                names = names + "/" + failedAlarms.get(i);
            }
            names = names + " have at least one setpoint that is outside the current alarm ranges.  Please consider changing the setpoint or your alarm conditions.";
        }
        message.setText(names);
    }

    private void setRampMessage() {
        getDialog().setTitle("Setpoint Warning");
        message.setText("This program has steps that appear to ramp too quickly, and might not be attainable within the given timeframe.");
    }
}
