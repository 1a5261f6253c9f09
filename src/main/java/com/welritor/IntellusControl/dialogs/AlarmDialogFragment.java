/*
 * Shows an alarm dialog whose top area is a child status widget holding the alarm's two text lines
 * and whose lower area lists every active alarm string. The content travels in an argument Bundle
 * built by makeArgs from an AlarmStatus. That Bundle is read when the view is created and again by
 * updateAlarms for later changes. Pressing Dismiss closes the dialog, sends a write that silences
 * the device buzzer, and tells the hosting activity if it implements SilenceAlarmListener.
 */
package com.welritor.IntellusControl.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.fragments.status.AlertStatusWidgetFragment;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.AlarmStatus;

/**
 *
 * This dialog presents the main alarm text with an image to indicate severity, as well as an
 * optional list of all active alarms.
 *
 */

public class AlarmDialogFragment extends DialogFragment
{
    /**
     * Shared key prefix, so makeArgs, onCreateView and updateAlarms all read and write the same
     * Bundle layout.
     */
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.dialogs.";
    private static final String KEY_FIRST_LINE = KEY_PREFIX + "firstLine";
    private static final String KEY_SECOND_LINE = KEY_PREFIX + "secondLine";
    private static final String KEY_ALARM_STRINGS = KEY_PREFIX + "alarmStrings";

    private AlertStatusWidgetFragment alarmWidget;
    private Button dismissButton;

    private ListView alarmList;
    private LinearLayout alarmListLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rv = inflater.inflate(R.layout.dialog_fragment_alarm, null);

        // Setup the list of active alarms
        alarmList = (ListView)rv.findViewById(R.id.alarm_texts);
        alarmListLayout = (LinearLayout)rv.findViewById(R.id.alarm_texts_layout);

        // Setup the "Dismiss" button, which is always visible
        dismissButton = (Button)rv.findViewById(R.id.button_dismss);
        dismissButton.setText("Dismiss");
        // The click dismisses the dialog before the buzzer write and the activity callback; an
        // activity that does not implement SilenceAlarmListener gets no notice.
        dismissButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View ignored)
            {
                AlarmDialogFragment.this.dismiss();

                // Send message to stop the buzzer.
                silenceBuzzer();

                // Notify the activity that the alarm was silenced.
                FragmentActivity activity = AlarmDialogFragment.this.getActivity();
                if (activity instanceof SilenceAlarmListener)
                {
                    ((SilenceAlarmListener)activity).onSilenceAlarm();
                }
            }
        });

        // Setup the alarm strings
        Bundle args = getArguments();
        // Both setup steps cope with missing arguments: the widget then gets an empty Bundle and
        // the list stays as the layout defines it.
        setupAlertWidget(args);
        setupAlarmsList(args);

        getDialog().setTitle("Alarm");

        return rv;
    }

    private void setupAlarmsList(Bundle args)
    {
        if (args != null)
        {
            // The list area is made visible only when an array is present; a later call without
            // one neither hides nor clears the list already shown.
            String strings[] = args.getStringArray(KEY_ALARM_STRINGS);
            if (strings != null)
            {
                alarmListLayout.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                                                  R.layout.alarm_adapter_text,
                                                                  strings);
                alarmList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes an already shown dialog with a Bundle from makeArgs. Unlike onCreateView it needs
     * a non-null Bundle and the alarmWidget created in setupAlertWidget, so it only works after
     * the view exists.
     */
    public void updateAlarms(Bundle args)
    {
        setupAlarmsList(args);
        alarmWidget.setAlarm(args.getString(KEY_FIRST_LINE), args.getString(KEY_SECOND_LINE));
    }

    private void setupAlertWidget(Bundle args)
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        alarmWidget = new AlertStatusWidgetFragment();

        Bundle statusWidgetArgs = new Bundle();
        if (args != null)
        {
            // The two alarm lines fill the widget's value and units slots under the status
            // widget's own argument keys.
            statusWidgetArgs.putString("com.welritor.IntellusControl.fragments.StatusWidgetFragment.currentValue",
                                       args.getString(AlarmDialogFragment.KEY_FIRST_LINE));
            statusWidgetArgs.putString("com.welritor.IntellusControl.fragments.StatusWidgetFragment.unitsLabel",
                                       args.getString(AlarmDialogFragment.KEY_SECOND_LINE));
        }
        alarmWidget.setArguments(statusWidgetArgs);

        // replace swaps out any widget already in the holder, so recreating the view does not
        // stack widgets.
        transaction.replace(R.id.alarm_widget_holder, alarmWidget);
        transaction.commit();
    }

    /**
     * Sends a single Silence_Buzzer parameter set to Yes through the app's write path; the host
     * activity must be a BaseActivity or the cast throws.
     */
    public void silenceBuzzer()
    {
        Bundle dataBundle = new Bundle();
        DatasetParameter buzzerValue = new DatasetParameter("Silence_Buzzer", "Yes");

        dataBundle.putParcelable("Silence_Buzzer", buzzerValue);
        ((BaseActivity) getActivity()).getApp().sendWriteMessage(dataBundle);
    }

    public static AlarmDialogFragment newInstance(AlarmStatus status)
    {
        AlarmDialogFragment fragment = new AlarmDialogFragment();
        Bundle args = makeArgs(status);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Packs the AlarmStatus into three keys: first line, second line and the array of all alarm
     * strings.
     */
    public static Bundle makeArgs(AlarmStatus status)
    {
        Bundle args = new Bundle();
        args.putString(KEY_FIRST_LINE, status.firstLine());
        args.putString(KEY_SECOND_LINE, status.secondLine());
        args.putStringArray(KEY_ALARM_STRINGS, status.alarmStrings());
        return args;
    }

    /**
     * Implemented by a host activity that wants to know when the user silenced the alarm.
     */
    public interface SilenceAlarmListener
    {
        void onSilenceAlarm();
    }
}
