/*
 * Builds and sends a plain-text email of controller conditions or alarms once several datasets
 * have arrived. A cycle starts in resetLoadedData, which clears the loaded flags and issues read
 * requests. dataRecived and setControllerMode then record replies, each re-checking readiness
 * through isAllDataReady. When the three status datasets, lights, controller mode and alarm
 * setpoints are present, setupEmail composes the body with setupEmailText and hands it to
 * MailSender. Most state is static, so every instance shares one request cycle and one alarm
 * history.
 */
package com.welritor.IntellusControl.utilities.email;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.AlarmStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.Calendar;

public class EmailComposer
{
    /**
     * requestingData is true from resetLoadedData until all data is ready.
     */
    private static boolean requestingData = false;
    private static boolean s1Loaded;
    private static boolean s2Loaded;
    private static boolean s3Loaded;
    private static boolean lightsLoaded;
    private static boolean modeLoaded;

    private static DatasetViewModel status1;
    private static DatasetViewModel status2;
    private static DatasetViewModel status3;
    private static  DatasetViewModel controllerMode;
    private static DatasetViewModel justLights;

    /**
     * Epoch milliseconds after which the next repeat alarm email is due; it is null until the
     * first alert.
     */
    private static Long nextRepeatAlarm;
    /**
     * Counts repeats sent since the last alert; reaching maxAlarmRepeats stops further repeats.
     */
    private static int alarmNotificationIteration;
    /**
     * When true, the next email uses the alarm subject and summary. setupEmail clears it after
     * each attempt.
     */
    private static boolean sendAlarmSummary;

    /**
     * Holds the alarm lines from the latest alert; an empty string means no alarms are active.
     */
    private static String lastActiveAlarms = "";
    private static String alarmSummary;
    private final int maxAlarmRepeats = 6;
    /**
     * 1000 * 60 * 60 = 3,600,000 milliseconds.
     */
    private final Long millisecondsPerHour = 1000*60*60L;

    /**
     * Set from Unique_Controller_ID while the body is built, then used in the subject.
     */
    private String controllerId = "";

    private static DatasetViewModel alarmSetpoints;

    private boolean use24Hour = false;

    /**
     * The three tag arrays are parallel: index 0 holds the Temp tags, 1 the Rh tags, 2 the Aux
     * tags and 3 to 6 the Input4 to Input7 tags. getAlarmSetpoints reads them at setpointNumber -
     * 1.
     */
    private String[] enabledStrings =
    {
        "ALM_Temp_Alarm_Enable",
        "ALM_Rh_Alarm_Enable",
        "ALM_Aux_Alarm_Enable",
        "ALM_Input4_Alarm_Enable",
        "ALM_Input5_Alarm_Enable",
        "ALM_Input6_Alarm_Enable",
        "ALM_Input7_Alarm_Enable"
    };

    private String[] lowStrings =
    {
        "ALM_Temp_Soft_Alarm_Low",
        "ALM_Rh_Soft_Alarm_Low",
        "ALM_Aux_Soft_Alarm_Low",
        "ALM_Input4_Soft_Alarm_Low",
        "ALM_Input5_Soft_Alarm_Low",
        "ALM_Input6_Soft_Alarm_Low",
        "ALM_Input7_Soft_Alarm_Low"
    };

    private String[] highStrings =
    {
        "ALM_Temp_Soft_Alarm_High",
        "ALM_Rh_Soft_Alarm_High",
        "ALM_Aux_Soft_Alarm_High",
        "ALM_Input4_Soft_Alarm_High",
        "ALM_Input5_Soft_Alarm_High",
        "ALM_Input6_Soft_Alarm_High",
        "ALM_Input7_Soft_Alarm_High"
    };

    /**
     * Records a reply whose id this composer waits for and re-checks readiness. Replies outside a
     * request cycle are dropped.
     */
    public void dataRecived(DatasetViewModel viewModel, IntellusControlApplication application)
    {
        if (!requestingData)
            return;

        if(viewModel.getDatasetId() == 77)
        {
            status1 = viewModel;
            s1Loaded = true;
        }

        if(viewModel.getDatasetId() == 78)
        {
            status2 = viewModel;
            s2Loaded = true;
        }

        if(viewModel.getDatasetId() == 84)
        {
            status3 = viewModel;
            s3Loaded = true;
        }

        if(viewModel.getDatasetId() == 4)
        {
            justLights = viewModel;
            lightsLoaded = true;
        }

        // Dataset 23 has no loaded flag; readiness only needs alarmSetpoints to be non-null, and
        // it may already be set from the cache.
        if(viewModel.getDatasetId() == 23)
            alarmSetpoints = viewModel;

        isAllDataReady(application);
    }

