/*
 * Creates and migrates the SQLite database "Datalog", which holds chamber log rows in a
 * MinuteRecords table. onCreate and onUpgrade both build tables by filling the one shared column
 * template with a table name, so every table made here has the same columns. The framework calls
 * onCreate for a new database and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. With a target of 6, every stored version from 1 to 5 ends with MinuteRecords
 * dropped and recreated empty, so its rows are lost.
 */
package com.welritor.IntellusControl.datalog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatalogOpenHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this value with the stored version to decide whether to call
     * onUpgrade. The branches there name exact versions, so a new value needs new branches: at 7,
     * only databases at version 1 or 2 would match, through the newVersion >= 4 test, and others
     * would keep their old schema.
     */
    public static final int DATABASE_VERSION = 6;
    private static final String LOG_TAG = "DatalogOpenHelper";

    /**
     * %S upper-cases its argument, so the SQL names the table MINUTERECORDS. SQLite matches table
     * names without regard to case, so queries that use MinuteRecords still find it. The primary
     * key on timestamp and chamberSerial allows only one row per chamber per timestamp, so a
     * second insert with the same pair conflicts.
     */
    private static final String CREATE_DATALOG_TABLE = "CREATE TABLE %S(" +
            "chamberSerial string ASC NOT NULL, " +
            "timestamp INTEGER ASC NOT NULL, " +
            "Valid_Record int," +
            "PV_1 real, " +
            "PV_2 real, " +
            "PV_3 real, " +
            "PV_4 real, " +
            "PV_5 real, " +
            "PV_6 real, " +
            "PV_7 real, " +
            "SP_1 real, " +
            "SP_2 real, " +
            "SP_3 real, " +
            "SP_4 real, " +
            "SP_5 real, " +
            "SP_6 real, " +
            "SP_7 real, " +
            "EO_1_Dim int, " +
            "EO_2_Dim int, " +
            "EO_3_Dim int, " +
            "EO_4_Dim int, " +
            "EO_5_Dim int, " +
            "EO_6_Dim int, " +
            "EO_7_Dim int, " +
            "EO_8_Dim int, " +
            "EO_9_Dim int, " +
            "EO_10_Dim int, " +
            "EO_11_Dim int, " +
            "EO_12_Dim int, " +
            "EO_13_Dim int, " +
            "EO_14_Dim int, " +
            "EO_15_Dim int, " +
            "EO_16_Dim int, " +
            "EO_17_Dim int, " +
            "EO_18_Dim int, " +
            "EO_19_Dim int, " +
            "EO_20_Dim int, " +
            "EO_21_Dim int, " +
            "EO_22_Dim int, " +
            "EO_23_Dim int, " +
            "EO_24_Dim int, " +
            "EO_25_Dim int, " +
            "EO_26_Dim int, " +
            "EO_27_Dim int, " +
            "EO_28_Dim int, " +
            "EO_29_Dim int, " +
            "EO_30_Dim int, " +
            "EO_31_Dim int, " +
            "EO_32_Dim int, " +
            "EO_33_Dim int, " +
            "EO_34_Dim int, " +
            "EO_35_Dim int, " +
            "EO_36_Dim int, " +
            "EO_37_Dim int, " +
            "EO_38_Dim int, " +
            "EO_39_Dim int, " +
            "EO_40_Dim int, " +
            "EO_41_Dim int, " +
            "EO_42_Dim int, " +
            "EO_43_Dim int, " +
            "EO_44_Dim int, " +
            "EO_45_Dim int, " +
            "EO_46_Dim int, " +
            "EO_47_Dim int, " +
            "EO_1_On_Off boolean, " +
            "EO_2_On_Off boolean, " +
            "EO_3_On_Off boolean, " +
            "EO_4_On_Off boolean, " +
            "EO_5_On_Off boolean, " +
            "EO_6_On_Off boolean, " +
            "EO_7_On_Off boolean, " +
            "EO_8_On_Off boolean, " +
            "EO_9_On_Off boolean, " +
            "EO_10_On_Off boolean, " +
            "EO_11_On_Off boolean, " +
            "EO_12_On_Off boolean, " +
            "EO_13_On_Off boolean, " +
            "EO_14_On_Off boolean, " +
            "EO_15_On_Off boolean, " +
            "EO_16_On_Off boolean, " +
            "EO_17_On_Off boolean, " +
            "EO_18_On_Off boolean, " +
            "EO_19_On_Off boolean, " +
            "EO_20_On_Off boolean, " +
            "EO_21_On_Off boolean, " +
            "EO_22_On_Off boolean, " +
            "EO_23_On_Off boolean, " +
            "EO_24_On_Off boolean, " +
            "EO_25_On_Off boolean, " +
            "EO_26_On_Off boolean, " +
            "EO_27_On_Off boolean, " +
            "EO_28_On_Off boolean, " +
            "EO_29_On_Off boolean, " +
            "EO_30_On_Off boolean, " +
            "EO_31_On_Off boolean, " +
            "EO_32_On_Off boolean, " +
            "EO_33_On_Off boolean, " +
            "EO_34_On_Off boolean, " +
            "EO_35_On_Off boolean, " +
            "EO_36_On_Off boolean, " +
            "EO_37_On_Off boolean, " +
            "EO_38_On_Off boolean, " +
            "EO_39_On_Off boolean, " +
            "EO_40_On_Off boolean, " +
            "EO_41_On_Off boolean, " +
            "EO_42_On_Off boolean, " +
            "EO_43_On_Off boolean, " +
            "EO_44_On_Off boolean, " +
            "EO_45_On_Off boolean, " +
            "EO_46_On_Off boolean, " +
            "EO_47_On_Off boolean, " +
            "ALM_Temp_Safety_Alarm_High real, " +
            "ALM_Temp_Safety_Alarm_Low real, " +
            "ALM_Temp_Limit2_Alarm_High real, " +
            "ALM_Temp_Limit2_Alarm_Low real," +
            "Programmed_Lights int, " +
            "Programmed_Lights_On int, " +
            "PRIMARY KEY(timestamp,chamberSerial)" +
            ")";

    /**
     * Appears only in onUpgrade, where databases at older versions may still hold this table;
     * onCreate never creates it.
     */
    private static final String TABLE_24_HOURS = "TwentyFourHours";
    private static final String TABLE_6_HOURS = "SixHours";


    public DatalogOpenHelper(Context context) {
        // The file name and version passed here decide which database opens and whether onCreate
        // or onUpgrade runs; the null factory gives the default cursors.
        super(context, "Datalog", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i(LOG_TAG, "onCreate");
        // A fresh database goes straight to the current version with only this table, and
        // onUpgrade is not called for it.
        sqLiteDatabase.execSQL(String.format(CREATE_DATALOG_TABLE, "MinuteRecords"));
    }

    /**
     * Only the exact old/new pairs listed below run any SQL. Any other pair, such as 4 to 5,
     * leaves the schema as it was and raises no error.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            sqLiteDatabase.execSQL(String.format(CREATE_DATALOG_TABLE, TABLE_24_HOURS));
        }
        if (oldVersion == 1 && newVersion == 3) {
            // A plain DROP TABLE throws an SQLiteException if the table is absent, which stops the
            // upgrade.
            sqLiteDatabase.execSQL("DROP TABLE " + TABLE_6_HOURS);
        }
        // Recreates MinuteRecords after dropping only the two timed tables.
        if (oldVersion == 2 && newVersion == 3) {
            sqLiteDatabase.execSQL("DROP TABLE " + TABLE_6_HOURS);
            sqLiteDatabase.execSQL("DROP TABLE " + TABLE_24_HOURS);
            sqLiteDatabase.execSQL(String.format(CREATE_DATALOG_TABLE, "MinuteRecords"));
        }
        // Matches any target of 4 or above from versions 1 or 2, for example 1 to 6. IF EXISTS
        // lets this run whether or not earlier branches or older schemas left each table in place.
        if (((oldVersion == 1) || (oldVersion == 2)) && (newVersion >= 4)) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_6_HOURS);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_24_HOURS);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS MinuteRecords");
            sqLiteDatabase.execSQL(String.format(CREATE_DATALOG_TABLE, "MinuteRecords"));
        }
        // Example: a database at version 3 opened with version 6 drops MinuteRecords and recreates
        // it with the current columns, with no rows copied over.
        if (oldVersion == 3 && ((newVersion == 4) || (newVersion == 5) || (newVersion == 6))) {
            sqLiteDatabase.execSQL("DROP TABLE MinuteRecords");
            sqLiteDatabase.execSQL(String.format(CREATE_DATALOG_TABLE, "MinuteRecords"));
        }
        // Same rebuild for databases at version 4 or 5, the only paths to 6 that no earlier branch
        // covers.
        if (((oldVersion == 4) || (oldVersion == 5)) && (newVersion == 6)) {
            sqLiteDatabase.execSQL("DROP TABLE MinuteRecords");
            sqLiteDatabase.execSQL(String.format(CREATE_DATALOG_TABLE, "MinuteRecords"));
        }
    }
}
