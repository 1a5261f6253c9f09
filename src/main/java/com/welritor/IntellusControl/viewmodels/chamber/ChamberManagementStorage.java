/*
 * Stores chamber connection settings in SQLite, with one Chambers row per chamber holding its name
 * and type, plus one detail row in either the network or the Bluetooth table tied to that same
 * name. The constructor opens a writable database that every method then shares. Callers load a
 * ChamberConnectionInformation with getChamberInformation, edit it, and hand it back to
 * setChamberInformation, which either inserts a new chamber or applies only the changed fields
 * inside one transaction. Detail fields are read through views filtered on the chamber name, and
 * each name used in a where clause is quoted by dataEscape. close releases the database when the
 * caller is done.
 */
package com.welritor.IntellusControl.viewmodels.chamber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChamberManagementStorage {

    private final static String LOG_TAG = ChamberManagementStorage.class.getSimpleName();

    /**
     * Single writable handle opened in the constructor and used by every query and write below;
     * all methods assume it stays open until close.
     */
    private SQLiteDatabase db;

    /**
     * Type strings stored in the Chambers type column and matched by the switches below; the
     * wireless constant's stored text is Ethernet, so rows written by addNetworkChamber carry that
     * value.
     */
    public static final String TYPE_WIRELESS = "Ethernet";
    public static final String TYPE_BLUETOOTH = "Bluetooth";
    public static final String TYPE_USB = "USB";

    protected static final String DATABASE_NAME = "chamberConnections";
    protected static final String TABLE_CHAMBER = "Chambers";
    protected static final String TABLE_CHAMBER_COLUMN_NAME = "name";
    protected static final String TABLE_CHAMBER_COLUMN_TYPE = "type";

    protected static final String TABLE_NETWORK_DETAILS = "NetworkInfo";
    protected static final String TABLE_NETWORK_COLUMN_CHAMBER = "chamber";
    protected static final String TABLE_NETWORK_COLUMN_HOST = "host";

    protected static final String TABLE_BLUETOOTH_DETAILS = "BluetoothInfo";
    protected static final String TABLE_BLUETOOTH_COLUMN_CHAMBER = "chamber";
    protected static final String TABLE_BLUETOOTH_COLUMN_ADDRESS = "address";
    protected static final String TABLE_BLUETOOTH_COLUMN_BT_NAME = "btname";

    protected static final String VIEW_NETWORK_CHAMBERS = "NetworkChambers";
    protected static final String VIEW_BLUETOOTH_CHAMBERS = "BluetoothChambers";

    protected static final String TABLE_TYPES = "Types";
    protected static final String TABLE_TYPES_COLUMN_TYPE = "type";


    /**
     * The database is opened once, at construction, so later calls never reopen it.
     */
    public ChamberManagementStorage(Context context) {
        ChamberConnectionDatabaseOpenHelper openHelper = new ChamberConnectionDatabaseOpenHelper(context);
        this.db = openHelper.getWritableDatabase();
        Log.i(LOG_TAG, "Database opened");
    }

    /**
     * Returns every chamber name in ascending order, or an empty list when the table has no rows;
     * the finally block closes the cursor even if reading throws.
     */
    public List<String> getChamberNames() {
        String[] columns = {
                TABLE_CHAMBER_COLUMN_NAME
        };

        // Order alphabetically
        String orderBy = TABLE_CHAMBER_COLUMN_NAME + " ASC";
        Cursor cursor = this.db.query(TABLE_CHAMBER, columns, null, null, null, null, orderBy);
        try {
            List<String> names = new ArrayList<>();
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
            return names;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a fresh list on each call, so callers may modify it freely; USB passes validateType
     * but is not offered here.
     */
    public ArrayList<String> getTypeNames() {
        ArrayList<String> types = new ArrayList<String>();

        types.add(TYPE_WIRELESS);
        types.add(TYPE_BLUETOOTH);
        return types;
    }

    /**
     * Returns the stored type only when exactly one row matches the name; zero or several matches
     * give null, which getChamberInformation treats as an unknown chamber. Index 0 is the type
     * because it is listed first in columns.
     */
    private String getChamberType(String name) {
        String[] columns = {
                TABLE_CHAMBER_COLUMN_TYPE,
                TABLE_CHAMBER_COLUMN_NAME
        };

        Cursor cursor = this.db.query(TABLE_CHAMBER, columns, TABLE_CHAMBER_COLUMN_NAME + " = " + dataEscape(name), null, null, null, null);
        try {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds an editable copy of a stored chamber, giving each field and its original twin the
     * same value so that the changed checks start out false. Returns null if the name does not
     * resolve to exactly one row. For Ethernet only the host is filled; for Bluetooth the address
     * and the hardware name; for any other type, such as USB, these fields stay unset.
     */
    public ChamberConnectionInformation getChamberInformation(String name) {
        ChamberConnectionInformation connectionInformation = new ChamberConnectionInformation();
        connectionInformation.setName(name);
        connectionInformation.setOriginalName(name);

        String type = getChamberType(name);
        if (type == null) {
            return null;
        }

        connectionInformation.setType(type);
        connectionInformation.setOriginalType(type);

        switch(type){
            case TYPE_WIRELESS:
                String host = getNetworkChamberAddress(name);
                connectionInformation.setAddress(host);
                connectionInformation.setOriginalAddress(host);
                break;
            case TYPE_BLUETOOTH:
                String address = getBluetoothChamberAddress(name);
                connectionInformation.setAddress(address);
                connectionInformation.setOriginalAddress(address);
                String hardwareName = getBluetoothChamberHardwareName(name);
                connectionInformation.setHardwareName(hardwareName);
                connectionInformation.setOriginalHardwareName(hardwareName);
                break;
        }

        return connectionInformation;
    }

    /**
     * Saves an edited chamber. A new entry goes straight to the add method for its type, and a
     * type matching neither case writes nothing. An existing entry is updated step by step, each
     * later step running only while every earlier one succeeded, all inside one outer transaction
     * so that a failure undoes the whole edit.
     */
    public void setChamberInformation(ChamberConnectionInformation connectionInformation) {
        String type = connectionInformation.getType();
        String name = connectionInformation.getName();

        // If new, do simple add
        if (connectionInformation.isNew()) {
            // The add methods return a success flag that is discarded here, so a failed insert for
            // a new chamber shows up only in the log.
            switch(type){
                case TYPE_WIRELESS:
                    addNetworkChamber(name, connectionInformation.getAddress());
                    break;
                case TYPE_BLUETOOTH:
                    addBluetoothChamber(name, connectionInformation.getAddress(), connectionInformation.getHardwareName());
            }

            return;
        }

        // Otherwise we are updating
        this.db.beginTransaction();
        try {
        boolean success = true;

        // First check update name
        if (connectionInformation.nameChanged()) {
            // The rename runs first because every later step looks rows up by the new name.
            success = updateChamberName(connectionInformation.getOriginalName(), name);
        }

        // Now check type change
        if (connectionInformation.typeChanged()) {
            // For example, switching from Ethernet to Bluetooth deletes the network row and
            // inserts a Bluetooth row whose address and hardware name are null; the switch below
            // then writes them when those fields changed.
            success = success && updateChamberType(name, type);
        }

        // Address details are updated regardless of a type change
        switch(type) {
            case TYPE_WIRELESS:
                if (connectionInformation.addressChanged()) {
                    success = success && updateNetworkChamberHost(name, connectionInformation.getAddress());
                }
                break;

            case TYPE_BLUETOOTH:
                if (connectionInformation.addressChanged()) {
                    success = success && updateBluetoothChamberAddress(name, connectionInformation.getAddress());
                }

                if (connectionInformation.hardwareNameChanged()) {
                    success = success && updateBluetoothChamberHardwareName(name, connectionInformation.getHardwareName());
                }
                break;
        }

        // Without this call, endTransaction in the finally block rolls back every step of the
        // edit.
        if (success) {
            this.db.setTransactionSuccessful();
        }
        } finally {
        this.db.endTransaction();
        }
    }

    /**
     * Inserts the Chambers row and then the network row with the same name in one transaction, so
     * a failure in either leaves neither row behind. insert reports failures such as constraint
     * conflicts by returning -1 rather than throwing, and this method then returns false.
     */
    private boolean addNetworkChamber(String name, String host) {
        this.db.beginTransaction();

        boolean success;

        try {
            // Create the entry in the parent chamber table
            ContentValues values = new ContentValues();
            values.put(TABLE_CHAMBER_COLUMN_NAME, name);
            values.put(TABLE_CHAMBER_COLUMN_TYPE, TYPE_WIRELESS);

            // If insert returns -1, the insert failed
            long insertResult = db.insert(TABLE_CHAMBER, null, values);
            success = (insertResult != -1);
            if (!success) {
                Log.e(LOG_TAG, "addNetworkChamber: failed to insert Chambers entry");
            }

            if (success) {
                // Then add the network details entry for that chamber
                values = new ContentValues();
                values.put(TABLE_NETWORK_COLUMN_CHAMBER, name);
                values.put(TABLE_NETWORK_COLUMN_HOST, host);
                insertResult = db.insert(TABLE_NETWORK_DETAILS, null, values);
                success = (insertResult != -1);

                if (!success) {
                    Log.e(LOG_TAG, "addNetworkChamber: failed to insert NetworkChamber entry");
                }
            }

            if (success) {
                this.db.setTransactionSuccessful();
                Log.i(LOG_TAG, "addNetworkChamber: Successfully added network chamber " + name);
            } else {
                Log.i(LOG_TAG, "addNetworkChamber: Failed to add network chamber " + name);
            }
        } finally {
            this.db.endTransaction();
        }

        return success;
    }

    /**
     * Same two-step insert as addNetworkChamber, but the detail row goes to the Bluetooth table
     * with the address and hardware name; if the first insert fails, the second is skipped and the
     * transaction rolls back.
     */
    private boolean addBluetoothChamber(String name, String address, String hardwareName) {
        this.db.beginTransaction();

        boolean success;

        try {
            // Create the entry in the parent chamber table
            ContentValues values = new ContentValues();
            values.put(TABLE_CHAMBER_COLUMN_NAME, name);
            values.put(TABLE_CHAMBER_COLUMN_TYPE, TYPE_BLUETOOTH);

            // If insert returns -1, the insert failed
            long insertResult = db.insert(TABLE_CHAMBER, null, values);
            success = (insertResult != -1);
            if (!success) {
                Log.e(LOG_TAG, "addBluetoothChamber: failed to insert Chambers entry");
            }

            if (success) {
                // Then add the Bluetooth details entry for that chamber
                values = new ContentValues();
                values.put(TABLE_BLUETOOTH_COLUMN_CHAMBER, name);
                values.put(TABLE_BLUETOOTH_COLUMN_ADDRESS, address);
                values.put(TABLE_BLUETOOTH_COLUMN_BT_NAME, hardwareName);
                insertResult = db.insert(TABLE_BLUETOOTH_DETAILS, null, values);
                success = (insertResult != -1);

                if (!success) {
                    Log.e(LOG_TAG, "addBluetoothChamber: failed to insert BluetoothChamber entry");
                }
            }

            if (success) {
                this.db.setTransactionSuccessful();
                Log.i(LOG_TAG, "addBluetoothChamber: Successfully added Bluetooth chamber " + name);
            } else {
                Log.i(LOG_TAG, "addBluetoothChamber: Failed to add Bluetooth chamber " + name);
            }
        } finally {
            this.db.endTransaction();
        }

        return success;
    }

    /**
     * Succeeds only if exactly one row changed; no match or several matches leaves the transaction
     * unmarked, so the rename is undone and the caller's outer transaction fails too.
     */
    private boolean updateChamberName(String previousName, String newName) {
        this.db.beginTransaction();

        boolean success;

        try {
            // Only the primary table is updated here
            ContentValues values = new ContentValues();
            values.put(TABLE_CHAMBER_COLUMN_NAME, newName);
            int numUpdated = db.update(TABLE_CHAMBER, values, TABLE_CHAMBER_COLUMN_NAME + " = " + dataEscape(previousName), null);
            success = (numUpdated == 1);
            if (!success) {
                Log.e(LOG_TAG, "updateChamberName: failed to update chamber " + previousName + ", updated " + numUpdated + " rows");
            }

            if (success) {
                this.db.setTransactionSuccessful();
                Log.i(LOG_TAG, "updateChamberName: Successfully updated chamber name: " + previousName + " to: " + newName);
            } else {
                Log.i(LOG_TAG, "updateChamberName: Failed to update chamber name: " + previousName + " to: " + newName);
            }
        } finally {
            this.db.endTransaction();
        }

        return success;
    }

    /**
     * Moves a chamber to another type by deleting its old detail row, updating the type column,
     * and inserting a detail row for the new type, all in one transaction. Each step runs only
     * while success is still true, and each delete or update must touch exactly one row. Detail
     * values are read before the delete because the row is gone afterwards.
     */
    private boolean updateChamberType(String name, String newType) {
        this.db.beginTransaction();

        boolean success;

        try {
            // Looks the type up under the current name, which within the caller's transaction
            // already includes any rename made earlier in the same edit.
            String currentType = getChamberType(name);

            // First, check that both types are known
            success = (validateType(currentType) && validateType(newType));
            if (!success) {
                Log.e(LOG_TAG, "updateChamberType: Unknown chamber type");
            }

            // Save the old extra info before removing it
            String host = null;
            // currentType cannot be null here, because success being true means validateType
            // accepted it.
            if (success && currentType.equals(TYPE_WIRELESS)) {
                host = getNetworkChamberAddress(name);
                int numUpdated = db.delete(TABLE_NETWORK_DETAILS, TABLE_NETWORK_COLUMN_CHAMBER + " = " + dataEscape(name), null);
                success = (numUpdated == 1);
                if (!success) {
                    Log.e(LOG_TAG, "updateChamberType: Deleted wrong number of network rows: " + numUpdated);
                }
            }

            String address = null;
            String hardwareName = null;
            if (success && currentType.equals(TYPE_BLUETOOTH)) {
                address = getBluetoothChamberAddress(name);
                hardwareName = getBluetoothChamberHardwareName(name);
                int numUpdated = db.delete(TABLE_BLUETOOTH_DETAILS, TABLE_BLUETOOTH_COLUMN_CHAMBER + " = " + dataEscape(name), null);
                success = (numUpdated == 1);
                if (!success) {
                    Log.e(LOG_TAG, "updateChamberType: Deleted wrong number of network rows: " + numUpdated);
                }
            }

            // Then change the type in the main table
            if (success) {
                ContentValues values = new ContentValues();
                values.put(TABLE_CHAMBER_COLUMN_TYPE, newType);
                int numUpdated = db.update(TABLE_CHAMBER, values, TABLE_CHAMBER_COLUMN_NAME + " = " + dataEscape(name), null);
                success = (numUpdated == 1);
                if (!success) {
                    Log.e(LOG_TAG, "updateChamberType: Updated wrong number of Chambers entries: " + numUpdated);
                }
            }

            // Now set the extra stuff based on the new type
            if (success && newType.equals(TYPE_WIRELESS)) {
                ContentValues values = new ContentValues();
                values.put(TABLE_NETWORK_COLUMN_CHAMBER, name);
                // host holds the old value only when the previous type was Ethernet; coming from
                // Bluetooth or USB it is null.
                values.put(TABLE_NETWORK_COLUMN_HOST, host);
                long insertResult = db.insert(TABLE_NETWORK_DETAILS, null, values);
                success = (insertResult != -1);

                if (!success) {
                    Log.e(LOG_TAG, "updateChamberType: Could not insert host into Network table");
                }
            }

            // A USB target matches neither insert, so the chamber ends up with no detail row.
            if (success && newType.equals(TYPE_BLUETOOTH)) {
                ContentValues values = new ContentValues();
                values.put(TABLE_BLUETOOTH_COLUMN_CHAMBER, name);
                values.put(TABLE_BLUETOOTH_COLUMN_ADDRESS, address);
                values.put(TABLE_BLUETOOTH_COLUMN_BT_NAME, hardwareName);
                long insertResult = db.insert(TABLE_BLUETOOTH_DETAILS, null, values);
                success = (insertResult != -1);

                if (!success) {
                    Log.e(LOG_TAG, "updateChamberType: Could not insert host into Network table");
                }
            }

            if (success) {
                this.db.setTransactionSuccessful();
                Log.i(LOG_TAG, "updateChamberType: Successfully updated type of chamber " + name);
            } else {
                Log.i(LOG_TAG, "updateChamberType: Failed to updated type of chamber " + name);
            }
        } finally {
            this.db.endTransaction();
        }

        return success;
    }

    /**
     * Accepts the three known type strings and rejects null, so a failed lookup can be passed
     * straight in.
     */
    private boolean validateType(String type) {
        return (type != null) && (type.equals(TYPE_WIRELESS) || type.equals(TYPE_BLUETOOTH)  || type.equals(TYPE_USB));
    }

    /**
     * Sets the host on the chamber's network row and succeeds only when exactly one row matched;
     * otherwise the nested transaction stays unmarked, which also fails the caller's outer
     * transaction.
     */
    private boolean updateNetworkChamberHost(String name, String host) {
        this.db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(TABLE_NETWORK_COLUMN_HOST, host);
            int numUpdated = db.update(TABLE_NETWORK_DETAILS, values, TABLE_NETWORK_COLUMN_CHAMBER + " = " + dataEscape(name), null);
            boolean success = numUpdated == 1;

            if (success) {
                this.db.setTransactionSuccessful();
                Log.i(LOG_TAG, "updateNetworkChamberHost: Successully updated host of chamber " + name);
            } else {
                Log.i(LOG_TAG, "updateNetworkChamberHost: Failed to update chamber: " + name + " with host: " + host);
            }

            return success;
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * Same exactly-one-row rule as updateNetworkChamberHost, applied to the address column of the
     * Bluetooth table.
     */
    private boolean updateBluetoothChamberAddress(String name, String address) {
        this.db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(TABLE_BLUETOOTH_COLUMN_ADDRESS, address);
            int numUpdated = db.update(TABLE_BLUETOOTH_DETAILS, values, TABLE_BLUETOOTH_COLUMN_CHAMBER + " = " + dataEscape(name), null);
            boolean success = numUpdated == 1;

            if (success) {
                this.db.setTransactionSuccessful();
                Log.i(LOG_TAG, "updateBlueoothChamberAddress: Successully updated address of chamber " + name);
            } else {
                Log.i(LOG_TAG, "updateBluetoothChamberAddress: Failed to update chamber: " + name + " with address: " + address);
            }

            return success;
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * Same exactly-one-row rule, applied to the hardware name column of the Bluetooth table.
     */
    private boolean updateBluetoothChamberHardwareName(String name, String hardwareName) {
        this.db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(TABLE_BLUETOOTH_COLUMN_BT_NAME, hardwareName);
            int numUpdated = db.update(TABLE_BLUETOOTH_DETAILS, values, TABLE_BLUETOOTH_COLUMN_CHAMBER + " = " + dataEscape(name), null);
            boolean success = numUpdated == 1;

            if (success) {
                this.db.setTransactionSuccessful();
                Log.i(LOG_TAG, "updateBlueoothChamberAddress: Successully updated hardware name of chamber " + name);
            } else {
                Log.i(LOG_TAG, "updateBluetoothChamberAddress: Failed to update chamber: " + name + " with hardware name: " + hardwareName);
            }

            return success;
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * Succeeds only if exactly one Chambers row was removed; the detail tables are not named in
     * this method.
     */
    public boolean deleteChamber(String name) {
        this.db.beginTransaction();
        try {
            // Delete from main table
            int numUpdated = db.delete(TABLE_CHAMBER, TABLE_CHAMBER_COLUMN_NAME + " = " + dataEscape(name), null);
            boolean success = numUpdated == 1;

            if (success) {
                this.db.setTransactionSuccessful();
                Log.i(LOG_TAG, "deleteChamber: Successfully deleted chamber " + name);
            } else {
                Log.i(LOG_TAG, "deleteChamber: Failed to delete chamber " + name);
            }

            return success;
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * Reads the host from the network view, filtered on the chamber name column, and returns null
     * unless exactly one row matches. The column is located by name because every view column is
     * selected.
     */
    private String getNetworkChamberAddress(String name) {
        Cursor cursor = this.db.query(VIEW_NETWORK_CHAMBERS, null, TABLE_CHAMBER_COLUMN_NAME + " = " + dataEscape(name), null, null, null, null);
        try {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex(TABLE_NETWORK_COLUMN_HOST));
            }
            return null;
        } finally {
            cursor.close();
        }
    }


    /**
     * Same exactly-one-row lookup as getNetworkChamberAddress, reading the address column of the
     * Bluetooth view.
     */
    private String getBluetoothChamberAddress(String name) {
        Cursor cursor = null;
        try {
            cursor = this.db.query(VIEW_BLUETOOTH_CHAMBERS, null, TABLE_CHAMBER_COLUMN_NAME + " = " + dataEscape(name), null, null, null, null);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex(TABLE_BLUETOOTH_COLUMN_ADDRESS));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs its own query on the Bluetooth view rather than sharing one with
     * getBluetoothChamberAddress, so loading a Bluetooth chamber queries the view twice.
     */
    private String getBluetoothChamberHardwareName(String name) {
        Cursor cursor = null;
        try {
            cursor = this.db.query(VIEW_BLUETOOTH_CHAMBERS, null, TABLE_CHAMBER_COLUMN_NAME + " = " + dataEscape(name), null, null, null, null);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex(TABLE_BLUETOOTH_COLUMN_BT_NAME));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Any call on this object after this one would use a closed database.
     */
    public void close() {
        this.db.close();
    }

    // Quotes a value as an SQL string literal, doubling embedded quotes
    private String dataEscape(String string) {
        // For example, O'Brien becomes 'O''Brien'. The result is placed directly into where
        // clauses, so this quoting keeps a quote inside a name from ending the string literal.
        if (string != null) {
            return "'" + string.replace("'", "''") + "'";
        } else {
            return null;
        }
    }
}
