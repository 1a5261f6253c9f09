package com.welritor.IntellusControl.services;

import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.List;

/**
 * Carries one dataset/command lookup and its outcome. A request is usable only when errorCode is 0
 * and a non-empty URL was found; otherwise errorCode and errorMessage say why.
 */
public class IntellusDataRequest {
    private static final String TAG = "IntellusDataRequest";

    private int idDataset;                      // Unique identifier of the data set selected
    private int idCommand;                      // Unique command identifier.
    private int errorCode;                      // Identification valid request or not
    private String errorMessage;                // Description of request failure
    private String url;                         // Selected command URL
    private String command;                     // Selected command description
    private Bundle options;                     // Request options
    private Bundle tags;                        // Unset dataset parameter tags

    public int getDatasetId() {
        return idDataset;
    }

    public int getCommandId() {
        return idCommand;
    }
    public String getUrl() {
        return url;
    }
    public String getCommand() {
        return command;
    }
    public Bundle getOptions() { return options; }
    public Bundle getTags() { return tags; }

    public boolean isValid() {
        // A zero error code alone is not enough, because an exception inside getReadRequest leaves
        // the code at 0 with no URL.
        return (errorCode == 0 && url != null && !url.isEmpty());
    }
    public int getErrorCode() {
        return errorCode;
    }
    public String getErrorMessage() {
        return errorMessage;
    }

