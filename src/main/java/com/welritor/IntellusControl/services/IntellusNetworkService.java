package com.welritor.IntellusControl.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

/**
 * Handles one request per intent on the IntentService worker thread and always answers through the
 * "tagReceiver" ResultReceiver, unless that extra is missing.
 */
public class IntellusNetworkService extends IntentService
{
    private static final String TAG = "IntellusNetworkService";

    /**
     * Static so the connection set up by a connect message survives across intents and service
     * instances until a disconnect clears it.
     */
    private static IntellusNetworkConfig dataConfig = null;
    private static IntellusDataSource dataSource = null;

    /**
     * Per-request error state; reset at the start of each intent and copied into the reply bundle,
     * so zero means success.
     */
    private int errorCode = 0;
    private String errorMessage = "";

    private void clearError() {
        errorCode = 0;
        errorMessage = "";
    }

    private void setError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /*
     * Name             :   processReadRequest
     * Description      :   The method is responsible for retrieving the tag values
     *                      from the requested dataset/command.
     * Parameters       :   datasetId - The dataset to access.
     *                    commandId - The command to execute.
     * Return           :   The requested tags response data.
     */
    private Bundle processReadRequest(int datasetId, int commandId)
    {
        // An empty bundle is returned when the request cannot be built or the response cannot be
        // decoded; the caller still adds the request ids to it.
        Bundle result = new Bundle();

        try
        {
            // A null request leaves the error code at zero, so the reply reports success with no
            // tags.
            IntellusDataRequest request = IntellusDataRequest.getReadRequest(dataSource, datasetId, commandId, true);
            if(request == null) {
                Log.i(TAG, "processReadRequest: Invalid request");
                return result;
            }

            // Encodes the request URL
            String url = IntellusDataHttpSerializer.encodeRead(request);
            // A null or empty URL skips the network call entirely and also leaves the error code
            // unchanged.
            if (url != null && !url.isEmpty()) {
                Log.i(TAG, "processReadRequest: Url=" + url);

                // The XML form is built only for the log; the request itself goes out as the URL.
                String encoding = IntellusDataXmlSerializer.encodeRead(request);
                Log.i(TAG, "processReadRequest: XML=" + encoding);

                // Opens the connection to the URI resource for retrieving its content
                InputStream inputStream = new URL(url).openStream();

                // Process the XML response
                IntellusDataResponse response = IntellusDataHttpSerializer.decode(inputStream);
                if (response == null) {
                    Log.i(TAG, "processReadRequest: Invalid response");
                    return result;
                }
                // The device's own error code and message overwrite the local state, so a nonzero
                // code from the device makes the reply unsuccessful.
                result = response.getTags();

                // Retrieve the error information and record it for the service response.
                setError(response.getErrorCode(), response.getErrorMessage());
            }
        }
        catch (MalformedURLException e) {
            Log.i(TAG, "processReadRequest: URL Exception=" + e.getMessage());
            // Error -6 marks a URL that could not be parsed; -7 below covers every other failure,
            // including connection errors.
            setError(-6, "Invalid network URL");
        }
        catch (Exception e) {
            // getMessage may return null, so it is checked before use.
            if(e.getMessage() != null && e.getMessage().contains("failed to connect to")) {

            }
            Log.i(TAG, "processReadRequest: Exception=" + e.getMessage(),e);
            setError(-7, "Response parsing error");
        }

        return result;
    }

    public IntellusNetworkService() {
        super("IntellusNetworkService");
    }

    /*
     * Name             :   restartEth
     * Description      :   Use Runtime class to execute a shell command to
     *                      re-enable the ethernet connection.
     * Parameters       :   none
     * Return           :   none
     */
    private void restartEth() {
        // Runs as superuser; needs a rooted device with su on the path, and exec only starts the
        // process without waiting for it.
        String [] runEth = new String[]{"su", "-c", "netcfg eth0 dhcp"};

        try {
            Runtime.getRuntime().exec(runEth);
        } catch (Exception e) {
            Log.e("IntellusNetworkService", "Runtime eth command failed");
        }
    }

