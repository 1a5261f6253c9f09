package com.welritor.IntellusControl.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that handles one request intent at a time on its worker thread: connect (3),
 * disconnect (4), read (5), write (6) or execute (7). Each request ends with exactly one send to
 * the caller's ResultReceiver, unless no receiver was supplied.
 */
public class IntellusBluetoothService extends IntentService {

	private static final String TAG = "IntellusBluetoothService";

	// Stored as class properties so they are reused across requests
	private static IntellusDataSource dataSource;
	/**
	 * Static so the paired connection and open data source survive between intents and across
	 * service instances; only CONNECT creates them and only DISCONNECT clears them.
	 */
	private static IntellusBluetoothRunnable dataController;
	private static IntellusBluetoothConfig dataConfig;
	
	// Default error state variables
	private int errorCode = 0;
	private String errorMessage = "";
	/**
	 * Milliseconds the caller waits for the reader thread before reading whatever it has collected
	 * so far.
	 */
	private final static int readTimeout = 5000; 

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public IntellusBluetoothService() {
		super(TAG);
	}
	
	/**
	 * Called at the start of every intent so an error from the previous request is not reported
	 * again.
	 */
	private void clearError() {
		this.errorCode = 0;
		this.errorMessage = "";
	}
	
	private void setError(int code, String message) {
		this.errorCode = code;
		this.errorMessage = message;
	}

	/**
	 * Sends an execute packet and waits for the reply. Any failure leaves the returned bundle
	 * empty; the outcome is reported through errorCode and errorMessage, with -8 meaning no output
	 * stream and -7 meaning any exception.
	 */
	private Bundle processExecuteRequest(int idDataset, int idCommand, Bundle tagDataBundle) {
		
		Bundle responseBundle = new Bundle();
		
		try {
			// Create the request (validate all tags and values, complete data)
			IntellusDataRequest requestData = IntellusDataRequest.getWriteRequest(dataSource, idDataset, idCommand, tagDataBundle);
			if (requestData == null) {
				// TODO: Create error response bundle
				Log.i(TAG, "processExecuteRequest: Invalid request");
				return responseBundle;
			}
			
			// Serialize the execute request into xml
			String packet = IntellusDataXmlSerializer.encodeExecute(requestData);
			if (packet == null || packet.isEmpty()) {
				// TODO: Create error response bundle
				return responseBundle;
			}
			
			// Send the request
			OutputStream out = dataController.getOutputStream();
			if (out == null) {
				Log.w(TAG, "processExecuteRequest: File output stream unavailable.");
				setError(-8, "Device offline.");
				return responseBundle;
			}
			Log.i(TAG, packet);
			out.write(packet.getBytes());
			out.flush();

			// Read the response with timeout
			InputStream in = dataController.getInputStream();
			String endTag = createdEndTagFromUrl(requestData.getUrl(), idCommand);
			TimeoutReader reader = new BluetoothReader(in, endTag);

            //Start blocked read in new thread
            Thread thread = new Thread(reader);
            thread.start();
            // join returns after the timeout even if the reader is still blocked; the reader
            // thread is not stopped and keeps running, so the values read below may still be
            // changing.
            thread.join(readTimeout);

			Log.i(TAG, "processExecuteRequest: bytes read " + reader.getBytesRead());

			// Zero bytes, including a timeout with no data, is thrown so that the generic catch
			// below records it as error -7.
			if (reader.getBytesRead() == 0)
			{
				throw new IllegalStateException("No bytes read");
			}

			String response = new String(reader.getBytes(), 0, reader.getBytesRead());

			// Get the error codes from response packet
			InputStream stream = new ByteArrayInputStream(reader.getBytes());
			IntellusDataResponse responseData = IntellusDataXmlSerializer.decode(stream);
			if (responseData == null) {
				// TODO: Create error response bundle
				Log.i(TAG, "processExecuteRequest: Invalid response");
				return responseBundle;
			}
			// This runs only after decoding succeeds. A reader I/O failure, such as a reply cut off
			// by a full buffer, then returns a bundle holding just dumpLog, with error -7.
			if (reader.getIOException() != null)
			{
				IOException ioException = reader.getIOException();
				Log.i(TAG, "processExecuteRequest: " + ioException.getClass().toString() + " " + ioException.getMessage());
				responseBundle.putBoolean("dumpLog", true);
				setError(-7, "Response parsing error");
				return responseBundle;
			}

			// The reply tags replace the working bundle; "reply" keeps the raw text for the
			// caller.
			responseBundle = responseData.getTags();
			
			// Error tracking
			responseBundle.putString("reply", response);
			setError(responseData.getErrorCode(), responseData.getErrorMessage());
		}
		catch (IOException ex) {
			Log.w(TAG, "processExecuteRequest: Exception=" + ex.getMessage());
			setError(-7, "Response parsing error");
			// Only I/O failures dump the connection debug info; other exceptions are only logged.
			dataController.logDebugInfo();
		}
		catch (Exception ex) {
			Log.w(TAG, "processExecuteRequest: Exception=" + ex.getMessage());
			setError(-7, "Response parsing error");
		}
		
		// Return the bundle of tag/value pairs
		return responseBundle;
	}