    private void isAllDataReady(IntellusControlApplication application)
    {
        // Falls back to the cache when dataset 23 was not requested in this cycle.
        if (alarmSetpoints == null)
            alarmSetpoints = application.getCachedDataset(23);
        if (s1Loaded && s2Loaded && s3Loaded && lightsLoaded && modeLoaded && alarmSetpoints != null)
        {
            // Cleared before sending, so replies arriving later are ignored until the next
            // resetLoadedData.
            requestingData = false;
            setupEmail(application);
        }
    }

    /**
     * Starts a cycle only when none is running, so repeated calls neither resend requests nor
     * reset flags mid-cycle.
     */
    public void setRequestingData(IntellusControlApplication application)
    {
        if (!requestingData)
            resetLoadedData(application);
    }

    /**
     * Unlike setRequestingData, this always restarts the cycle and discards partly loaded data.
     */
    private void resetLoadedData(IntellusControlApplication application)
    {
        s1Loaded = false;
        s2Loaded = false;
        s3Loaded = false;
        lightsLoaded = false;
        modeLoaded = false;

        requestingData = true;

        // alarm setpoints are only requested when not yet cached
        alarmSetpoints = application.getCachedDataset(23);
        if ( alarmSetpoints == null )
            application.sendReadRequest(23, 1);
        // The mode flag is set only through setControllerMode, never by dataRecived.
        application.sendReadRequest(14, 1);
        application.sendReadRequest(77, 1);
        application.sendReadRequest(78, 1);
        application.sendReadRequest(84, 1);
        application.sendReadRequest(4, 3);
    }

    /**
     * Supplies the controller mode for the current cycle and is ignored when no cycle is running.
     */
    public void setControllerMode(DatasetViewModel controllerMode, IntellusControlApplication application)
    {
        if (!requestingData)
            return;

        modeLoaded = true;
        EmailComposer.controllerMode = controllerMode;
        isAllDataReady(application);
    }

