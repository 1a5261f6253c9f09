/*
 * Builds the chamber connection database the first time it is opened. The schema has a table of
 * allowed connection types filled with three rows, the chamber and detail tables, two joined views
 * and triggers that refuse empty text. onConfigure runs on every open before the schema is used,
 * so foreign keys apply to each connection. onCreate runs only when the database file does not
 * exist yet. Every table, column and view name comes from the storage class's constants, so the
 * schema and the storage's queries share them.
 */
package com.welritor.IntellusControl.viewmodels.chamber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import static com.welritor.IntellusControl.viewmodels.chamber.ChamberManagementStorage.*;

/**
 * Schema of the stored chamber connections, named by ChamberManagementStorage's constants.
 *
 * Chambers holds one row per chamber, the name being unique; NetworkInfo and BluetoothInfo hold
 * the details and refer to their chamber by name, so renaming or deleting a Chambers row carries
 * over to its detail row (foreign keys, enabled in onConfigure). The views NetworkChambers and
 * BluetoothChambers join a chamber with its details and are read by name.
 *
 * An empty name, host or Bluetooth address, a missing name or type, or a name that is already
 * taken, makes the row be skipped rather than raise an error (ON CONFLICT IGNORE, RAISE(IGNORE)):
 * an insert then returns -1 and an update changes no row, which is what the storage checks for.
 * A detail row may hold no host or address (null) for a moment: changing a chamber's type inserts
 * the new detail row first and sets its address afterwards.
 */