	/**
	 * Same flow as processExecuteRequest, with the packet built by encodeWrite.
	 */
	private Bundle processWriteRequest(int idDataset, int idCommand, Bundle tagDataBundle) {
		
		Bundle responseBundle = new Bundle();
		
		try {
			// Create the request (validate all tags and values, complete data)
			IntellusDataRequest requestData = IntellusDataRequest.getWriteRequest(dataSource, idDataset, idCommand, tagDataBundle);
			if (requestData == null) {
				// TODO: Create error response bundle
				Log.i(TAG, "processWriteRequest: Invalid request");
				return responseBundle;
			}
			
			// Serialize the save request into xml
			String packet = IntellusDataXmlSerializer.encodeWrite(requestData);
			if (packet == null || packet.isEmpty()) {
				// TODO: Create error response bundle
				return responseBundle;
			}
			
			// Send the request
			OutputStream out = dataController.getOutputStream();
			if (out == null) {
				Log.w(TAG, "processWriteRequest: File output stream unavailable.");
				setError(-8, "Device offline.");
				return responseBundle;
			}
			Log.i(TAG, packet);
			out.write(packet.getBytes());
			out.flush();

			// Read the response with timeout
			InputStream in = dataController.getInputStream();
			String endTag = createdEndTagFromUrl(requestData.getUrl(), idCommand);
			TimeoutReader reader = new BluetoothReader(in, endTag);

            //Start blocked read in new thread
            Thread thread = new Thread(reader);
            thread.start();
            thread.join(readTimeout);

			Log.i(TAG, "processWriteRequest: bytes read " + reader.getBytesRead());


			if (reader.getBytesRead() == 0)
			{
				throw new IllegalStateException("No bytes read");
			}

			String response = new String(reader.getBytes(), 0, reader.getBytesRead());

			// Get the error codes from response packet
			InputStream stream = new ByteArrayInputStream(reader.getBytes());
			IntellusDataResponse responseData = IntellusDataXmlSerializer.decode(stream);
			if (responseData == null) {
				// TODO: Create error response bundle
				Log.i(TAG, "processWriteRequest: Invalid response");
				return responseBundle;
			}

			if (reader.getIOException() != null)
			{
				IOException ioException = reader.getIOException();
				Log.i(TAG, "processWriteRequest: " + ioException.getClass().toString() + " " + ioException.getMessage());
				responseBundle.putBoolean("dumpLog", true);
				setError(-7, "Response parsing error");
				return responseBundle;
			}

			responseBundle = responseData.getTags();
			
			// Error tracking
			responseBundle.putString("reply", response);
			setError(responseData.getErrorCode(), responseData.getErrorMessage());
		}
		catch (IOException ex) {
			Log.w(TAG, "processWriteRequest: Exception=" + ex.getMessage());
			setError(-7, "Response parsing error");
			dataController.logDebugInfo();
		}
		catch (Exception ex) {
			Log.w(TAG, "processWriteRequest: Exception=" + ex.getMessage());
			setError(-7, "Response parsing error");
		}

		// Return the bundle of tag/value pairs
		return responseBundle;
	}
	