    private void setupEmail(final IntellusControlApplication application)
    {
        try
        {
            // Read before the body is built, because setupEmailText formats the controller time
            // from it.
            use24Hour = application.getUse24HourTime();
            String body = setupEmailText();
            // The handler runs on the main looper because toasts must be shown on the UI thread;
            // an application context has no window for a dialog.
            final MailSender sender = MailSender.getMailSender(application, new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message message)
                {
                    Toast.makeText(application, String.valueOf(message.obj), Toast.LENGTH_LONG).show();
                }
            });
            alarmSetpoints = application.getCachedDataset(23);
            // An alarm cycle uses the alarm subject with false as the last argument, while a
            // normal cycle uses the conditions subject with true. controllerId has just been
            // refreshed by setupEmailText.
            if (sendAlarmSummary)
                sender.sendMail("Current Alarms / Errors, Controller: " + controllerId, body, application, false);
            else
                sender.sendMail("Current Conditions, Controller: " + controllerId, body, application, true);
        }
        catch (Exception e)
        {
            // Any failure while composing or sending is only logged, and sendAlarmSummary is still
            // reset below.
            Log.e("Composer", "Failed to compose email");
        }
        sendAlarmSummary = false;
    }

    /**
     * Builds the alarm summary, resets the repeat schedule and starts a new data cycle, so an
     * email follows once all data arrives. The activity argument is not read here.
     */
    public void alarmAlert(AlarmStatus alarmStatus, IntellusControlApplication application, DatasetViewModel activity)
    {
        StringBuilder builder = new StringBuilder();
        String[] strings = alarmStatus.alarmStrings();

        if (strings.length > 0)
        {
            builder.append("IMPORTANT! - Please investigate any errors / alarms at the chamber\n");
            StringBuilder local = new StringBuilder();
            for (String item : strings)
            {
                local.append("Alarm: ");
                local.append(item);
                local.append("\n");
            }
            // Kept without the header so a conditions email can still list active alarms.
            lastActiveAlarms = local.toString();
            builder.append(lastActiveAlarms).append("\n");
            alarmSummary = builder.toString();
            sendAlarmSummary = true;
            alarmNotificationIteration = 0;
            // The first repeat becomes due one hour after this alert.
            nextRepeatAlarm = System.currentTimeMillis() + millisecondsPerHour;

            resetLoadedData(application);
        }
        else
        {
            lastActiveAlarms = "";
            // once alarms are cleared, stop repeating notifications
            alarmNotificationIteration = maxAlarmRepeats;
            alarmSummary = "All alarms have been cleared.\n\n";
            sendAlarmSummary = true;
            resetLoadedData(application);
        }
    }

    /**
     * Acts only while repeats remain and some parameter in activity reads "Alarm On". It resends
     * the stored summary once the due time has passed, or falls back to alarmAlert when no alert
     * has been recorded.
     */
    public void repeatAlarmNotification(AlarmStatus alarmStatus, IntellusControlApplication application, DatasetViewModel activity)
    {
        if (alarmNotificationIteration < maxAlarmRepeats && !alarmsSilenced(activity))
        {
            Long date = System.currentTimeMillis();

            if (nextRepeatAlarm != null && date > nextRepeatAlarm && alarmSummary != null)
            {
                // Steps the due time forward in whole hours until it is past now, skipping missed
                // slots. For example, a due time of T with now at T + 2.5 h gives T + 3 h,
                // counting one repeat.
                while(date > nextRepeatAlarm )
                    nextRepeatAlarm += millisecondsPerHour;

                alarmNotificationIteration++;
                sendAlarmSummary = true;
                resetLoadedData(application);
            }
            else if (nextRepeatAlarm == null || alarmSummary == null)
                alarmAlert(alarmStatus, application, activity);
        }
    }

    /**
     * Alarms count as silenced unless a parameter value equals "Alarm On", so an empty dataset
     * counts as silenced.
     */
    private boolean alarmsSilenced(DatasetViewModel activity)
    {
        for (DatasetParameter param : activity)
            if (param.getValue().equals("Alarm On"))
                return false;

        return true;
    }

    /**
     * For input setpointNumber (1 to 7), appends the high then low soft setpoints with suffixes,
     * only when all three tags exist and the enable value is not "Off".
     */
    private void getAlarmSetpoints(int setpointNumber, StringBuilder builder, String sensorName)
    {
        if (alarmSetpoints.hasValidTag(enabledStrings[setpointNumber - 1])
            && alarmSetpoints.hasValidTag(lowStrings[setpointNumber - 1])
            && alarmSetpoints.hasValidTag(highStrings[setpointNumber - 1]))
        {
            if (!alarmSetpoints.getParameter(enabledStrings[setpointNumber - 1]).getValue().equals("Off"))
            {
                builder.append("\n");
                builder.append(sensorName);
                builder.append(" Alarm SPs: ");
                builder.append(alarmSetpoints.getParameter(highStrings[setpointNumber - 1]).getValue());
                builder.append(" ");
                builder.append(alarmSetpoints.getParameter(highStrings[setpointNumber - 1]).getSuffix());
                builder.append(", ");
                builder.append(alarmSetpoints.getParameter(lowStrings[setpointNumber - 1]).getValue());
                builder.append(" ");
                builder.append(alarmSetpoints.getParameter(lowStrings[setpointNumber - 1]).getSuffix());
            }
        }
    }

    private String setupEmailText()
    {
        StringBuilder builder = new StringBuilder();;
        // Later lookups go through status1 only, after status2 and status3 are passed to its add.
        status1.add(status2);
        status1.add(status3);

        // An alarm email starts with the summary. A conditions email lists still-active alarms
        // instead, and with none the empty string is only logged.
        if (sendAlarmSummary && alarmSummary != null)
        {
            builder.append(alarmSummary);
        }
        else if (lastActiveAlarms != null && lastActiveAlarms.length() > 1)
        {
            builder.append(lastActiveAlarms);
            builder.append("\n");
        }
        else
            Log.e("Alarms", lastActiveAlarms);

        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY (0 to 23) decides AM or PM and the 24-hour form, while HOUR (0 to 11) gives
        // the 12-hour value.
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int hr = calendar.get(Calendar.HOUR);
        int m = calendar.get(Calendar.MINUTE);

        String min = "" + m;
        // Pads one-digit minutes, so 7 becomes 07.
        if (m < 10)
            min = "0" + min;
        String time;
        if(use24Hour)
            time = h + ":" + min;
        else
        {
            // Hour 0 shows as 12, so 00:05 gives 12:05 AM and 13:07 gives 1:07 PM. With use24Hour
            // these give 0:05 and 13:07.
            hr = (hr == 0) ? 12 : hr;
            if (h < 12)
            {
                time = hr + ":" + min + " AM";
            }
            else
            {
                time = hr + ":" + min + " PM";
            }
        }

        builder.append("Controller Time: ");
        builder.append(time);
        builder.append("\n\nOperation: ");
        // Keeps the previous controllerId when the tag is missing.
        if ( status1.hasValidTag("Unique_Controller_ID" ))
           controllerId = status1.getParameter("Unique_Controller_ID").getValue();
        String currentInfo = controllerMode.getParameter("UI_Current_Info" ).getValue();
        // A "Running" state prints as is, plus the CM_DAY_NIGHT_MODE value for Diurnal or DLI.
        // Otherwise a Sequence heading (when the text contains "Iteration") or a Program heading
        // comes first.
        if ( currentInfo.contains( "Running" ))
        {
            builder.append( currentInfo ).append( "\n" );
            if ( currentInfo.contains( "Diurnal" ) || currentInfo.contains( "DLI" ))
            {
                String dayNight = controllerMode.getParameter("CM_DAY_NIGHT_MODE" ).getValue();
                builder.append("Mode: ").append( dayNight ).append("\n");
            }
        }
        else
        {
            if ( currentInfo.contains( "Iteration" )) builder.append( "Sequence\n" );
            else builder.append( "Program\n" );
            builder.append( currentInfo ).append( "\n" );
        }

        builder.append("\n");

        // Input 1 is always listed; inputs 2 to 7 are listed only when their AI_Sensor tag exists
        // and is not "Off".
        for (int i = 1; i < 8; i++ )
        {
            String number;
            number = Integer.toString(i);
            if ( i == 1 || status1.hasValidTag("AI_Sensor_" + number ))
            {
                if ( i == 1 || !status1.getParameter("AI_Sensor_" + number).getValue().equals("Off"))
                {
                    builder.append(status1.getParameter("AI_Name_" + number).getValue());
                    builder.append(" PV: ");
                    builder.append(status1.getParameter("PV_" + number).getValue());
                    builder.append(", SP: ");
                    builder.append(status1.getParameter("SP_" + number).getValue());

                    // Only input 1 adds the Limit 1 and Limit 2 setpoints, each pair high first,
                    // and only when both tags of the pair exist.
                    if (i == 1)
                    {
                        if (alarmSetpoints.hasValidTag("ALM_Temp_Safety_Alarm_Low")
                            && alarmSetpoints.hasValidTag("ALM_Temp_Safety_Alarm_High"))
                        {
                            builder.append( "\n" );
                            builder.append( "Limit 1 Alarm SPs: " );
                            builder.append( alarmSetpoints.getParameter("ALM_Temp_Safety_Alarm_High").getValue() );
                            builder.append( ", " );
                            builder.append( alarmSetpoints.getParameter("ALM_Temp_Safety_Alarm_Low").getValue() );
                        }

                        if (alarmSetpoints.hasValidTag("ALM_Temp_Limit2_Alarm_Low")
                            && alarmSetpoints.hasValidTag("ALM_Temp_Limit2_Alarm_High"))
                        {
                            builder.append( "\n" );
                            builder.append( "Limit 2 Alarm SPs: "  );
                            builder.append( alarmSetpoints.getParameter("ALM_Temp_Limit2_Alarm_High").getValue() );
                            builder.append( ", " );
                            builder.append( alarmSetpoints.getParameter("ALM_Temp_Limit2_Alarm_Low").getValue() );
                        }
                    }

                    // Input i maps to index i - 1 of the setpoint tag arrays.
                    getAlarmSetpoints(i,  builder, status1.getParameter("AI_Name_" + number).getValue());
                    builder.append("\n\n");
                }
            }
        }

        builder.append("\nLight/Event:\n");
        // Outputs 1 to 47 are listed only when their EO_n_On_Off tag exists. "Off" prints Off;
        // otherwise the Dim value is shown, or On when there is no Dim tag.
        for (int i = 1; i < 48; i++)
        {
            String index = Integer.toString(i);
            if (justLights.hasValidTag("EO_" + index + "_On_Off"))
            {
                builder.append( index ).append( ":" );
                if (justLights.getParameter("EO_" + index + "_On_Off" ).getValue().equals("Off"))
                    builder.append( "Off" );
                else
                {
                    if (justLights.hasValidTag("EO_" + index + "_Dim"))
                    {
                        String configuredLight = "";
                        try
                        {
                            int intensity = Integer.parseInt(justLights.getParameter("EO_" + index + "_Dim").getValue());
                            // Integer division by 100 drops the remainder, so a Dim value of 2550
                            // prints as 25 plus its suffix. A non-numeric value prints unchanged.
                            intensity /= 100;
                            configuredLight = Integer.toString(intensity);
                        }
                        catch (NumberFormatException e)
                        {
                            configuredLight = justLights.getParameter("EO_" + index + "_Dim").getValue();
                            System.out.println("Could not parse " + e);
                        }

                        builder.append( configuredLight )
                               .append( justLights.getParameter("EO_" + index + "_Dim").getSuffix() );
                    }
                    else
                        builder.append( "On" );
                }
                builder.append( "\n" );
            }
        }

        String body = builder.toString();
        Log.w("body", body);
        return body;
    }
}