    /*
    IntellusDataRequest Constructor
     */
    public IntellusDataRequest(int idDataset, int idCommand) {
        this.idDataset = idDataset;
        this.idCommand = idCommand;

        this.errorCode = 0;
        this.errorMessage = null;
        this.url = null;
        this.command = null;
        this.options = null;
        this.tags = null;
    }
    /*
	 *  Method:		        setError
     *  Description:        Sets the data request error status.
	 */
    private void setError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /*
	 *  Method:		    getReadRequest
     *  Description:    Processes a data set/command request.
     *                  Used to collect the url/command associated with the specified data set
     *                  and optionally the unassigned dataset required tags.
	 */
    public static IntellusDataRequest getReadRequest(IntellusDataSource source, int idDataset, int idCommand, boolean includeTags) {
        IntellusDataRequest request = new IntellusDataRequest(idDataset, idCommand);
        try {
            // The do/while(false) runs once and lets each failed check leave with break, so the
            // first error found is the one recorded.
            do {    // Start of loop (false)
                // Browse data source for matching url/command entry
                if (source == null) {
                    Log.w(TAG, "getRequest: Invalid data source value");
                    // Error codes are checked in order: -2 missing source, -3 negative dataset, -4
                    // negative command, -5 no matching entry.
                    request.setError(-2, "Missing protocol data source.");
                    break;
                }
                if (idDataset < 0) {
                    Log.w(TAG, "getRequest: Invalid dataset identifier");
                    request.setError(-3, "Invalid dataset identifier.");
                    break;
                }
                if (idCommand < 0) {
                    Log.w(TAG, "getRequest: Invalid commad identifier");
                    request.setError(-4, "Invalid command identifier.");
                    break;
                }
                // Lookup command entry
                DatasetCommand command = source.getDatasetCommand(idDataset, idCommand);
                if (command == null) {
                    Log.i(TAG, "processRequest: Requested dataset/command not found.");
                    Log.i(TAG, "processRequest: idDataset " + Integer.toString(idDataset) + " idCommand " + Integer.toString(idCommand));
                    request.setError(-5, "Dataset/command not found.");
                    break;
                }
                // URL and command text are set only after every check passed, so on any error they
                // stay null and isValid() is false.
                request.url = command.getUrlText();
                request.command = command.getCommandText();

                if (includeTags) {
                    // Retrieve dataset required parameter tags
                    List<DatasetParameterTag> parameterTags = source.getDatasetRequiredTags(idDataset);
                    // Tags stay null, not an empty Bundle, when the dataset has no required tags;
                    // callers must check for null.
                    if (parameterTags != null && !parameterTags.isEmpty()) {
                        request.tags = new  Bundle();
                        for(DatasetParameterTag tag : parameterTags) {
                            // Each required tag goes in with a null value, so the key is present
                            // but unset until a caller fills it in.
                            request.tags.putString(tag.getTag(), null);
                        }
                    }
                }
            } while (false);    // End of loop (false)
        }
        catch (Exception ex) {
            // An exception is only logged and the request keeps its error code, which may still be
            // 0; isValid() then fails on the missing URL.
            Log.w(TAG, "getRequest: Exception=" + ex.getMessage());
        }
        return request;
    }
    /*
     *  Method:		        getWriteRequest
     *  Description:    	Processes a data set/command request.
     *                  	Used to collect the url/command associated with the specified data set
     *                  	and to retrieve all dataset/command required tags, adjust the tag values
     *                  	and return a request object for data write.
     *	Arguments
     *	            source  [in]    IntellusDataSource object
     *	            idDataset  [in]    Dataset unique identifier
     *	            idCommand  [in]    Dataset command unique identifier
     *	            tagValues  [in]    Bundle object containing parameter/tag values
     */
    public static IntellusDataRequest getWriteRequest(IntellusDataSource source, int idDataset, int idCommand, Bundle tagValues) {
        IntellusDataRequest request = null;
        try {
            do {    // Start of loop (false)
                boolean includeTags = false;
                // The write request reuses the read lookup without tags, so its URL, command and
                // error fields match a read of the same pair.
                request = IntellusDataRequest.getReadRequest(source, idDataset, idCommand, includeTags);
                // With no tag values, options stays null rather than an empty Bundle. An invalid
                // read request still receives options here.
                if (request == null || tagValues == null || tagValues.isEmpty()) {
                    break;
                }
                request.options = new Bundle();

                for(String key : tagValues.keySet()) {
                    Object value = tagValues.get(key);
                    // Null values are skipped, as are values that are neither
                    // DatasetParameterValue nor String.
                    if (value == null) {
                        continue;
                    }
                    if (value instanceof DatasetParameterValue) {
                        DatasetParameterValue datasetParameterValue = (DatasetParameterValue)value;
                        Log.i(TAG, "getWriteRequest: Tag=" + datasetParameterValue.getTag() + ", TagValue=" + datasetParameterValue.getTagValue());
                        String  tagValue = getParameterDeviceValue(source, datasetParameterValue.getTag(), datasetParameterValue.getTagValue());
                        // A parameter whose converted value is null or empty is left out of the
                        // request rather than sent blank.
                        if (tagValue == null || tagValue.isEmpty()) {
                            Log.w(TAG, "getWriteRequest: Tag=" + datasetParameterValue.getTag() + " not included in request.");
                            continue;
                        }
                        // The key used is the parameter's own tag, not the Bundle key it was
                        // stored under.
                        request.options.putString(datasetParameterValue.getTag(), tagValue);
                    }
                    else if (value instanceof String) {
                        request.options.putString(key, (String)value);
                    }
                }
            } while (false);    // End of loop (false)
        }
        catch (Exception ex) {
            // Any exception is swallowed, and the request built so far, possibly holding only some
            // options, is still returned.
            ;
        }
        return request;
    }
    /*
     *  Method:		        getParameterDeviceValue
     *  Description:        Returns the parameter tag value adjusted for any unit multipliers.
     *	Arguments
     *	            source  [in]    IntellusDataSource object
     *	            tag     [in]    Dataset parameter tag
     *	            value   [in]    Dataset parameter value
     */
    private static String getParameterDeviceValue(IntellusDataSource source, String tag, String value) {
        try {
            Log.i(TAG, "getParameterDeviceValue: Tag=" + tag);
            DatasetParameter parameter = source.getDatasetParameter(tag);
            if (parameter == null) {
                Log.w(TAG, "getParameterDeviceValue: Tag=" + tag + " was not found.");
                // An unknown tag or an empty value passes through unchanged, with no unit scaling.
                return value;
            }
            if (value == null || value.isEmpty()) {
                Log.w(TAG, "getParameterDeviceValue: Tag=" + tag + " value invalid.");
                return  value;
            }
            int iMultiplier = parameter.getMultiplier();
            // Multipliers of 1 or less leave the text as given. Larger ones scale it and truncate
            // toward zero, for example "2.55" with multiplier 10 gives 25.5, sent as "25".
            if (iMultiplier > 1) {
                BigDecimal dValue = new BigDecimal(Float.toString(Float.parseFloat(value))).multiply(BigDecimal.valueOf(iMultiplier));
                value = String.valueOf(dValue.intValue());
            }
        } catch (Exception exception) {
            Log.i(TAG, "getParameterDeviceValue: Exception=" + exception.getMessage());
        }
        return value;
    }
}
