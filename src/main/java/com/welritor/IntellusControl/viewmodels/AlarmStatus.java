/*
 * Builds an alarm summary for a chamber from one dataset snapshot. The constructor checks 23 fixed
 * alarm tags in ascending alarm-number order. Each tag whose value is "Alarm On", "Silenced" or
 * "Error" adds an entry to the list. The two display lines then come from that list: one alarm
 * shows its own labels, several show "MULTI" / "ALARMS", and with none both lines stay null.
 * equals() and alarmStrings() depend on the list keeping that fixed order.
 */
package com.welritor.IntellusControl.viewmodels;

import com.welritor.IntellusControl.services.DatasetParameter;

import java.util.ArrayList;
import java.util.List;

public class AlarmStatus {

    /**
     * Entries appear in ascending alarmNumber because the constructor's calls run in that order
     * and each tag is checked only once.
     */
    private List<Alarm> alarms;
    /**
     * Together with secondLine, this is set only at the end of the constructor; it remains null
     * when no alarm is set.
     */
    private String firstLine;
    private String secondLine;
    public AlarmStatus(DatasetViewModel datasetViewModel) {
        alarms = new ArrayList<Alarm>();

        parseAlarmTag(datasetViewModel, "Temp_Soft_High",   "HIGH","TEMP", 1);
        parseAlarmTag(datasetViewModel, "Temp_Soft_Low",    "LOW","TEMP", 2);
        parseAlarmTag(datasetViewModel, "RH_Soft_High",     "HIGH","RH", 3);
        parseAlarmTag(datasetViewModel, "RH_Soft_Low",      "LOW","RH", 4);
        parseAlarmTag(datasetViewModel, "Aux_Soft_High",    "HIGH","AUX", 5);
        parseAlarmTag(datasetViewModel, "Aux_Soft_Low",     "LOW","AUX", 6);
        parseAlarmTag(datasetViewModel, "Input4_Soft_High",     "HIGH","INPUT4", 7);
        parseAlarmTag(datasetViewModel, "Input4_Soft_Low",      "LOW","INPUT4", 8);

        parseAlarmTag(datasetViewModel, "Input5_Soft_High",     "HIGH","INPUT5", 9);
        parseAlarmTag(datasetViewModel, "Input5_Soft_Low",      "LOW","INPUT5", 10);

        parseAlarmTag(datasetViewModel, "Input6_Soft_High",     "HIGH","INPUT6", 11);
        parseAlarmTag(datasetViewModel, "Input6_Soft_Low",      "LOW","INPUT6", 12);

        parseAlarmTag(datasetViewModel, "Input7_Soft_High",     "HIGH","INPUT7", 13);
        parseAlarmTag(datasetViewModel, "Input7_Soft_Low",      "LOW","INPUT7", 14);

        parseAlarmTag(datasetViewModel, "Temp_Safety_High", "HIGH","LIM1", 15);
        parseAlarmTag(datasetViewModel, "Temp_Safety_Low",  "LOW","LIM1", 16);
        parseAlarmTag(datasetViewModel, "Aux_Safety_High",  "HIGH","AUX1", 17);
        parseAlarmTag(datasetViewModel, "Aux_Safety_Low",   "LOW","AUX1", 18);
        parseAlarmTag(datasetViewModel, "Deviation_High",   "HIGH","DEV", 19);
        parseAlarmTag(datasetViewModel, "Deviation_Low",    "LOW","DEV",20);
        parseAlarmTag(datasetViewModel, "Lifetime_Alarm",    "LIGHT","LIFE",21);

        parseAlarmTag(datasetViewModel, "Temp_Limit2_High",    "HIGH","LIM2",22);
        parseAlarmTag(datasetViewModel, "Temp_Limit2_Low",     "LOW","LIM2",23);

        // Example: if only RH_Soft_High reads "Alarm On", the lines are "HIGH" / "RH". Any two
        // alarms, say TEMP high and DEV low, give "MULTI" / "ALARMS" instead.
        if (alarms.size() == 1) {
            firstLine = alarms.get(0).firstLine;
            secondLine = alarms.get(0).secondLine;
        } else if (alarms.size() > 1) {
            firstLine = "MULTI";
            secondLine = "ALARMS";
        }

    }

    /**
     * One active or errored alarm. Its identity is alarmNumber alone; the two labels are only for
     * display.
     */
    private class Alarm {
        String firstLine;
        String secondLine;
        int alarmNumber;

        /**
         * Compares only alarmNumber, so an "ERROR TEMP" entry and a "HIGH TEMP" entry with the
         * same number count as equal.
         */
        public boolean equals(Alarm alarm) {
            return (alarm.alarmNumber == alarmNumber);
        }
    }

    /**
     * Does nothing when the tag is absent or its value is anything other than the three alarm
     * states, so such tags leave the list unchanged.
     */
    private void parseAlarmTag(DatasetViewModel dataSet, String alarmTag, String firstLine, String secondLine, int alarmNumber) {
        if (!dataSet.hasTag(alarmTag)) {
            return;
        }  // alarm not present on this chamber, so don't display status
        DatasetParameter parameter = dataSet.getParameter(alarmTag);
        // A silenced alarm still counts as set, so it keeps showing in the summary and the count.
        if (parameter.getValue().equals("Alarm On") || parameter.getValue().equals("Silenced")) {  // alarm is present
            Alarm alarmToAdd = new Alarm();
            alarmToAdd.firstLine = firstLine;
            alarmToAdd.secondLine = secondLine;
            alarmToAdd.alarmNumber = alarmNumber;
            alarms.add(alarmToAdd);
        } else if (parameter.getValue().equals("Error")) {  // alarm error
            Alarm alarmToAdd = new Alarm();
            // For an error the first label is replaced and the channel label is kept, e.g. "ERROR"
            // / "TEMP" instead of "HIGH" / "TEMP".
            alarmToAdd.firstLine = "ERROR";
            alarmToAdd.secondLine = secondLine;
            alarmToAdd.alarmNumber = alarmNumber;
            alarms.add(alarmToAdd);
        }
    }

    public String firstLine() {
        return firstLine;
    }
    public String secondLine() {
        return secondLine;
    }

    public boolean isAlarmSet() {
        return alarms.size() > 0;
    }

    public int alarmCount() {return alarms.size();}

    /**
     * Equal only when both lists have the same length and the same alarm numbers in the same
     * positions. This relies on both objects having been built in the same tag order.
     */
    public boolean equals(AlarmStatus alarmStatus) {
        if (alarmStatus.alarms.size() != alarms.size()) {
            return false;
        }
        for (int index = 0; index < alarms.size(); ++index) {
            if (!alarmStatus.alarms.get(index).equals(alarms.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each string is "first second", e.g. "HIGH TEMP" or "ERROR RH", in list order. With no alarms
     * it returns an empty array.
     */
    public String[] alarmStrings() {
        String [] returnStrings = new String[alarmCount()];
        for (int index=0; index < alarmCount(); ++index) {
            Alarm currentAlarm = alarms.get(index);
            returnStrings[index] = currentAlarm.firstLine + " " + currentAlarm.secondLine;
        }
        return returnStrings;
    }
}
