package com.welritor.IntellusControl.services;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Process-wide singleton around a prebuilt database copied from assets. onCreate builds no schema
 * because the copied file already holds it.
 */
public class IntellusDataHelper extends SQLiteOpenHelper {

	private static final String TAG = "IntellusDataHelper";
	private static IntellusDataHelper instance = null;
	private final Context context;
	private static String DB_NAME = "IntellusData.db3";

	private IntellusDataHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
	}
	
	/**
	 * Not synchronized. The Context from the first call is kept for the life of the singleton, and
	 * null is returned if construction failed.
	 */
	public static IntellusDataHelper getHelper(Context context) {
		try {
			if (instance == null) {
				instance = new IntellusDataHelper(context);
			}
		}
		catch (Exception ex) {
			Log.w(TAG, "getHelper: Exception=" + ex.getMessage());
			instance = null;			
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Nothing to create here; the database is copied from the assets.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Deletes the database and then creates a pristine copy from the assets.
	 */
	public void initDatabase() {
		try {
            Log.d(TAG, "calling deleteDatabase");
            deleteDatabase();
            Log.d(TAG, "calling createDatabase");
            createDatabase();
		}
		catch (Exception ex) {
			Log.w(TAG, "initDatabase: Exception=" + ex.getMessage());
			// On failure the singleton is dropped so the next getHelper builds a new one.
			instance = null;
		}
	}

    public void deleteDatabase() {
        boolean dbExists = checkDatabase();
        String dbPath = getDatabasePath().getAbsolutePath();
        if (dbExists) {
            context.deleteDatabase(dbPath);
        }
    }

	public void createDatabase() throws IOException {
		boolean dbExists = checkDatabase();
		if (!dbExists) {
			//by calling this method and empty database will be created 
			//into the application data database folder 
			this.getReadableDatabase();
			try {
				copyDatabase();
			} catch (IOException e) {
				// Copy failures are rethrown as an IOException, which the Exception catch in
				// initDatabase catches.
				throw new IOException("Error copying database.", e);
			}
		}
	}

	public SQLiteDatabase openDatabase() throws SQLException {
		SQLiteDatabase database;
		String databasePath  =  this.getDatabasePath().getAbsolutePath();
        if (databasePath == null || databasePath.isEmpty()) {
            return null;
        }

		try{
			// Opened read-only from the file path, outside the helper's own cached connection.
			database =  SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch(Exception e){
			Log.e("DB Error","Failed open DB task");
			e.printStackTrace();
			return null;
		}
		return database;
	}
	
	/**
	 * The this.getDatabasePath() directory on which we will create a writable
	 * copy from the assets directory.
	 */
	private File getDatabasePath() {
		return context.getDatabasePath(DB_NAME);
	}
	
	/**
	 * Determines if our database already exists at the this.getDatabasePath()
	 * path.
	 */
	private boolean checkDatabase() {
		
		boolean result = false;
		
		try {
			File dbPathFile = this.getDatabasePath();
			result = dbPathFile.exists();
		}
		catch (Exception ex) {
			Log.e("DB Error","Failed DB task");
			ex.printStackTrace();
			return false;
		}
		
		return result;
	}

	/**
	 * We must copy the database from the assets directory into the
	 * this.getDatabasePath() directory on the phone.
	 */
	private void copyDatabase() throws IOException {
		String databasePath = this.getDatabasePath().getAbsolutePath();
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(databasePath);
		// Open the local db as the input stream
		InputStream myInput = context.getAssets().open(DB_NAME);
		// Transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[2048];
		int length = myInput.read(buffer);
		// read returns -1 at end of stream. A return of 0 would also end the copy.
		while (length > 0) {
			myOutput.write(buffer, 0, length);
			length = myInput.read(buffer);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
}
