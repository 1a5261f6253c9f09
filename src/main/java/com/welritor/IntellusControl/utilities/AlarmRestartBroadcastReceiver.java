/*
 * Restarts the app: on a broadcast with the RESTART_ALARM action, it schedules LaunchActivity
 * through AlarmManager and then ends the current process.
 */
package com.welritor.IntellusControl.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welritor.IntellusControl.activities.LaunchActivity;

public class AlarmRestartBroadcastReceiver extends BroadcastReceiver {
    public static final String RESTART_ALARM = "Restart.Receiver.ACTION_ALARM";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (RESTART_ALARM.equals(intent.getAction())) {
            Intent mStartActivity = new Intent(context, LaunchActivity.class);
            int mPendingIntentId = 123546;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC counts wall-clock time, so the launch is due 100 ms from now, and the system
            // holds the alarm after this process ends.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            // Exit only after the alarm is set, or nothing brings the app back.
            System.exit(0);
        }
    }
}
