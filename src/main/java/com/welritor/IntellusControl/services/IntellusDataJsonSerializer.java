package com.welritor.IntellusControl.services;

import java.io.InputStream;

/**
 * Placeholder: encode always returns null and decode always returns null.
 */
public class IntellusDataJsonSerializer {

	@SuppressWarnings("unused")
	private static final String TAG = "IntellusDataJsonSerializer";
	
	//
	// READ_CMD	
	//
	public static String encode(IntellusDataRequest req) {
		// TODO: Implement the IntellusDataJsonSerializer
		
		String result = null;
		
		return result;
	}
	
	//
	// DECODE
	//
	public static IntellusDataResponse decode(InputStream stream) {
		
		// TODO: Implement JSON support
		return null;
	}
	
}
