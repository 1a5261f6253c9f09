/*
 * Builds one data-log entry either from a database row or from a '|'-separated string of
 * name:value pairs. Each entry keeps a minute-precision timestamp in epoch milliseconds, a
 * validity flag, and every other field as a string keyed by column name. Records from a Cursor and
 * records parsed from a string end up in the same shape, so getContentValuesForInsert writes back
 * the same 'timestamp' and 'Valid_Record' columns the Cursor factory reads. Instances come only
 * from the static factories, and stored fields are read one column at a time.
 */
package com.welritor.IntellusControl.datalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.welritor.IntellusControl.services.DatasetParameter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DatalogRecord
{
    private static final String REAL_TIME_PREFIX = "Real_Time_";

    private long                timestamp;
    private boolean             valid;
    /**
     * Every field other than the timestamp and validity flag, keyed by column or parameter name;
     * values stay strings whichever factory filled them.
     */
    private HashMap<String, String> columns;

    private DatalogRecord()
    {
        columns = new HashMap<>();
    }

    /**
     * Reads timestamp and Valid_Record by name, then copies every other column as a string,
     * skipping those two indexes so they are not stored twice. Valid_Record counts as valid only
     * when it equals 1.
     */
    public static DatalogRecord getInstance(Cursor cursor)
    {
        DatalogRecord rv = new DatalogRecord();

        int timestampIndex = cursor.getColumnIndex("timestamp");
        rv.timestamp = cursor.getLong(timestampIndex);

        int validIndex = cursor.getColumnIndex("Valid_Record");
        rv.valid = (cursor.getInt(validIndex) == 1);

        int count = cursor.getColumnCount();
        for (int i = 0; i < count; i++)
        {
            if (i != timestampIndex && i != validIndex)
            {
                rv.columns.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }

        return rv;
    }

    public static DatalogRecord getInstance(String datapoints,
                                            Bundle previousDatalogTimestamp)
    {
        String points[] = datapoints.split("[|]"); // special characters must be escaped

        DatalogRecord rv = new DatalogRecord();
        // Starts from the current time truncated to the minute, so any Real_Time_ part missing
        // from the data keeps the current value.
        Calendar      timestamp = Calendar.getInstance();
        timestamp.set(Calendar.SECOND, 0);
        timestamp.set(Calendar.MILLISECOND, 0);

        // Input with no '|' separator counts as no data: the record is marked invalid and holds no
        // columns.
        if (points.length == 1)
        {
            rv.valid = false;
            // If we do not have valid data, we try to infer the timestamp by looking at the
            // date/time of the previous datalog entry.
            if (previousDatalogTimestamp != null)
            {
                // Day is read as eight digits: four for the year, then two for the month, then two
                // for the day. Minute is read as hour digits at positions 0-1 and minute digits at
                // 3-4, so a value like 07:45 gives hour 7, minute 45.
                String day = ((DatasetParameter)previousDatalogTimestamp.getParcelable("Day")).getValue();
                String minute = ((DatasetParameter)previousDatalogTimestamp.getParcelable("Minute")).getValue();
                timestamp.set(Calendar.YEAR, Integer.parseInt(day.substring(0, 4)));
                timestamp.set(Calendar.MONTH, Integer.parseInt(day.substring(4, 6)) - 1); // 0-indexed
                timestamp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day.substring(6, 8)));
                timestamp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(minute.substring(0, 2)));
                timestamp.set(Calendar.MINUTE, Integer.parseInt(minute.substring(3, 5)));
            }
        }
        else
        {
            rv.valid = true;
            for (String point : points)
            {
                // Each point must contain ':'; one without it throws
                // ArrayIndexOutOfBoundsException, and anything after a second ':' is dropped.
                String parmNameAndValue[] = point.split("[:]");
                String parmName = parmNameAndValue[0];
                String parmValue = parmNameAndValue[1];
                // Real_Time_ parts only build the timestamp and are never stored as columns; an
                // unrecognised suffix is ignored entirely.
                if (parmName.startsWith(REAL_TIME_PREFIX))
                {
                    String realTime = parmName.substring(REAL_TIME_PREFIX.length());
                    if (realTime.equals("Year"))
                    {
                        timestamp.set(Calendar.YEAR, Integer.parseInt(parmValue));
                    }
                    else if (realTime.equals("Month"))
                    {
                        // The incoming month is 1-based while Calendar.MONTH is 0-based, so a
                        // value of 1 becomes 0.
                        timestamp.set(Calendar.MONTH, Integer.parseInt(parmValue) - 1);
                    }
                    else if (realTime.equals("Day"))
                    {
                        timestamp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parmValue));
                    }
                    else if (realTime.equals("Hour"))
                    {
                        timestamp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parmValue));
                    }
                    else if (realTime.equals("Minute"))
                    {
                        timestamp.set(Calendar.MINUTE, Integer.parseInt(parmValue));
                    }
                }
                else
                {
                    rv.columns.put(parmName, parmValue);
                }
            }
        }

        // Store the Calendar timestamp value in milliseconds.
        rv.timestamp = timestamp.getTimeInMillis();

        return rv;
    }

    // Builds a record using the given timestamp instead of the Real_Time_ values in the data.
    public static DatalogRecord getInstanceTestHack(String datapoints, Calendar timestamp)
    {
        DatalogRecord rv = new DatalogRecord();
        timestamp.set(Calendar.SECOND, 0);
        timestamp.set(Calendar.MILLISECOND, 0);

        String points[] = datapoints.split("[|]"); // special characters must be escaped
        for (String point : points)
        {
            String parmNameAndValue[] = point.split("[:]");
            String parmName = parmNameAndValue[0];
            String parmValue = parmNameAndValue[1];
            if (!parmName.startsWith(REAL_TIME_PREFIX))
            {
                rv.columns.put(parmName, parmValue);
            }
        }

        // Store the Calendar timestamp value in milliseconds.
        rv.timestamp = timestamp.getTimeInMillis();

        return rv;
    }

    /**
     * Produces one insert row: timestamp as epoch milliseconds, validity as 1 or 0, then every
     * stored column under its own name, matching what the Cursor factory reads back.
     */
    protected ContentValues getContentValuesForInsert()
    {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("Valid_Record", (valid ? 1 : 0));
        for (Map.Entry<String, String> col : columns.entrySet())
        {
            values.put(col.getKey(), col.getValue());
        }
        return values;
    }

    /**
     * Returns null for a column the record does not hold.
     */
    public String getValue(String columnName)
    {
        return columns.get(columnName);
    }

    /**
     * Returns a fresh Calendar on each call, so changing it does not alter the record.
     */
    public Calendar getTimestamp()
    {
        Calendar timestamp = Calendar.getInstance();
        timestamp.setTimeInMillis(this.timestamp);
        return timestamp;
    }

    public boolean isValid()
    {
        return valid;
    }
}