    /*
     * Name             :   processWriteRequest
     * Description      :   The method is responsible for writting the tag values
     *                      to the requested dataset/command.
     * Parameters       :   datasetId - The dataset to access.
     *                    commandId - The command to execute.
     *                    tagValues - The tag values to write.
     * Return           :   The requested tags response data.
     */
    private Bundle processWriteRequest(int datasetId, int commandId, Bundle tagValues)
    {
        Bundle result = new Bundle();

        try
        {
            IntellusDataRequest writeRequest = IntellusDataRequest.getWriteRequest(dataSource, datasetId, commandId, tagValues);
            if(writeRequest == null) {
                Log.i(TAG, "processWriteRequest: Invalid request");
                return result;
            }

            // Encodes the request URL
            String url = IntellusDataHttpSerializer.encodeWrite(writeRequest);
            if (url != null && !url.isEmpty()) {
                Log.i(TAG, "processWriteRequest: Url=" + url);

                // Builds a second write request from the same arguments just to produce the logged
                // XML.
                String encoding = IntellusDataXmlSerializer.encodeWrite(IntellusDataRequest.getWriteRequest(dataSource, datasetId, commandId, tagValues));
                Log.i(TAG, "processWriteRequest: XML=" + encoding);

                // Opens the connection to the URI resource and keeps its raw text for "reply"
                String reply = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();

                // Process the XML response
                IntellusDataResponse response = IntellusDataHttpSerializer.decode(new ByteArrayInputStream(reply.getBytes("UTF-8")));
                if (response == null) {
                    Log.i(TAG, "processWriteRequest: Invalid response");
                    return result;
                }
                result = response.getTags();
                result.putString("reply", reply);

                // Retrieve the error information and record it for the service response.
                setError(response.getErrorCode(), response.getErrorMessage());
            }
        }
        catch (MalformedURLException e) {
            Log.w(TAG, "processWriteRequest: URL Exception=" + e.getMessage(),e);
            setError(-6, "Invalid network URL");
        }
        catch (Exception e) {
            Log.w(TAG, "processWriteRequest: Exception=" + e.getMessage(),e);
            setError(-7, "Response parsing error");
        }

        return result;
    }

