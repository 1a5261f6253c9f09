package com.welritor.IntellusControl.datalog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseIntArray;

import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 	Database that will handle all of the inserting into the database and row count as
 * 	well as extracting info for the data log graphs
 *
 */
public class DatalogDatabase
{

    /** Offset needed for sixHourTable */
    private static final int OFFSET_FOR_SIX_HOUR_TABLE = -6;
    /** Offset needed for twentyFourHourTable */
    private static final int OFFSET_FOR_TWENTY_FOUR_HOUR_TABLE = -24;
    /** Max rows for six hour period */
    private static final int MAX_ROWS_SIX_HOUR = 360;
    /** Max rows for 24 hour period */
    private static final int MAX_ROWS_TWENTY_FOUR_HOUR = MAX_ROWS_SIX_HOUR * 4;
    /** Name of the database */
    protected static final String DATABASE_NAME = "Datalog";
    /** Name of the table with 1 minute records */
    public static final String TABLE_MINUTE_RECORDS = "MinuteRecords";
    /** Column for chamber serial number, used to filter records */
    protected static final String COLUMN_CHAMBER_SERIAL = "chamberSerial";
    /** Hash map containing necessary hours to change for each table to reach correct time frame */
    private static final HashMap<String, Integer> tableHoursOffsets = new HashMap<>();
    /** Hash map containing necessary hours to change for each period to reach correct time frame
     * in properly constructed database table */
    private static final SparseIntArray periodHoursOffsets = new SparseIntArray();
    /** Number of milliseconds in a minute */
    private static final long NUMBER_OF_MILLISECONDS_IN_A_MINUTE = 60 * 1000l;
    /** Map containing the number of records for different desired time periods */
    private static final SparseIntArray numberOfRecordsPerPeriod = new SparseIntArray();
    /** Number representing the six hour period */
    public static final int PERIOD_6_HOURS = 1;
    /** Number representing the 24 hour period */
    public static final int PERIOD_24_HOURS = 2;
    /** Number representing the program period (all of the data for this particular operation) */
    public static final int PERIOD_ALL_DATA = 0;
    /** Column for timestamp at which each record was entered (in milliseconds) */
    protected static final String COLUMN_TIMESTAMP = "timestamp";
    /** Cached instance of a Datalog database */
    private static DatalogDatabase cachedDatalogDatabase;
    /** Column for the valid record column  */
    protected static final String COLUMN_VALID_RECORD = "Valid_Record";
    /** Column for the ALM_Temp_Safety_Alarm_High option  */
    public static final String COLUMN_ALM_TEMP_LIMIT1_HIGH = "ALM_Temp_Safety_Alarm_High";
    /** Column for the ALM_Temp_Safety_Alarm_Low option  */
    public static final String COLUMN_ALM_TEMP_LIMIT1_LOW = "ALM_Temp_Safety_Alarm_Low";
    /** Column for the ALM_Temp_Limit2_Alarm_Low option  */
    public static final String COLUMN_ALM_TEMP_LIMIT2_LOW = "ALM_Temp_Limit2_Alarm_Low";
    /** Column for the ALM_Temp_Limit2_Alarm_High option  */
    public static final String COLUMN_ALM_TEMP_LIMIT2_HIGH = "ALM_Temp_Limit2_Alarm_High";
    /** Column for the Programmed_Lights option  */
    public static final String COLUMN_PROGRAMMED_LIGHTS = "Programmed_Lights";
    /** Column for the Programmed_Lights_On  */
    public static final String COLUMN_PROGRAMMED_LIGHTS_ON = "Programmed_Lights_On";
    /** Column for the PV_1 (process variable) column  */
    public static final String COLUMN_PV_1 = "PV_1";
    /** Column for the PV_2 (process variable) column  */
    public static final String COLUMN_PV_2 = "PV_2";
    /** Column for the PV_3 (process variable) column  */
    public static final String COLUMN_PV_3 = "PV_3";
    /** Column for the PV_4 (process variable) column  */
    public static final String COLUMN_PV_4 = "PV_4";
    /** Column for the PV_5 (process variable) column  */
    public static final String COLUMN_PV_5 = "PV_5";
    /** Column for the PV_6 (process variable) column  */
    public static final String COLUMN_PV_6 = "PV_6";
    /** Column for the PV_7 (process variable) column  */
    public static final String COLUMN_PV_7 = "PV_7";
    /** Column for the SP_1 (set point) column  */
    public static final String COLUMN_SP_1 = "SP_1";
    /** Column for the SP_2 (set point) column  */
    public static final String COLUMN_SP_2 = "SP_2";
    /** Column for the SP_3 (set point) column  */
    public static final String COLUMN_SP_3 = "SP_3";
    /** Column for the SP_4 (set point) column  */
    public static final String COLUMN_SP_4 = "SP_4";
    /** Column for the SP_5 (set point) column  */
    public static final String COLUMN_SP_5 = "SP_5";
    /** Column for the SP_6 (set point) column  */
    public static final String COLUMN_SP_6 = "SP_6";
    /** Column for the SP_7 (set point) column  */
    public static final String COLUMN_SP_7 = "SP_7";
    /** Column for the EO_1_On_Off column  */
    public static final String COLUMN_EO_1_ON_OFF = "EO_1_On_Off";
    /** Column for the EO_2_On_Off column  */
    public static final String COLUMN_EO_2_ON_OFF = "EO_2_On_Off";
    /** Column for the EO_3_On_Off column  */
    public static final String COLUMN_EO_3_ON_OFF = "EO_3_On_Off";
    /** Column for the EO_4_On_Off column  */
    public static final String COLUMN_EO_4_ON_OFF = "EO_4_On_Off";
    /** Column for the EO_5_On_Off column  */
    public static final String COLUMN_EO_5_ON_OFF = "EO_5_On_Off";
    /** Column for the EO_6_On_Off column  */
    public static final String COLUMN_EO_6_ON_OFF = "EO_6_On_Off";
    /** Column for the EO_7_On_Off column  */
    public static final String COLUMN_EO_7_ON_OFF = "EO_7_On_Off";
    /** Column for the EO_8_On_Off column  */
    public static final String COLUMN_EO_8_ON_OFF = "EO_8_On_Off";
    /** Column for the EO_9_On_Off column  */
    public static final String COLUMN_EO_9_ON_OFF = "EO_9_On_Off";
    /** Column for the EO_10_On_Off column  */
    public static final String COLUMN_EO_10_ON_OFF = "EO_10_On_Off";
    /** Column for the EO_11_On_Off column  */
    public static final String COLUMN_EO_11_ON_OFF = "EO_11_On_Off";
    /** Column for the EO_12_On_Off column  */
    public static final String COLUMN_EO_12_ON_OFF = "EO_12_On_Off";
    /** Column for the EO_13_On_Off column  */
    public static final String COLUMN_EO_13_ON_OFF = "EO_13_On_Off";
    /** Column for the EO_14_On_Off column  */
    public static final String COLUMN_EO_14_ON_OFF = "EO_14_On_Off";
    /** Column for the EO_15_On_Off column  */
    public static final String COLUMN_EO_15_ON_OFF = "EO_15_On_Off";
    /** Column for the EO_16_On_Off column  */
    public static final String COLUMN_EO_16_ON_OFF = "EO_16_On_Off";
    /** Column for the EO_17_On_Off column  */
    public static final String COLUMN_EO_17_ON_OFF = "EO_17_On_Off";
    /** Column for the EO_18_On_Off column  */
    public static final String COLUMN_EO_18_ON_OFF = "EO_18_On_Off";
    /** Column for the EO_19_On_Off column  */
    public static final String COLUMN_EO_19_ON_OFF = "EO_19_On_Off";
    /** Column for the EO_20_On_Off column  */
    public static final String COLUMN_EO_20_ON_OFF = "EO_20_On_Off";
    /** Column for the EO_21_On_Off column  */
    public static final String COLUMN_EO_21_ON_OFF = "EO_21_On_Off";
    /** Column for the EO_22_On_Off column  */
    public static final String COLUMN_EO_22_ON_OFF = "EO_22_On_Off";
    /** Column for the EO_23_On_Off column  */
    public static final String COLUMN_EO_23_ON_OFF = "EO_23_On_Off";
    /** Column for the EO_24_On_Off column  */
    public static final String COLUMN_EO_24_ON_OFF = "EO_24_On_Off";
    /** Column for the EO_25_On_Off column  */
    public static final String COLUMN_EO_25_ON_OFF = "EO_25_On_Off";
    /** Column for the EO_26_On_Off column  */
    public static final String COLUMN_EO_26_ON_OFF = "EO_26_On_Off";
    /** Column for the EO_27_On_Off column  */
    public static final String COLUMN_EO_27_ON_OFF = "EO_27_On_Off";
    /** Column for the EO_28_On_Off column  */
    public static final String COLUMN_EO_28_ON_OFF = "EO_28_On_Off";
    /** Column for the EO_29_On_Off column  */
    public static final String COLUMN_EO_29_ON_OFF = "EO_29_On_Off";
    /** Column for the EO_30_On_Off column  */
    public static final String COLUMN_EO_30_ON_OFF = "EO_30_On_Off";
    /** Column for the EO_31_On_Off column  */
    public static final String COLUMN_EO_31_ON_OFF = "EO_31_On_Off";
    /** Column for the EO_32_On_Off column  */
    public static final String COLUMN_EO_32_ON_OFF = "EO_32_On_Off";
    /** Column for the EO_33_On_Off column  */
    public static final String COLUMN_EO_33_ON_OFF = "EO_33_On_Off";
    /** Column for the EO_34_On_Off column  */
    public static final String COLUMN_EO_34_ON_OFF = "EO_34_On_Off";
    /** Column for the EO_35_On_Off column  */
    public static final String COLUMN_EO_35_ON_OFF = "EO_35_On_Off";
    /** Column for the EO_36_On_Off column  */
    public static final String COLUMN_EO_36_ON_OFF = "EO_36_On_Off";
    /** Column for the EO_37_On_Off column  */
    public static final String COLUMN_EO_37_ON_OFF = "EO_37_On_Off";
    /** Column for the EO_38_On_Off column  */
    public static final String COLUMN_EO_38_ON_OFF = "EO_38_On_Off";
    /** Column for the EO_39_On_Off column  */
    public static final String COLUMN_EO_39_ON_OFF = "EO_39_On_Off";
    /** Column for the EO_40_On_Off column  */
    public static final String COLUMN_EO_40_ON_OFF = "EO_40_On_Off";
    /** Column for the EO_41_On_Off column  */
    public static final String COLUMN_EO_41_ON_OFF = "EO_41_On_Off";
    /** Column for the EO_42_On_Off column  */
    public static final String COLUMN_EO_42_ON_OFF = "EO_42_On_Off";
    /** Column for the EO_43_On_Off column  */
    public static final String COLUMN_EO_43_ON_OFF = "EO_43_On_Off";
    /** Column for the EO_44_On_Off column  */
    public static final String COLUMN_EO_44_ON_OFF = "EO_44_On_Off";
    /** Column for the EO_45_On_Off column  */
    public static final String COLUMN_EO_45_ON_OFF = "EO_45_On_Off";
    /** Column for the EO_46_On_Off column  */
    public static final String COLUMN_EO_46_ON_OFF = "EO_46_On_Off";
    /** Column for the EO_47_On_Off column  */
    public static final String COLUMN_EO_47_ON_OFF = "EO_47_On_Off";
    /** Column for the EO_1_Dim column  */
    public static final String COLUMN_EO_1_DIM = "EO_1_Dim";
    /** Column for the EO_2_Dim column  */
    public static final String COLUMN_EO_2_DIM = "EO_2_Dim";
    /** Column for the EO_3_Dim column  */
    public static final String COLUMN_EO_3_DIM = "EO_3_Dim";
    /** Column for the EO_4_Dim column  */
    public static final String COLUMN_EO_4_DIM = "EO_4_Dim";
    /** Column for the EO_5_Dim column  */
    public static final String COLUMN_EO_5_DIM = "EO_5_Dim";
    /** Column for the EO_6_Dim column  */
    public static final String COLUMN_EO_6_DIM = "EO_6_Dim";
    /** Column for the EO_7_Dim column  */
    public static final String COLUMN_EO_7_DIM = "EO_7_Dim";
    /** Column for the EO_8_Dim column  */
    public static final String COLUMN_EO_8_DIM = "EO_8_Dim";
    /** Column for the EO_9_Dim column  */
    public static final String COLUMN_EO_9_DIM = "EO_9_Dim";
    /** Column for the EO_10_Dim column  */
    public static final String COLUMN_EO_10_DIM = "EO_10_Dim";
    /** Column for the EO_11_Dim column  */
    public static final String COLUMN_EO_11_DIM = "EO_11_Dim";
    /** Column for the EO_12_Dim column  */
    public static final String COLUMN_EO_12_DIM = "EO_12_Dim";
    /** Column for the EO_13_Dim column  */
    public static final String COLUMN_EO_13_DIM = "EO_13_Dim";
    /** Column for the EO_14_Dim column  */
    public static final String COLUMN_EO_14_DIM = "EO_14_Dim";
    /** Column for the EO_15_Dim column  */
    public static final String COLUMN_EO_15_DIM = "EO_15_Dim";
    /** Column for the EO_16_Dim column  */
    public static final String COLUMN_EO_16_DIM = "EO_16_Dim";
    /** Column for the EO_17_Dim column  */
    public static final String COLUMN_EO_17_DIM = "EO_17_Dim";
    /** Column for the EO_18_Dim column  */
    public static final String COLUMN_EO_18_DIM = "EO_18_Dim";
    /** Column for the EO_19_Dim column  */
    public static final String COLUMN_EO_19_DIM = "EO_19_Dim";
    /** Column for the EO_20_Dim column  */
    public static final String COLUMN_EO_20_DIM = "EO_20_Dim";
    /** Column for the EO_21_Dim column  */
    public static final String COLUMN_EO_21_DIM = "EO_21_Dim";
    /** Column for the EO_22_Dim column  */
    public static final String COLUMN_EO_22_DIM = "EO_22_Dim";
    /** Column for the EO_23_Dim column  */
    public static final String COLUMN_EO_23_DIM = "EO_23_Dim";
    /** Column for the EO_24_Dim column  */
    public static final String COLUMN_EO_24_DIM = "EO_24_Dim";
    /** Column for the EO_25_Dim column  */
    public static final String COLUMN_EO_25_DIM = "EO_25_Dim";
    /** Column for the EO_26_Dim column  */
    public static final String COLUMN_EO_26_DIM = "EO_26_Dim";
    /** Column for the EO_27_Dim column  */
    public static final String COLUMN_EO_27_DIM = "EO_27_Dim";
    /** Column for the EO_28_Dim column  */
    public static final String COLUMN_EO_28_DIM = "EO_28_Dim";
    /** Column for the EO_29_Dim column  */
    public static final String COLUMN_EO_29_DIM = "EO_29_Dim";
    /** Column for the EO_30_Dim column  */
    public static final String COLUMN_EO_30_DIM = "EO_30_Dim";
    /** Column for the EO_31_Dim column  */
    public static final String COLUMN_EO_31_DIM = "EO_31_Dim";
    /** Column for the EO_32_Dim column  */
    public static final String COLUMN_EO_32_DIM = "EO_32_Dim";
    /** Column for the EO_33_Dim column  */
    public static final String COLUMN_EO_33_DIM = "EO_33_Dim";
    /** Column for the EO_34_Dim column  */
    public static final String COLUMN_EO_34_DIM = "EO_34_Dim";
    /** Column for the EO_35_Dim column  */
    public static final String COLUMN_EO_35_DIM = "EO_35_Dim";
    /** Column for the EO_36_Dim column  */
    public static final String COLUMN_EO_36_DIM = "EO_36_Dim";
    /** Column for the EO_37_Dim column  */
    public static final String COLUMN_EO_37_DIM = "EO_37_Dim";
    /** Column for the EO_38_Dim column  */
    public static final String COLUMN_EO_38_DIM = "EO_38_Dim";
    /** Column for the EO_39_Dim column  */
    public static final String COLUMN_EO_39_DIM = "EO_39_Dim";
    /** Column for the EO_40_Dim column  */
    public static final String COLUMN_EO_40_DIM = "EO_40_Dim";
    /** Column for the EO_41_Dim column  */
    public static final String COLUMN_EO_41_DIM = "EO_41_Dim";
    /** Column for the EO_42_Dim column  */
    public static final String COLUMN_EO_42_DIM = "EO_42_Dim";
    /** Column for the EO_43_Dim column  */
    public static final String COLUMN_EO_43_DIM = "EO_43_Dim";
    /** Column for the EO_44_Dim column  */
    public static final String COLUMN_EO_44_DIM = "EO_44_Dim";
    /** Column for the EO_45_Dim column  */
    public static final String COLUMN_EO_45_DIM = "EO_45_Dim";
    /** Column for the EO_46_Dim column  */
    public static final String COLUMN_EO_46_DIM = "EO_46_Dim";
    /** Column for the EO_47_Dim column  */
    public static final String COLUMN_EO_47_DIM = "EO_47_Dim";
    /** Database to write to */
    private SQLiteDatabase db;

