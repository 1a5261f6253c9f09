/*
 * Reads dataset, command, dataset-command, parameter-tag and parameter-unit rows from a SQLite
 * database obtained through IntellusDataHelper, and turns each row into a small value object. The
 * constructor only fetches the helper. init() prepares the database, and open() must run before
 * any query. Every query method checks the shared database field and returns an empty Bundle, an
 * empty list or null while that field is null. Each query's projection lists columns in the order
 * that the private load methods read by index, and the cursor is closed before returning.
 */
package com.welritor.IntellusControl.services;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IntellusDataSource {

	private static final String TAG = "IntellusDataSource"; //$NON-NLS-1$

	private IntellusDataHelper dbhelper;
	/**
	 * Null until open() succeeds and set back to null by close(); each query method treats null as
	 * "not open".
	 */
	private SQLiteDatabase database = null;

	public IntellusDataSource(Context context) {
		dbhelper = IntellusDataHelper.getHelper(context);
	}

	public void init() {
		Log.d(TAG, "calling dbhelper.initDatabase");
		dbhelper.initDatabase();
	}

	public void open() throws SQLException {
		try {
			// If opening throws, the exception is only logged, so database keeps its previous
			// value and callers see the failure only as empty query results.
			database = dbhelper.openDatabase();
		} catch (Exception e) {
			Log.w(TAG, "open: Exception=" + e.getMessage());
		}
	}

	public void close() {
		database.close();
		database = null;
		dbhelper.close();
	}

	/**
	 * Bundle keys are dataset names and values are row ids. When two rows share a name, putLong
	 * overwrites, so only the id of the row read later is kept.
	 */
	public Bundle getDatasets() {
		String[] projection = { "_id", "name" };

		Bundle datasets = new Bundle();
		if (database != null) {
			Cursor cursor = database.query("datasets", projection, null, null, null, null, null);
			try {
				boolean hasMoreData = cursor.moveToFirst();
				while (hasMoreData) {
					Dataset data = loadDataset(cursor);
					if (data != null) {
						datasets.putLong(data.getName(), data.getId());
					}
					hasMoreData = cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		return datasets;
	}

	/**
	 * Same shape as getDatasets, built from the commands table: name to id, with later duplicates
	 * winning.
	 */
	public Bundle getCommands() {
		String[] projection = { "_id", "name" };

		Bundle commands = new Bundle();
		if (database != null) {
			Cursor cursor = database.query("commands", projection, null, null, null, null, null);
			try {
				boolean hasMoreData = cursor.moveToFirst();
				while (hasMoreData) {
					Command command = loadCommand(cursor);
					if (command != null) {
						commands.putLong(command.getName(), command.getId());
					}
					hasMoreData = cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		return commands;
	}

	/**
	 * The dataset id is matched against the _id column. A result is built only when exactly one
	 * row matches both ids; zero or several matches give null.
	 */
	public DatasetCommand getDatasetCommand(long idDataset, long idCommand) {
		String[] projection = { "_id", "CommandId", "UrlText", "CommandText" };
		String selection = "(_id=? AND CommandId=?)";
		String[] selectionArgs = { String.valueOf(idDataset), String.valueOf(idCommand) };

		DatasetCommand dscmd = null;
		if (database != null) {
			Cursor cursor = database.query("datasetcommands", projection, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() == 1) {
						cursor.moveToFirst();
						dscmd = loadDatasetCommand(cursor);
					}
				} catch (Throwable e) {
					cursor.close();
					throw e;
				}
			}
			cursor.close();
		}
		return dscmd;
	}

	/**
	 * Only rows with TagRequired=1 are returned, in cursor order. An unknown dataset id gives an
	 * empty list, not null.
	 */
	public List<DatasetParameterTag> getDatasetRequiredTags(long idDataset) {
		List<DatasetParameterTag> tags = new ArrayList<>();

		String[] projection = { "DatasetId", "Tag", "Writeable", "TagRequired" };
		String selection = "(DatasetId=? AND TagRequired=1)";
		String[] selectionArgs = { String.valueOf(idDataset) };

		if (database != null) {
			Cursor cursor = database.query("datasetparametertags", projection, selection, selectionArgs, null, null,
				null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						boolean hasMoreData = cursor.moveToFirst();
						while (hasMoreData) {
							DatasetParameterTag tagname = loadDatasetParameterTag(cursor);
							if (tagname != null) {
								tags.add(tagname);
							}
							hasMoreData = cursor.moveToNext();
						}
					}
				} catch (Throwable e) {
					cursor.close();
					throw e;
				}
			}
			cursor.close();
		}
		return tags;
	}

	/**
	 * Filtered on Writeable=1 instead, so a tag that is both writeable and required appears in
	 * both lists.
	 */
	public List<DatasetParameterTag> getDatasetWriteableTags(long idDataset) {
		List<DatasetParameterTag> tags = new ArrayList<>();

		String[] projection = { "DatasetId", "Tag", "Writeable", "TagRequired" };
		String selection = "(DatasetId=? AND Writeable=1)";
		String[] selectionArgs = { String.valueOf(idDataset) };

		if (database != null) {
			Cursor cursor = database.query("datasetparametertags", projection, selection, selectionArgs, null, null,
				null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						boolean hasMoreData = cursor.moveToFirst();
						while (hasMoreData) {
							DatasetParameterTag tagname = loadDatasetParameterTag(cursor);
							if (tagname != null) {
								tags.add(tagname);
							}
							hasMoreData = cursor.moveToNext();
						}
					}
				} catch (Throwable e) {
					cursor.close();
					throw e;
				}
			}
			cursor.close();
		}
		return tags;
	}

	/**
	 * One tag can have several unit rows, and all of them are returned.
	 */
	public List<DatasetParameter> getDatasetParameters(String strTag) {
		List<DatasetParameter> parameters = new ArrayList<>();

		String[] projection = { "Tag", "Name", "Units", "Suffix", "Minimum", "Maximum", "Type", "Multiplier" };
		String selection = "Tag=?";
		String[] selectionArgs = { strTag };

		if (database != null) {
			Cursor cursor = database.query("parameterunits", projection, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						boolean hasMoreData = cursor.moveToFirst();
						while (hasMoreData) {
							DatasetParameter parameter = loadDatasetParameter(cursor);
							if (parameter != null) {
								parameters.add(parameter);
							}
							hasMoreData = cursor.moveToNext();
						}
					}
				} catch (Throwable e) {
					cursor.close();
					throw e;
				}
			}
			cursor.close();
		}
		return parameters;
	}

	/**
	 * Only the first matching row is used when several share the tag. The result is null when none
	 * match or the database is not open.
	 */
	public DatasetParameter getDatasetParameter(String strTag) {
		String[] projection = { "Tag", "Name", "Units", "Suffix", "Minimum", "Maximum", "Type", "Multiplier" };
		String selection = "Tag=?";
		String[] selectionArgs = { strTag };

		DatasetParameter parameter = null;
		if (database != null) {
			Cursor cursor = database.query("parameterunits", projection, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						boolean hasMoreData = cursor.moveToFirst();
						if (hasMoreData) {
							parameter = loadDatasetParameter(cursor);
						}
					}
				} catch (Throwable e) {
					cursor.close();
					throw e;
				}
			}
			cursor.close();
		}
		return parameter;
	}

	/**
	 * Column indexes follow the calling query's projection: 0 is _id, 1 is name.
	 */
	private Dataset loadDataset(Cursor cursor) {
		long id = cursor.getLong(0);
		String name = cursor.getString(1);
		return new Dataset(id, name);
	}

	private Command loadCommand(Cursor cursor) {
		long id = cursor.getLong(0);
		String name = cursor.getString(1);
		return new Command(id, name);
	}

	/**
	 * Indexes 0 to 3 map to _id, CommandId, UrlText and CommandText as listed in
	 * getDatasetCommand's projection.
	 */
	private DatasetCommand loadDatasetCommand(Cursor cursor) {
		long id = cursor.getLong(0);
		long commandId = cursor.getLong(1);
		String urlText = cursor.getString(2);
		String commandText = cursor.getString(3);
		return new DatasetCommand(id, commandId, urlText, commandText);
	}

	/**
	 * Integer flags become booleans by a greater-than-zero test, so 1 or any positive value reads
	 * as true and 0 or a negative value as false.
	 */
	private DatasetParameterTag loadDatasetParameterTag(Cursor cursor) {
		long idDataset = cursor.getLong(0);
		String tag = cursor.getString(1);
		boolean writable = cursor.getInt(2) > 0;
		boolean required = cursor.getInt(3) > 0;
		return new DatasetParameterTag(idDataset, tag, writable, required);
	}

	/**
	 * Minimum and maximum are read as strings, not numbers. The multiplier is the eighth projected
	 * column, read as an int.
	 */
	private DatasetParameter loadDatasetParameter(Cursor cursor) {
		String tag = cursor.getString(0);
		String name = cursor.getString(1);
		String units = cursor.getString(2);
		String suffix = cursor.getString(3);
		String minimum = cursor.getString(4);
		String maximum = cursor.getString(5);
		String type = cursor.getString(6);
		int multiplier = cursor.getInt(7);
		return new DatasetParameter(tag, name, units, suffix, minimum, maximum, type, multiplier);
	}

}