    /**
     * Execute requests are built with getWriteRequest, so they carry tag values like a write, but
     * are encoded with the execute form.
     */
    private Bundle processExecuteRequest(int datasetId, int commandId, Bundle tagValues)
    {
        Bundle result = new Bundle();

        try
        {
            IntellusDataRequest executeRequest = IntellusDataRequest.getWriteRequest(dataSource, datasetId, commandId, tagValues);
            if(executeRequest == null) {
                Log.i(TAG, "processExecuteRequest: Invalid request");
                return result;
            }

            // Encodes the request URL
            String url = IntellusDataHttpSerializer.encodeExecute(executeRequest);
            if (url != null && !url.isEmpty()) {
                Log.i(TAG, "processExecuteRequest: Url=" + url);

                String encoding = IntellusDataXmlSerializer.encodeExecute(executeRequest);
                Log.i(TAG, "processExecuteRequest: XML=" + encoding);

                // Opens the connection to the URI resource for retrieving its content
                InputStream inputStream = new URL(url).openStream();

                // Process the XML response
                IntellusDataResponse response = IntellusDataHttpSerializer.decode(inputStream);
                if (response == null) {
                    Log.i(TAG, "processExecuteRequest: Invalid response");
                    return result;
                }
                result = response.getTags();

                // Retrieve the error information and record it for the service response.
                setError(response.getErrorCode(), response.getErrorMessage());
            }
        }
        catch (MalformedURLException e) {
            Log.i(TAG, "processExecuteRequest: URL Exception=" + e.getMessage());
            setError(-6, "Invalid network URL");
        }
        catch (Exception e) {
            Log.i(TAG, "processExecuteRequest: Exception=" + e.getMessage());
            setError(-7, "Response parsing error");
        }

        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent: Request received.");

        // Clear the prior error information.
        clearError();

        // Without a receiver there is nowhere to send a reply, so the intent is dropped with no
        // response.
        ResultReceiver receiver = intent.getParcelableExtra("tagReceiver");
        if (receiver == null) {
            Log.w(TAG, "onHandleIntent: Invalid receiver.");
            return;
        }

        // Retrieve the request message type.
        int message = -1;
        int dataSet = -1;
        int command = -1;
        int requestId = -1;
        int responseId = -1;
        Bundle tagValues = null;

        // Message ids: 3 connect, 4 disconnect, 5 read, 6 write, 7 execute; a negative or missing
        // id still gets a reply with all ids -1.
        message = intent.getIntExtra("idMessage", -1);
        if(message >= 0) {
            switch(message) {
                case 3: // connect
                    Object connectData = intent.getParcelableExtra("tagData");
                    if((connectData != null) && connectData instanceof IntellusNetworkConfig) {

                        dataConfig = (IntellusNetworkConfig) connectData;
                        Log.i(TAG, "onHandleIntent: CONNECT [" + ((IntellusNetworkConfig)dataConfig).getUrl() + "]");

                        // Initialize the data source
                        dataSource = new IntellusDataSource(this);
                        // The data source is opened here and stays open until a disconnect; a
                        // second connect replaces the reference without closing the earlier one.
                        dataSource.open();

                        // The response decoder and HTTP serializer both depend on this source and
                        // URL, so they must be set before any read, write or execute.
                        IntellusDataResponse.setDataSource(dataSource);
                        IntellusDataHttpSerializer.setUrl(((IntellusNetworkConfig) dataConfig).getUrl());

                        // Retrieve the optional argument for the connect request.
                        dataSet = intent.getIntExtra("idDataset", -1);
                        command = intent.getIntExtra("idCommand", -1);
                        requestId = intent.getIntExtra("idReplyTo", -1);

                        // The response id echoes the message type.
                        responseId = message;
                    }
                    else {
                        Log.w(TAG, "onHandleIntent: Invalid device connection data.");
                    }
                    break;

                case 4: // disconnect
                    Log.i(TAG, "onHandleIntent: DISCONNECT");

                    // Retrieve the optional argument for the disconnect request.
                    dataSet = intent.getIntExtra("idDataset", -1);
                    command = intent.getIntExtra("idCommand", -1);
                    requestId = intent.getIntExtra("idReplyTo", -1);

                    // The response id echoes the message type.
                    responseId = message;

                    // Updates the pointers
                    dataConfig = null;

                    // Closes the data source
                    if (dataSource != null) {
                        dataSource.close();
                    }
                    dataSource = null;

                    // Clears the data source link
                    IntellusDataResponse.setDataSource(null);
                    IntellusDataHttpSerializer.setUrl(null);
                    break;

                case 5: // read
                case 6: // write
                case 7: // execute
                    // Retrieve the request arguments.
                    dataSet = intent.getIntExtra("idDataset", -1);
                    command = intent.getIntExtra("idCommand", -1);
                    requestId = intent.getIntExtra("idReplyTo", -1);
                    // Unlike connect and disconnect, these requests take their response id from
                    // the caller rather than echoing the message type.
                    responseId = intent.getIntExtra("idResponse", -1);
                    tagValues = intent.getBundleExtra("tagDataBundle");

                    // Performs the specified REST request type.
                    if (message == 5) {
                        // The request's tag bundle is replaced by the response tags, so input
                        // values are not echoed back.
                        tagValues = processReadRequest(dataSet, command);
                    } else if (message == 6) {
                        tagValues = processWriteRequest(dataSet, command, tagValues);
                    } else if (message == 7) {
                        tagValues = processExecuteRequest(dataSet, command, tagValues);
                    }
                    break;

                default:
                    Log.w(TAG, "onHandleIntent: Unhandled message type.");
                    // Error code 1 flags an unknown message id; the reply is still sent.
                    setError(1, "Unhandled message type.");
                    break;
            }
        }
        else {
            Log.w(TAG, "onHandleIntent: Invalid Message value");
        }

        if(tagValues == null) {
            // Create an empty result array
            tagValues = new Bundle();
        }

        // Set the request information.
        tagValues.putInt("idMessage", message);
        tagValues.putInt("idDataset", dataSet);
        tagValues.putInt("idCommand", command);
        tagValues.putInt("idReplyTo", requestId);
        tagValues.putInt("idResponse", responseId);
        // The result code sent to the receiver equals errorCode, so zero means success there too.
        tagValues.putBoolean("success", (errorCode == 0));
        tagValues.putInt("errorCode", errorCode);
        tagValues.putString("errorMessage", errorMessage);

        // Generates the response for the calling client.
        receiver.send((int)errorCode, tagValues);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }
}