    /** Chamber serial number of the currently connected chamber  */
    private static String currentChamberSerialNumber;

    /**
     * Gets the serial number of the current chamber
     *
     * @return current chamber's serial number
     */
    public static String getCurrentChamberSerialNumber()
    {
        return currentChamberSerialNumber;
    }

    /**
     * Sets the serial number for the current chamber
     *
     * @param currentChamberSerialNumber
     *            new serial number
     */
    public static void setCurrentChamberSerialNumber(String currentChamberSerialNumber)
    {
        DatalogDatabase.currentChamberSerialNumber = currentChamberSerialNumber;
    }

    static
    {
        // A period missing from these arrays reads as 0 through SparseIntArray.get, which gives a
        // zero offset and a zero row threshold.
        numberOfRecordsPerPeriod.put(PERIOD_6_HOURS, MAX_ROWS_SIX_HOUR);
        numberOfRecordsPerPeriod.put(PERIOD_24_HOURS, MAX_ROWS_TWENTY_FOUR_HOUR);

        // Only the minute table has a cleaning offset. Its rows are kept for 24 hours.
        tableHoursOffsets.put(TABLE_MINUTE_RECORDS, OFFSET_FOR_TWENTY_FOUR_HOUR_TABLE);

        // Offsets are negative hours added to a Calendar to reach the start of the window.
        periodHoursOffsets.put(PERIOD_6_HOURS, OFFSET_FOR_SIX_HOUR_TABLE);
        periodHoursOffsets.put(PERIOD_24_HOURS, OFFSET_FOR_TWENTY_FOUR_HOUR_TABLE);
    }

