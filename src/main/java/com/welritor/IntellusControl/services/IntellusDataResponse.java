package com.welritor.IntellusControl.services;

import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.StringTokenizer;

/*
	IntellusDataResponse Class
*/
public class IntellusDataResponse {
	private static final String TAG = "IntellusDataResponse";

    /**
     * Shared by every response, so setDataSource must be called before getParameter, which
     * otherwise fails inside its try block and returns null.
     */
    private static IntellusDataSource dataSource = null;

	private String errorMessage = null;
	private int errorCode = 0;
	private  Bundle tags = new Bundle();

	public static void setDataSource(IntellusDataSource value) { dataSource = value; }
	public Bundle getTags() {
	    return tags;
    }

	public boolean isValid() {
		return (errorCode == 0);
	}

	public int getErrorCode() {
		return errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/*
		Method:		getParameter
		Description: Returns a DatasetParameter object matching the specified parameter tag and value.
		Arguments:	tag - dataset parameter tag
						value - dataset parameter value
		
		Comments: The value string is parsed to determine if there is a unit suffix associated with the value.
	*/
	public static DatasetParameter getParameter(String tag, String value) {
		DatasetParameter datasetParameter = null;

		try {
			String tagValue = value;
			String tagSuffix = null;

			StringTokenizer tokens = new StringTokenizer(tagValue, " ");
			// Splits on spaces: "25 C" gives value "25" and suffix "C". A null value throws and
			// the method returns null.
			tagValue = tokens.nextToken();							// First token is the value
			if (tokens.hasMoreElements()) {				// Any additional tokens represent the suffix
				tagSuffix = tokens.nextToken();
			}

			List<DatasetParameter> datasetParameterList = dataSource.getDatasetParameters(tag);
			if (datasetParameterList == null || datasetParameterList.isEmpty()) {
				Log.w(TAG, "getParameter: Tag=" + tag + " was not found.");
			}
			else if (datasetParameterList.size() == 1) {
				datasetParameter = (DatasetParameter)datasetParameterList.get(0);
			}
			else {
				int iCount = datasetParameterList.size();
				for(int i=0; i < iCount; i++) {
					// Stops at the first match. Without a suffix in the value, the first list
					// entry is taken.
					if (datasetParameter != null) {
						break;
					}
					String suffix = datasetParameterList.get(i).getSuffix();
					if (tagSuffix != null) {
						// When no entry's suffix matches the given one, null is returned and the
						// mismatch is logged.
						if (suffix.compareToIgnoreCase(tagSuffix) == 0) {
							datasetParameter = datasetParameterList.get(i);
						}
					}
					else {
						datasetParameter = datasetParameterList.get(i);
					}
				}
				if (datasetParameter == null) {
					Log.w(TAG, "getParameter: Tag=" + tag + ",TagSuffix=" + tagSuffix + " was not found.");
				}
			}
			// Adjust device value for possible units
			if (datasetParameter != null) {
				// Parameters without a suffix keep the full original text, spaces included; those
				// with a suffix store only the first token.
				tagValue = datasetParameter.getSuffix().isEmpty() ? value : tagValue;
				// This changes the object returned by the data source rather than a copy made
				// here.
				datasetParameter.setValue(tagValue);
			}			
		} catch (Exception exception) {
			Log.i(TAG, "getParameter: Exception=" + exception.getMessage(), exception);
			datasetParameter = null;
		}
		return datasetParameter;
	}
}
