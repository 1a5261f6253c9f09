/*
 * Stores three device permission flags (configuration access, write and read) as booleans in one
 * private SharedPreferences file, and each getter returns false until its setter has stored a
 * value.
 */
package com.welritor.IntellusControl.viewmodels;

import android.content.Context;
import android.content.SharedPreferences;

public class UserAuthentication {
	private static final String KEY_PREFIX = "com.welritor.IntellusControl.UserAuthentication.";
	private static final String CONFIGURATION = KEY_PREFIX + "configuration";
	private static final String WRITE = KEY_PREFIX + "write";
	private static final String READ = KEY_PREFIX + "read";
	private static final String FILE_NAME = KEY_PREFIX + "fileName";

	/**
	 * This is the value every getter returns for a flag that was never set.
	 */
	private static final boolean defaultPermission = false;

	private Context context;
	
	public UserAuthentication(Context context){
		this.context = context;
	}
	
	/**
	 * Each read and write reopens the same named file through the held context, so separate
	 * instances share the same flags.
	 */
	private SharedPreferences getPrefs(){
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Opens a fresh editor for each write; commit saves synchronously before returning, so a
	 * getter called next sees the new value.
	 */
	private void setValue(String key, boolean value){
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	private boolean getValue(String key){
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(key, defaultPermission);
	}

	
	public boolean canAccessConfiguration(){
		return getValue(CONFIGURATION);
	}
	
	public boolean canWriteToDevice(){
		return getValue(WRITE);
	}
	
	public boolean canReadFromDevice(){
		return getValue(READ);
	}
	
	public void setAccessConfiguration(boolean value){
		setValue(CONFIGURATION, value);
	}
	public void setWriteToDevice(boolean value){
		setValue(WRITE, value);
	}
	public void setReadFromDevice(boolean value){
		setValue(READ, value);
	}
}