    /**
     * Opens the database that will be used
     *
     * @param context
     *            Application context
     * @param readOnly
     *            Tells whether the database should be opened readable (if readOnly is true)
     *            or writable (if readOnly is false)
     */
    private DatalogDatabase(Context context, boolean readOnly)
    {
        DatalogOpenHelper h = new DatalogOpenHelper(context);
        // The readOnly flag decides which helper method is called. Writes go through
        // checkDatabaseWriteStatus, which checks the opened database itself.
        if (!readOnly)
        {
            db = h.getWritableDatabase();
        }
        else
        {
            db = h.getReadableDatabase();
        }
    }

    /**
     * Provides a new DatalogDatabase instance for reading
     *
     * @param context
     *            Application context used to open Database
     * @return DatalogDatabase instance
     */
    public static DatalogDatabase getReadOnlyDatabase(Context context)
    {
        // Each call opens a new instance that is not cached, so the caller must close it.
        return new DatalogDatabase(context, true);
    }

    /**
     * Provides the cached DatalogDatabase that can be used to insert records, read records, and
     * clear tables
     *
     * @param context
     *            Application context used to open Database
     * @return DatalogDatabase instance
     */
    public static DatalogDatabase getWriteableDatabase(Context context)
    {
        // One writable instance is shared by all callers. The context passed on later calls does
        // not reopen it.
        if (cachedDatalogDatabase == null)
        {
            cachedDatalogDatabase = new DatalogDatabase(context, false);
        }
        // The serial is re-read on every call, so all filters and inserts after this call use the
        // configured chamber's serial, even when the instance was cached.
        currentChamberSerialNumber = new ChamberConfiguration(context).getParameter(
                "com.welritor.IntellusControl.ChamberConfiguration.serialNumber");
        return cachedDatalogDatabase;
    }

