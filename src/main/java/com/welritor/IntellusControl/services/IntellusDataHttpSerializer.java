package com.welritor.IntellusControl.services;

import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Builds request urls from a base url that must be set by setUrl. Without it every encoder logs a
 * warning and returns null.
 */
public class IntellusDataHttpSerializer {

	private static final String TAG = "IntellusDataHttpSerializer";
	private static String url;

	public static void setUrl(String url) {
		IntellusDataHttpSerializer.url = url;
	}

	//
	// READ_CMD	
	//
	public static String encodeRead(IntellusDataRequest req) {

		String result = null;
		
		try {
			// Validate url object member data
			if (url == null || url.isEmpty()) {
				Log.w(TAG, "encodeRead: Missing network url");
				return result;
			}

			// Need to determine the command packet url
			result = url + req.getUrl() + "?" + req.getCommand();
			
			// Add the tag list to the request packet 
			Bundle tags = req.getTags();
			if (tags != null && tags.isEmpty() == false) {
				for (String key : tags.keySet()) {
					result += "&Tag=" + key; 
				}
			}
		}
		catch (Exception ex) {
			Log.w(TAG, "encodeRead: Exception=" + ex.getMessage());
		}
		
		return result;
	}
	
	//
	// WRITE_CMD	
	//
	public static String encodeWrite(IntellusDataRequest req) {
		
		String result = null;
		String value = null;
		
		try {
			// Validate url object member data
			if (url == null || url.isEmpty()) {
				Log.w(TAG, "encodeWrite: Missing network url");
				return result;
			}

			// Need to determine the command packet url
			result = url + req.getUrl() + "?" + req.getCommand();

            // Get a list of tag/value pairs
            Bundle tags = req.getOptions();

			if (req.getDatasetId() == 33) {
				if (tags != null && tags.isEmpty() == false) {
					
					Set<String> keys = tags.keySet();

					// File and Time must always go first (if present)
					if (keys.contains("File")) {
						value = tags.getString("File", null);
						if (value != null && value.isEmpty() == false) {
							result += "&File=" + substituteSpaces(value);
							// Removing from keySet() also removes the entry from the bundle's map,
							// so these tags are not emitted a second time below.
							keys.remove("File");
						}
					}
					if (keys.contains("Time")) {
						value = tags.getString("Time", null);
						if (value != null && value.isEmpty() == false) {
							result += "&Time=" + value;
							keys.remove("Time");
						}
					}
					
					try {
						// Sort the remaining numerical tags properly so we send EO1 before EO2. 
						// If this fails it will most likely be a parse exception. If the request data 
						// is formatted properly it will work. For reordering purposes we feed the 
						// parser the tag names with the EO prefix stripped out and then make it 
						// bigger than the rest.  
						List<String> list = new ArrayList<>(keys);
						// Keys are compared on the number after their first two characters, and
						// "EO" keys get +1000 so they follow the others: "EO2" scores 1002 and
						// "EO10" scores 1010. Any key whose tail is not numeric falls back to
						// unsorted order.
						Collections.sort(list, new Comparator<String>() {
							  @Override
							  public int compare(String object1, String object2) {
							    return valueOf(object1) - valueOf(object2);
							  }
							  public int valueOf(String string) {
							      int offset = (string.startsWith("EO") ? 1000 : 0);
							      return offset + Integer.parseInt(string.substring(2));
							  }							});
						for (String key : list) {
							value = tags.getString(key, null);
							if (value != null && value.isEmpty() == false) {
								result += "&" + key + "=" + substituteSpaces(value);
							}
						}
					}
					catch (NumberFormatException ex) {
						// A NumberFormatException can be thrown only before anything is appended,
						// because the sort runs before the loop, so the fallback emits no
						// duplicates.
						for (String key : keys) {
							value = tags.getString(key, null);
							if (value != null && value.isEmpty() == false) {
								result += "&" + key + "=" + substituteSpaces(value);
							}
						}
					}
					
				}
			}
			else {
				if (tags != null && tags.isEmpty() == false) {
					for (String key : tags.keySet()) {
						// Extract the desired data value from the request packet
						value = tags.getString(key, null);
						if (value != null && value.isEmpty() == false) {
							// Spaces in values are escaped
							result += "&" + key + "=" + substituteSpaces(value);
						}
					}
				}
			}
		}
		catch (Exception ex) {
			Log.w(TAG, "encodeWrite: Exception=" + ex.getMessage());
		}
		
		return result;
	}
	
	// 
	// DATA WRITE OPERATION
	//
	private static String substituteSpaces(String name) {
		// Replaces spaces with their URL escape sequence
		return name.replace(" ", "%20");
	}

	// 
	// DATA EXECUTE OPERATION
	//
	public static String encodeExecute(IntellusDataRequest req) {
		
		String result = null;
		String value = null;
		
		try {
			// Validate url object member data
			if (url == null || url.isEmpty()) {
				Log.w(TAG, "encodeExecute: Missing network url");
				return result;
			}

			// Need to determine the command packet url
			result = url + req.getUrl() + "?" + req.getCommand();

            // Get the program mode from the request options
            value = null;
            Bundle tags = req.getOptions();
			if (tags != null && tags.isEmpty() == false) {
				value = tags.getString("tagMode", null);
			}
			if (value == null || value.isEmpty()) {
				Log.w(TAG, "encodeExecute: Missing program mode");
				// A missing mode returns null instead of the partly built url, so the caller
				// treats it as an invalid packet.
				return null;
			}
			
			// The program mode is sent as the item to execute
			result += "&Item=" + value;
		}
		catch (Exception ex) {
			Log.w(TAG, "encodeExecute: Exception=" + ex.getMessage());
		}
		
		return result;
	}

	//
	// DECODE
	//
	public static IntellusDataResponse decode(InputStream stream) {
		// Replies are XML regardless of transport, so decoding delegates to the XML serializer.
		return IntellusDataXmlSerializer.decode(stream);
	}

}