	/**
	 * Same flow as the write path, using a read request and encodeRead.
	 */
	private Bundle processReadRequest(int idDataset, int idCommand) {

		Bundle responseBundle = new Bundle();
		Log.i(TAG, "processReadRequest: request begun");

		try {
			// Create the request (validate all tags and values, complete data)
			IntellusDataRequest requestData = IntellusDataRequest.getReadRequest(dataSource, idDataset, idCommand, true);
			if (requestData == null) {
				// TODO: Create error response bundle
				Log.i(TAG, "processReadRequest: Invalid request");
				return responseBundle;
			}
			
			// Serialize the read request into xml
			String packet = IntellusDataXmlSerializer.encodeRead(requestData);
			if (packet == null || packet.isEmpty()) {
				// TODO: Create error response bundle
				return responseBundle;
			}

			// Send the request
			OutputStream out = dataController.getOutputStream();
			if (out == null) {
				Log.w(TAG, "processReadRequest: File output stream unavailable.");
				setError(-8, "Device offline.");
				return responseBundle;
			}

			Log.i(TAG, "processReadRequest: Begin writing to Bluetooth");
			Log.i(TAG, packet);
			out.write(packet.getBytes());
			out.flush();

			Log.i(TAG, "processReadRequest: Begin reading from Bluetooth");
			// Read the response with timeout
			InputStream in = dataController.getInputStream();
			String endTag = createdEndTagFromUrl(requestData.getUrl(), idCommand);
			BluetoothReader reader = new BluetoothReader(in, endTag);

            //Start blocked read in new thread
            Thread thread = new Thread(reader);
            thread.start();
            thread.join(readTimeout);

			Log.i(TAG, "processReadRequest: bytes read " + reader.getBytesRead());

			if (reader.getBytesRead() == 0)
			{
				throw new IllegalStateException("No bytes read");
			}

			String response = new String(reader.getBytes(), 0, reader.getBytesRead());

			// Get the error codes from response packet
			InputStream stream = new ByteArrayInputStream(reader.getBytes());
			IntellusDataResponse responseData = IntellusDataXmlSerializer.decode(stream);
			if (responseData == null) {
				// TODO: Create error response bundle
				Log.i(TAG, "processReadRequest: Invalid response");
				return responseBundle;
			}

			if (reader.getIOException() != null)
			{
				IOException ioException = reader.getIOException();
				Log.i(TAG,"processReadRequest: " + ioException.getClass().toString() + " " +ioException.getMessage());
				responseBundle.putBoolean("dumpLog", true);
				setError(-7, "Response parsing error");
				return responseBundle;
			}

			responseBundle = responseData.getTags();
			
			// Error tracking
			responseBundle.putString("reply", response);
			setError(responseData.getErrorCode(), responseData.getErrorMessage());
			
		}
		catch (IOException ex) {
			Log.w(TAG, "processReadRequest: Exception=" + ex.getMessage());
			setError(-7, "Response parsing error");
			dataController.logDebugInfo();
		}
		catch (Exception ex) {
			Log.w(TAG, "processReadRequest: Exception=" + ex.getMessage(), ex);
			setError(-7, "Response parsing error");
		}
		
		// Return the bundle of tag/value pairs
		return responseBundle;
	}
	/**
	 * Builds the closing tag that marks the end of a reply. Command 3 derives it from the url, for
	 * example "status.xml" gives "</status>". Other commands use the fixed root for ramping and
	 * sequence, and "</Req>" for everything else.
	 */
	private String createdEndTagFromUrl(String url, int command)
	{
		String endTag;

		if (command == 3) {
			// Every ".xml" in the url is removed, not only a trailing one.
			String name = url.replace(".xml","");
			endTag = "</"+ name + ">";
		} else {
			if ("ramping.xml".equals(url)) {
				endTag = "</Ramping>";
			}
			else if ("sequence.xml".equals(url)) {
				endTag = "</Sequence>";
			}
			else {
				endTag = "</Req>";
			}
		}

		Log.i(TAG, "End tag to find: " + endTag);

		return endTag;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		Log.i(TAG, "onHandleIntent: Request received.");

		// Set when the service should stop after this request
		boolean stop = false;

		// Clear any previous error state
		clearError();

		// Take care of data request
		// Extract the receiver passed into the service
		ResultReceiver receiver = intent.getParcelableExtra("tagReceiver");
		if (receiver == null) {
			Log.w(TAG, "onHandleIntent: Invalid receiver.");
			Log.i(TAG, "Request complete.");
			return;
		}
		
		// Process the request data based on the command type
		Bundle resultBundle = null;
		// Stays -1 when the extra is missing, which takes the invalid branch below and still sends
		// a reply, with success true because no error was set.
		int idMessage = intent.getIntExtra("idMessage", -1);
		int idDataset = -1;
		int idCommand = -1;
		int idReplyTo = -1;
		int idResponse = -1;
		if (idMessage < 0) {
			Log.w(TAG, "onHandleIntent: Invalid Message value");
		}
		else if (idMessage == 3) {
			Log.i(TAG, "onHandleIntent: CONNECT");
			
			// Create the start event data bundle 
			Parcelable parcelableTagData = intent.getParcelableExtra("tagData");

			// A failed pairing leaves dataSource unchanged, possibly null, and the reply reports
			// an error code.
			if (parcelableTagData != null && parcelableTagData instanceof IntellusBluetoothConfig) {
                dataConfig = (IntellusBluetoothConfig) parcelableTagData;

                dataController = new IntellusBluetoothRunnable(getApplicationContext());

                boolean bResult = dataController.pairDevice(dataConfig.getAddress(), dataConfig.getUUID());
                if (!bResult)
				{
                    Log.i(TAG, "onHandleIntent: Could not attach to the Bluetooth Accessory");
                    setError(-8, "Device offline.");
                }
				else {
					//Create dataSource
					dataSource = new IntellusDataSource(this);
					dataSource.open();
					IntellusDataResponse.setDataSource(dataSource);
				}
            }

			idDataset = intent.getIntExtra("idDataset", -1);
			idCommand = intent.getIntExtra("idCommand", -1);
			idReplyTo = intent.getIntExtra("idReplyTo", -1);
			// For CONNECT the response id echoes the message id instead of being read from the
			// intent.
			idResponse = idMessage;
		}
		else if (idMessage == 4) {
			Log.i(TAG, "onHandleIntent: DISCONNECT");
			idReplyTo = intent.getIntExtra("idReplyTo", -1);
			idResponse = idMessage;
			
			// Close the communications thread
			if (dataController != null) {
				dataController.unpairDevice();
				dataController = null;
			}
			
			// Close the database and reset it
			if (dataSource != null) {
				dataSource.close();
			}
			dataSource = null;
			// The data source shared with IntellusDataResponse is reset too, so it holds no
			// reference to a closed database.
			IntellusDataResponse.setDataSource(dataSource);

			// Flag the service to stop once we complete this request.
			stop = true;
		}
		else if ((idMessage == 5)
			|| (idMessage == 6)
			|| (idMessage == 7)
		) {

			// Get the data values from the intent
			idDataset = intent.getIntExtra("idDataset", -1);
			idCommand = intent.getIntExtra("idCommand", -1);
			idReplyTo = intent.getIntExtra("idReplyTo", -1);
			idResponse = intent.getIntExtra("idResponse", -1);
			Bundle tagDataBundle = intent.getBundleExtra("tagDataBundle");
			// TODO: Validate set of intent values

			// Process the request (read, write or execute) and then post the results
			if (idMessage == 5) {
				resultBundle = processReadRequest(idDataset, idCommand);
			}
			else if (idMessage == 6) {
				resultBundle = processWriteRequest(idDataset, idCommand, tagDataBundle);
			}
			else if (idMessage == 7) {
				resultBundle = processExecuteRequest(idDataset, idCommand, tagDataBundle);
			}
		}
		else {
			Log.w(TAG, "onHandleIntent: Unhandled message type.");
			setError(1, "Unhandled message type.");
		}

		// Connect, disconnect and invalid messages produce no bundle, so an empty one is made to
		// carry the ids and error fields.
		if (resultBundle == null) {
			resultBundle = new Bundle();
		}
		
		// Add tag data to reply data bundle (to be post back to receiver)
		resultBundle.putInt("idMessage", idMessage);
		resultBundle.putInt("idDataset", idDataset);
		resultBundle.putInt("idCommand", idCommand);
		resultBundle.putInt("idReplyTo", idReplyTo);
		resultBundle.putInt("idResponse", idResponse);
		
		// Create an error bundle
		resultBundle.putBoolean("success", errorCode == 0);
		resultBundle.putInt("errorCode", errorCode);
		resultBundle.putString("errorMessage", errorMessage);
		
		// Notifies the receiver (UI) that request is complete. The receiver
        // must implement the interface and create this intent type to create
        // the desired behavior
		receiver.send(errorCode, resultBundle);

		Log.i(TAG, "Request complete.");
		
		// If we're done, then create a request to stop this service
		if (stop) {
			// Called after the reply is sent so the receiver gets the DISCONNECT result before the
			// service stops.
			stopSelf();
		}
	}

	// Service lifecycle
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

	// Binding is not supported
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