    /**
     * Cleans appropriate amount of data from the table so that we have at least window data
     * left in our table.
     *
     * @param table
     *            Name of the table that we're cleaning
     * @param currentTime
     *            current time
     */
    public void cleanTable(String table, Calendar currentTime)
    {
        checkDatabaseWriteStatus();
        checkValidTableName(table);
        int hourOffset;
        // The input is cloned so the caller's Calendar is left unchanged.
        Calendar minuteModifiedCurrentTime = (Calendar) currentTime.clone();

        // get 1 minute before currentTime, then move back by the table's hour offset
        minuteModifiedCurrentTime.add(Calendar.MINUTE, -1);
        if (tableHoursOffsets.containsKey(table))
        {
            hourOffset = tableHoursOffsets.get(table);
            minuteModifiedCurrentTime.add(Calendar.HOUR_OF_DAY, hourOffset);
        }
        Log.i("DatalogDatabase", "cleanTable(table,currentTime)");
        String whereString;
        try
        {
            // The delete runs in a transaction. Without setTransactionSuccessful, endTransaction
            // rolls it back when delete throws.
            db.beginTransaction();
            // The timestamp column holds epoch milliseconds, so it is compared against
            // getTimeInMillis directly.
            whereString = COLUMN_TIMESTAMP + " < " + Long.toString(minuteModifiedCurrentTime.getTimeInMillis());
            int deletedRows = db.delete(table, whereString, null);
            Log.i("DatalogDatabase", "cleanTable: deleted records: " + deletedRows);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Cleans all data from the table so that we have an empty table
     *
     * @param table
     *            Name of the table that we're cleaning
     */
    public void cleanTable(String table)
    {
        checkDatabaseWriteStatus();
        checkValidTableName(table);
        Log.i("DatalogDatabase", "cleanTable");
        try
        {
            db.beginTransaction();
            // A null where clause deletes every row, for all chambers.
            db.delete(table, null, null);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Gets whether the table is full or not
     *
     * @param table
     *            table that we want to check
     * @param numberOfHours
     *            the period the table should contain
     * @return true if full, false if not
     */
    public boolean isTableFull(String table, int numberOfHours)
    {
        checkValidTableName(table);
        Cursor c = null;
        int recordCount;
        try
        {
            // The count includes every row for the current chamber, whatever its age.
            c = db.query(table, new String[] { COLUMN_TIMESTAMP, COLUMN_CHAMBER_SERIAL },
                    currentChamberFilter(), null, null, null, null);
            recordCount = c.getCount();
            // The same 0 default applies here. For PERIOD_ALL_DATA or any unknown period the
            // threshold is 0, so this returns true even for an empty table.
            return (recordCount >= numberOfRecordsPerPeriod.get(numberOfHours));
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    /**
     * @return string for filtering Select results to only include records from current chamber
     */
    private String currentChamberFilter()
    {
        // sqlEscapeString quotes and escapes the serial so it can be placed in the SQL text.
        // String.valueOf turns a null serial into the text "null", which then matches rows stored
        // with that literal text, not SQL NULL rows.
        return COLUMN_CHAMBER_SERIAL + " = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(currentChamberSerialNumber));
    }

    /**
     * Gets the times needed to fill a table
     *
     * @param table
     *            table that is being filled
     * @param currentTime
     *            current time
     * @param period
     *            the time window that we're filling
     * @param context
     *            the application context
     * @return list of Calendar indicating what times in the table need to be filled
     */
    public Calendar[] getTimesNeededToFillTable(String table, Calendar currentTime, int period, Context context)
    {
        ArrayList<Long> extractedTimestamps = new ArrayList<>();
        ArrayList<Long> timesNeeded = new ArrayList<>();
        ArrayList<Calendar> returnTimesNeeded = new ArrayList<>();
        int timeNeededMinuteOffset = 0;
        boolean isTimesNeededAndExtractedTimesSynced = false;
        int incrementBetweenLogs = 1;
        ChamberConfiguration chamberConfiguration = new ChamberConfiguration(context);
        int gen2Var = chamberConfiguration.getGen2Variant();

        // variant 1 logs every 5 minutes
        if (gen2Var == 1)
        {
            incrementBetweenLogs = 5;
            isTimesNeededAndExtractedTimesSynced = true;
        }

        checkValidTableName(table);
        Cursor extractedTimestampCursor = null;
        try
        {
            // Passing null asks for just the timestamp and valid-record columns, which is all the
            // loop below reads.
            extractedTimestampCursor = db.query(table,
                    getColumnArrayWithNeededColumns(null), currentChamberFilter(), null, null, null,
                    COLUMN_TIMESTAMP + " DESC", null);
            if (extractedTimestampCursor.getCount() != 0)
            {
                extractedTimestampCursor.moveToFirst();
                while (!extractedTimestampCursor.isAfterLast())
                {
                    extractedTimestamps.add(extractedTimestampCursor
                            .getLong(extractedTimestampCursor.getColumnIndex(COLUMN_TIMESTAMP)));
                    extractedTimestampCursor.moveToNext();
                }
            }

            // This step ensures that the times needed to fill a table are evenly spaced
            // with the times already in the table (e.g. 5 minutes apart)
            if (extractedTimestamps.size() > 0 && isTimesNeededAndExtractedTimesSynced == true)
            {
                Calendar latestTimestamp = Calendar.getInstance();
                latestTimestamp.setTimeInMillis(extractedTimestamps.get(extractedTimestamps.size() - 1));
                floorCalendarToMinute(latestTimestamp);
                // The list is sorted newest first, so its last element is the oldest stored
                // record. Its minute within the log step sets the phase for every generated time.
                // Example: oldest record at 10:07 with a 5-minute step gives an offset of 2, so
                // the needed times fall on :02, :07, :12 and so on.
                timeNeededMinuteOffset = latestTimestamp.get(Calendar.MINUTE) % incrementBetweenLogs;
            }
            Calendar absoluteEarliestTimeInTimeFrame = (Calendar) currentTime.clone();
            // SparseIntArray.get returns 0 for a missing key, so PERIOD_ALL_DATA gets no offset.
            // The window start then equals currentTime and no times are generated.
            absoluteEarliestTimeInTimeFrame.add(Calendar.HOUR_OF_DAY, periodHoursOffsets.get(period));

            // Find the corresponding 5 minute times when needed
            if (isTimesNeededAndExtractedTimesSynced && extractedTimestamps.size() > 0)
            {
                // This shifts the minute to the log phase. The expression parses as 0 - (minute %
                // step) + offset. Example: minute 43, step 5, offset 2 gives 43 - 3 + 2 = 42. It
                // can move the time forward as well as back; with minute 40 it gives 42.
                absoluteEarliestTimeInTimeFrame.add(Calendar.MINUTE,
                        0 - absoluteEarliestTimeInTimeFrame
                                .get(Calendar.MINUTE) % incrementBetweenLogs + timeNeededMinuteOffset);
                // The caller's currentTime Calendar is changed in place here and by the floor
                // below, so callers see the aligned, floored value after this returns.
                currentTime.add(Calendar.MINUTE, 0 - currentTime.get(Calendar.MINUTE) % incrementBetweenLogs
                        + timeNeededMinuteOffset);
            }
            floorCalendarToMinute(absoluteEarliestTimeInTimeFrame);
            floorCalendarToMinute(currentTime);
            long currentTimeMillis = currentTime.getTimeInMillis();
            long absoluteEarliestTimeInTimeFrameInMillis = absoluteEarliestTimeInTimeFrame.getTimeInMillis();

            // If the window start is not before now, nothing is generated and the result is an
            // empty array.
            if (absoluteEarliestTimeInTimeFrameInMillis < currentTimeMillis)
            {
                // The count of slots between the window start and now, rounded down; now itself is
                // not counted. Examples: 6 hours at a 1-minute step gives 360, and at a 5-minute
                // step gives 72.
                int numberNeeded = (int) ((currentTimeMillis - absoluteEarliestTimeInTimeFrameInMillis)
                        / (NUMBER_OF_MILLISECONDS_IN_A_MINUTE * incrementBetweenLogs));
                for (int i = 0; i < numberNeeded; i++)
                {
                    // In synced mode the times count back from the aligned current time. Otherwise
                    // they count forward from the window start. Example: now 12:00 with 3 slots
                    // gives 12:00, 11:55, 11:50 synced, or 06:00, 06:05, 06:10 unsynced for a
                    // 6-hour window.
                    if (isTimesNeededAndExtractedTimesSynced)
                    {
                        timesNeeded.add(currentTimeMillis - i * NUMBER_OF_MILLISECONDS_IN_A_MINUTE
                                * incrementBetweenLogs);
                    }
                    else
                    {
                        timesNeeded.add(absoluteEarliestTimeInTimeFrameInMillis
                                + i * NUMBER_OF_MILLISECONDS_IN_A_MINUTE * incrementBetweenLogs);
                    }
                }
            }
            // removeAll matches by exact millisecond value. Generated times are floored to the
            // minute and phase-aligned, so they only cancel stored timestamps that were also
            // stored floored to the minute. A stored time with seconds, or with another phase,
            // leaves its slot in the result.
            timesNeeded.removeAll(extractedTimestamps);
            for (long l : timesNeeded)
            {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(l);
                returnTimesNeeded.add(c);
            }
        }
        finally
        {
            if (extractedTimestampCursor != null)
            {
                extractedTimestampCursor.close();
            }
        }
        return returnTimesNeeded.toArray(new Calendar[0]);
    }

    /**
     * Returns a data log record from the table with the given timestamp
     *
     * @param tableName
     *            name of the table to get record from
     * @param timestamp
     *            exact timestamp of the record to be fetched
     * @param requestedColumns
     *            columns to be retrieved
     * @return the record read from the table
     */
    public DatalogRecord getRecordFromTable(String tableName, Calendar timestamp, List<String> requestedColumns)
    {

        checkValidTableName(tableName);
        Cursor c = null;
        try
        {
            // get rid of seconds
            Calendar timestampTemp = (Calendar) timestamp.clone();
            floorCalendarToMinute(timestampTemp);

            long time = timestampTemp.getTimeInMillis();
            String[] COLUMNS = getColumnArrayWithNeededColumns(requestedColumns);

            // Both the time and the chamber must match. A row stored under another serial is not
            // returned.
            c = db.query(tableName, COLUMNS,
                    COLUMN_TIMESTAMP + " = " + time + " AND " + currentChamberFilter(),
                    null, null, null, null);
            c.moveToFirst();
            return DatalogRecord.getInstance(c);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    /**
     * Helper method to handle possibility of needed columns needing to be added
     *
     * @param requestedColumns
     *            List of columns that were requested
     * @return null if existing requestedColumns contains appropriate columns. Otherwise it returns
     * a new list with the new additions or a default list of needed columns
     */
    private String[] getColumnArrayWithNeededColumns(List<String> requestedColumns)
    {
        boolean columnAdded = false;
        if (requestedColumns != null)
        {
            // This changes the caller's list in place, putting the required columns at the front.
            // Callers that reuse the list will see the added entries.
            if (!requestedColumns.contains(COLUMN_TIMESTAMP))
            {
                requestedColumns.add(0, COLUMN_TIMESTAMP);
                columnAdded = true;
            }
            if (!requestedColumns.contains(COLUMN_VALID_RECORD))
            {
                requestedColumns.add(0, COLUMN_VALID_RECORD);
                columnAdded = true;
            }
        }
        else
        {
            // With no list given, only the two columns every record needs are selected.
            requestedColumns = new ArrayList<>();
            requestedColumns.add(COLUMN_TIMESTAMP);
            requestedColumns.add(COLUMN_VALID_RECORD);
            columnAdded = true;
        }
        // When both required columns were already in the list, null is returned. A null column
        // array makes the query return every column of the table, not just the requested ones.
        if (columnAdded)
        {
            return requestedColumns.toArray(new String[0]);
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets all of the records from the table
     *
     * @param table
     *            name of the table to get records from
     * @param requestedColumns
     *            columns to be retrieved
     * @param numberOfHours
     *            period hours that the table contains
     * @return a list of records from the table with the requested columns
     */
    public List<DatalogRecord> getRecordsFromTable(String table, List<String> requestedColumns, int numberOfHours)
    {
        checkValidTableName(table);
        Cursor c = null;
        try
        {
            long fromTime = 0l;
            ArrayList<DatalogRecord> records = new ArrayList<>();
            // first get last timestamp
            try
            {
                // Only the newest timestamp for this chamber is fetched, to anchor the window.
                // With no rows the list is returned empty before the second query.
                c = db.query(table, new String[] { COLUMN_TIMESTAMP }, currentChamberFilter(), null,
                        null, null, COLUMN_TIMESTAMP + " Desc", "1");
                if (c.getCount() == 0)
                {
                    return records;
                }
                c.moveToFirst();
                fromTime = c.getLong(c.getColumnIndex(COLUMN_TIMESTAMP));
                // The cursor is closed early so it can be reused below. The finally block then
                // closes it a second time.
                c.close();
                if (numberOfHours == PERIOD_6_HOURS)
                {
                    // These window lengths are in milliseconds. 24 * 60 * 60 * 1000 = 86,400,000,
                    // which fits in an int.
                    fromTime -= 6 * 60 * 60 * 1000;
                }
                else if (numberOfHours == PERIOD_24_HOURS)
                {
                    fromTime -= 24 * 60 * 60 * 1000;
                }
                else
                {
                    fromTime = 0l;
                }
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }

            String[] COLUMNS = getColumnArrayWithNeededColumns(requestedColumns);
            String whereClause = currentChamberFilter();
            // fromTime is 0 when no window applies (all data), and then only the chamber filter is used.
            if (fromTime != 0l)
            {
                // The bound is strictly greater, so a record exactly one window older than the
                // newest is left out.
                whereClause = COLUMN_TIMESTAMP + " > " + fromTime + " AND " + currentChamberFilter();
            }
            c = db.query(table, COLUMNS, whereClause, null, null, null, COLUMN_TIMESTAMP + " Asc");

            c.moveToFirst();
            while (!(c.isAfterLast()))
            {
                records.add(DatalogRecord.getInstance(c));
                c.moveToNext();
            }
            return records;
        }
        finally
        {
            // The isClosed check covers a cursor that was already closed earlier.
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
    }

    /**
     * Inserts a record into the appropriate table, replacing an existing one
     *
     * @param table
     *            name of the table that we will be inserting into
     * @param record
     *            DatalogRecord that we are inserting into the database
     * @return true if the record was stored, false if not
     */
    public boolean insertRecordIntoTable(String table, DatalogRecord record)
    {
        checkDatabaseWriteStatus();
        checkValidTableName(table);
        boolean success = false;
        try
        {
            Log.i("DatalogDatabase", "insertRecordIntoTable: time" + record.getTimestamp().getTimeInMillis());
            // beginTransaction nests inside an open transaction. Ending any leftover transaction
            // first makes this insert commit on its own, and not be tied to an outer one.
            if (db.inTransaction())
            {
                db.endTransaction();
            }
            db.beginTransaction();

            ContentValues values = record.getContentValuesForInsert();
            // The serial is set after the record's own values, so it always overrides any serial
            // in the record and tags the row with the current chamber.
            values.put(COLUMN_CHAMBER_SERIAL, currentChamberSerialNumber);
            // If the replace function succeeded, insert was successful
            if (db.replace(table, null, values) != -1)
            {
                db.setTransactionSuccessful();
                success = true;
            }
        }
        finally
        {
            db.endTransaction();

            // The table name is concatenated into the SQL. This is only done after
            // checkValidTableName has limited it to the one known table.
            String recordCountQuery =
                    "SELECT COUNT(*) FROM " + table + " WHERE " + currentChamberFilter();
            if (success)
            {
                Log.i("DatalogDatabase", "insertRecordIntoSixHourTable: success. Record count: "
                                + DatabaseUtils.longForQuery(db, recordCountQuery, null));
            }
            else
            {
                Log.i("DatalogDatabase", "insertRecordIntoSixHourTable: failure. Record count: "
                        + DatabaseUtils.longForQuery(db, recordCountQuery, null));
            }
        }
        return success;
    }

    /**
     * Throws exception if database has been opened read only
     *
     * @throws IllegalStateException
     *             thrown if database is opened read only
     */
    private void checkDatabaseWriteStatus() throws IllegalStateException
    {
        // Public methods that delete or insert call this first, so a read-only handle fails before
        // any transaction is started.
        if (db.isReadOnly())
        {
            throw new IllegalStateException("Database is opened read only.");
        }
    }

    /**
     * Throws exception if tableName is not a valid table in the database
     *
     * @param tableName
     *            tableName to verify
     *
     * @throws IllegalArgumentException
     *             will be thrown if argument is null or does not exist in database
     */
    private void checkValidTableName(String tableName) throws IllegalArgumentException
    {
        if (tableName == null)
        {
            throw new IllegalArgumentException("Table name cannot be null");
        }
        // Only TABLE_MINUTE_RECORDS is accepted. Every public query and delete calls this before
        // building SQL with the name.
        if (!(tableName.equals(TABLE_MINUTE_RECORDS)))
        {
            throw new IllegalArgumentException("Table does not exist in database");
        }
    }


    /**
     * Sets the seconds and milliseconds of the given calendar to zero so that it is at the start of the minute
     * @param calendar calendar to floor
     */
    private void floorCalendarToMinute(Calendar calendar)
    {
            // Hour and minute are kept. Only the seconds and milliseconds are cleared.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Closes the database. This must be called by the user when they are
     * finished using it.
     */
    public void close()
    {
        // This closes the shared handle when called on the cached instance. getWriteableDatabase
        // then opens a new instance on its next call.
        if (cachedDatalogDatabase == this)
        {
            cachedDatalogDatabase = null;
        }
        db.close();
    }
}