public class ChamberConnectionDatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; raising it makes an existing database go through onUpgrade
     * instead of onCreate.
     */
    public static final int DATABASE_VERSION = 1;
    private static final String LOG_TAG = "ChamberConnectionDatabaseOpenHelper";

    /**
     * Holds the allowed values for a chamber's type; with foreign keys on, a chamber's type must
     * match one of these rows.
     */
    private static final String CREATE_TYPES_TABLE = "CREATE TABLE " + TABLE_TYPES + "(" +
            TABLE_TYPES_COLUMN_TYPE + " TEXT PRIMARY KEY NOT NULL" +
            ")";

    /**
     * The name has no PRIMARY KEY, so the table keeps SQLite's rowid. Its UNIQUE constraint also
     * provides the unique parent key that the detail tables' foreign keys need.
     */
    private static final String CREATE_CHAMBER_TABLE = "CREATE TABLE " + TABLE_CHAMBER + "(" +
            TABLE_CHAMBER_COLUMN_NAME + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
            TABLE_CHAMBER_COLUMN_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE " +
            "REFERENCES " + TABLE_TYPES + "(" + TABLE_TYPES_COLUMN_TYPE + ")" +
            ")";

    /**
     * UNIQUE on the chamber column allows at most one network detail row per chamber.
     */
    private static final String CREATE_NETWORK_TABLE = "CREATE TABLE " + TABLE_NETWORK_DETAILS + "(" +
            TABLE_NETWORK_COLUMN_CHAMBER + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE " +
            "REFERENCES " + TABLE_CHAMBER + "(" + TABLE_CHAMBER_COLUMN_NAME + ") ON UPDATE CASCADE ON DELETE CASCADE, " +
            TABLE_NETWORK_COLUMN_HOST + " TEXT" +
            ")";

    /**
     * Same shape as the network table, plus the Bluetooth name of the device. Only the address is
     * guarded against empty text, so the Bluetooth name may be empty or null.
     */
    private static final String CREATE_BLUETOOTH_TABLE = "CREATE TABLE " + TABLE_BLUETOOTH_DETAILS + "(" +
            TABLE_BLUETOOTH_COLUMN_CHAMBER + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE " +
            "REFERENCES " + TABLE_CHAMBER + "(" + TABLE_CHAMBER_COLUMN_NAME + ") ON UPDATE CASCADE ON DELETE CASCADE, " +
            TABLE_BLUETOOTH_COLUMN_ADDRESS + " TEXT, " +
            TABLE_BLUETOOTH_COLUMN_BT_NAME + " TEXT" +
            ")";

    /**
     * An inner join, so a chamber with no network detail row, such as one with Bluetooth details,
     * is absent from this view. The same holds the other way round for the Bluetooth view.
     */
    private static final String CREATE_NETWORK_VIEW = "CREATE VIEW " + VIEW_NETWORK_CHAMBERS + " AS SELECT " +
            "c." + TABLE_CHAMBER_COLUMN_NAME + " AS " + TABLE_CHAMBER_COLUMN_NAME + ", " +
            "c." + TABLE_CHAMBER_COLUMN_TYPE + " AS " + TABLE_CHAMBER_COLUMN_TYPE + ", " +
            "n." + TABLE_NETWORK_COLUMN_HOST + " AS " + TABLE_NETWORK_COLUMN_HOST +
            " FROM " + TABLE_CHAMBER + " c JOIN " + TABLE_NETWORK_DETAILS + " n" +
            " ON n." + TABLE_NETWORK_COLUMN_CHAMBER + " = c." + TABLE_CHAMBER_COLUMN_NAME;

    private static final String CREATE_BLUETOOTH_VIEW = "CREATE VIEW " + VIEW_BLUETOOTH_CHAMBERS + " AS SELECT " +
            "c." + TABLE_CHAMBER_COLUMN_NAME + " AS " + TABLE_CHAMBER_COLUMN_NAME + ", " +
            "c." + TABLE_CHAMBER_COLUMN_TYPE + " AS " + TABLE_CHAMBER_COLUMN_TYPE + ", " +
            "b." + TABLE_BLUETOOTH_COLUMN_ADDRESS + " AS " + TABLE_BLUETOOTH_COLUMN_ADDRESS + ", " +
            "b." + TABLE_BLUETOOTH_COLUMN_BT_NAME + " AS " + TABLE_BLUETOOTH_COLUMN_BT_NAME +
            " FROM " + TABLE_CHAMBER + " c JOIN " + TABLE_BLUETOOTH_DETAILS + " b" +
            " ON b." + TABLE_BLUETOOTH_COLUMN_CHAMBER + " = c." + TABLE_CHAMBER_COLUMN_NAME;

    public ChamberConnectionDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Foreign keys are off by default in SQLite; without them renames and deletes would not carry
     * over to the detail rows.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(LOG_TAG, "onCreate");
        db.execSQL(CREATE_TYPES_TABLE);
        // The three type rows go in before any chamber can exist, so the first chamber's type
        // reference already has its targets.
        db.execSQL("INSERT INTO " + TABLE_TYPES + " VALUES ('" + TYPE_WIRELESS + "')");
        db.execSQL("INSERT INTO " + TABLE_TYPES + " VALUES ('" + TYPE_BLUETOOTH + "')");
        db.execSQL("INSERT INTO " + TABLE_TYPES + " VALUES ('" + TYPE_USB + "')");

        db.execSQL(CREATE_CHAMBER_TABLE);
        db.execSQL(CREATE_NETWORK_TABLE);
        db.execSQL(CREATE_BLUETOOTH_TABLE);
        // Views and triggers come after the tables they name, since CREATE TRIGGER fails when its
        // table does not exist yet.
        db.execSQL(CREATE_NETWORK_VIEW);
        db.execSQL(CREATE_BLUETOOTH_VIEW);

        createRefuseEmptyTriggers(db, TABLE_CHAMBER, TABLE_CHAMBER_COLUMN_NAME);
        createRefuseEmptyTriggers(db, TABLE_NETWORK_DETAILS, TABLE_NETWORK_COLUMN_HOST);
        createRefuseEmptyTriggers(db, TABLE_BLUETOOTH_DETAILS, TABLE_BLUETOOTH_COLUMN_ADDRESS);
    }

    /**
     * Inserting or updating a row whose column is the empty text leaves the table as it was.
     */
    private static void createRefuseEmptyTriggers(SQLiteDatabase db, String table, String column) {
        // Trigger names join table, action and column, so table T and column C give
        // T_insert_empty_C and T_update_empty_C. Each table and column pair may therefore be
        // passed only once. A null value compared with '' is unknown rather than true, so the
        // trigger does not fire and null is let through.
        db.execSQL("CREATE TRIGGER " + table + "_insert_empty_" + column + " BEFORE INSERT ON " + table +
                " WHEN NEW." + column + " = '' BEGIN SELECT RAISE(IGNORE); END");
        // UPDATE OF fires only when this column is in the update's SET list, so updates that
        // change other columns skip the check.
        db.execSQL("CREATE TRIGGER " + table + "_update_empty_" + column + " BEFORE UPDATE OF " + column + " ON " + table +
                " WHEN NEW." + column + " = '' BEGIN SELECT RAISE(IGNORE); END");
    }

    /**
     * There is only the first version of the schema so far.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(LOG_TAG, "onUpgrade " + oldVersion + " to " + newVersion);
    }
}
