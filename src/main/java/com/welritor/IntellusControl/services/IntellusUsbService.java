/*
 * Handles one Intent at a time on the IntentService worker thread and answers each through the
 * ResultReceiver passed in "tagReceiver". A CONNECT message attaches the USB accessory and opens
 * the data source. Both are kept in static fields so later Intents reuse them until DISCONNECT
 * clears them and stops the service. Read, write and execute messages build a request, serialize
 * it and send it on a UsbWriter thread. The reply is then taken on a TimeoutReader thread, and
 * each thread is joined for at most readTimeout milliseconds. The decoded tags, ids and error
 * state go back in one Bundle.
 */
package com.welritor.IntellusControl.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IntellusUsbService extends IntentService {

	private static final String TAG = "IntellusUsbService";

	/**
	 * Static so the connection made by a CONNECT Intent survives for later Intents; null before
	 * the first successful connect and after DISCONNECT.
	 */
	private static IntellusDataSource dataSource;
	private static IntellusUsbConfig dataConfig;
	private static IntellusUsbRunnable dataController;

	/**
	 * Milliseconds each join waits for the writer or reader thread; join returns after that even
	 * if the thread is still blocked.
	 */
	private static final int readTimeout = 5000;
	/**
	 * Error state for the Intent in progress, where 0 means success. The request paths use -8 when
	 * no output stream is available, -7 for any thrown exception or read error and 1 for an
	 * unknown message type; otherwise the value is the device's own code.
	 */
	private int errorCode = 0;
	private String errorMessage = "";

	public IntellusUsbService() {
		super("IntellusUsbService");
	}

	private void clearError() {
		errorCode = 0;
		errorMessage = "";
	}

	private void setError(int code, String message) {
		errorCode = code;
		errorMessage = message;
	}

	/**
	 * Returns the response tags plus the raw reply under "reply", or an empty Bundle when no
	 * request or reply could be built; the outcome is reported only through errorCode and
	 * errorMessage. Needs a prior CONNECT: with dataController null the call throws and the catch
	 * sets -7.
	 */
	private Bundle processReadRequest(int idDataset, int idTag) {
		Bundle dataParsed = new Bundle();
		Log.i(TAG, "processReadRequest: request begun");

		try {
			IntellusDataRequest request = IntellusDataRequest.getReadRequest(dataSource, idDataset, idTag, true);
			if (request == null) {
				Log.i(TAG, "processReadRequest: Invalid request");
			} else {
				// serialize the request
				String message = IntellusDataXmlSerializer.encodeRead(request);
				// A null or empty encoding sends nothing and leaves the error state at 0.
				if (message != null && !message.isEmpty()) {
					FileOutputStream stream = dataController.getOutputStream();
					if (stream == null) {
						Log.w(TAG, "processReadRequest: File output stream unavailable.");
						setError(-8, "Device offline.");
					} else {
						Log.i(TAG, "processReadRequest: current thread " + Thread.currentThread().toString());
						Log.i(TAG, "processReadRequest: Begin writing to USB");
						UsbWriter writer = new UsbWriter(stream, message.getBytes());
						Thread writingThread = new Thread(writer);
						writingThread.start();
						// Waiting on the writer before starting the reader keeps the reply from
						// being read before the request is out.
						writingThread.join(readTimeout);
						Log.i(TAG, "processReadRequest: wrote " + message);

						Log.i(TAG, "processReadRequest: Begin reading from USB");
						FileInputStream input = dataController.getInputStream();
						TimeoutReader reader = new TimeoutReader(input);
						Thread readingThread = new Thread(reader);
						readingThread.start();
						readingThread.join(readTimeout);
						// Only the first bytesRead bytes form the reply text, and bytesRead stays
						// 0 if the read failed. A read returning -1 at end of stream makes this
						// constructor throw, which the catch reports as -7.
						String readMessage = new String(reader.getBytes(), 0, reader.getBytesRead());

						// parse result
						IntellusDataResponse response = IntellusDataXmlSerializer.decode(new ByteArrayInputStream(reader.getBytes()));
						if (response == null) {
							Log.i(TAG, "processReadRequest: Invalid response");
						}
						else if (reader.getIOException() != null ) {
							IOException e = reader.getIOException();
							Log.i(TAG, "processReadRequest: "+e.getClass().toString() + " " + e.getMessage());
							dataParsed.putBoolean("dumpLog", true);
							setError(-7, "Response parsing error");
						}
						else {
							// Replaces the local Bundle, so the response's tags become the reply
							// payload and the ids are added to it later.
							dataParsed = response.getTags();
							dataParsed.putString("reply", readMessage);
							setError(response.getErrorCode(), response.getErrorMessage());
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.w(TAG, "processReadRequest: Exception="+e.getMessage());
			setError(-7, "Response parsing error");
		}
		return dataParsed;
	}

	/**
	 * Same send-and-receive path as a read, but the request carries dataIn; a read error only sets
	 * "dumpLog" and the code still decodes whatever arrived.
	 */
	private Bundle processWriteRequest(int idDataset, int idTag, Bundle dataIn) {
		Bundle dataParsed = new Bundle();

		try {
			IntellusDataRequest request = IntellusDataRequest.getWriteRequest(dataSource, idDataset, idTag, dataIn);
			if (request == null) {
				Log.i(TAG, "processWriteRequest: Invalid request");
			} else {
				// serialize the request
				String message = IntellusDataXmlSerializer.encodeWrite(request);
				if (message != null && !message.isEmpty()) {
					FileOutputStream stream = dataController.getOutputStream();
					if (stream == null) {
						Log.w(TAG, "processWriteRequest: File output stream unavailable.");
						setError(-8, "Device offline.");
					} else {
						Log.i(TAG, "processWriteRequest: wrote " + message);
						UsbWriter writer = new UsbWriter(stream, message.getBytes());
						Thread writingThread = new Thread(writer);
						writingThread.start();
						writingThread.join(readTimeout);

						FileInputStream input = dataController.getInputStream();
						TimeoutReader reader = new TimeoutReader(input);
						Thread readingThread = new Thread(reader);
						readingThread.start();
						readingThread.join(readTimeout);
						if (reader.getIOException() != null) {
							IOException e = reader.getIOException();
							Log.i(TAG, "processReadRequest: " + e.getClass().toString() + " " + e.getMessage());
							dataParsed.putBoolean("dumpLog", true);
						}
						String readMessage = new String(reader.getBytes(), 0, reader.getBytesRead());

						// parse result
						IntellusDataResponse response = IntellusDataXmlSerializer.decode(new ByteArrayInputStream(reader.getBytes()));
						if (response == null) {
							Log.i(TAG, "processWriteRequest: Invalid response");
						} else {
							dataParsed = response.getTags();
							dataParsed.putString("reply", readMessage);
							setError(response.getErrorCode(), response.getErrorMessage());
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.w(TAG, "processWriteRequest: Exception="+e.getMessage());
			setError(-7, "Response parsing error");
		}
		return dataParsed;
	}

	/**
	 * Builds the request with getWriteRequest as a write does and encodes it with encodeExecute.
	 * Unlike the other two paths, it puts no "reply" text in the result.
	 */
	private Bundle processExecuteRequest(int idDataset, int idTag, Bundle dataIn) {
		Bundle dataParsed = new Bundle();

		try {
			IntellusDataRequest request = IntellusDataRequest.getWriteRequest(dataSource, idDataset, idTag, dataIn);
			if (request == null) {
				Log.i(TAG, "processExecuteRequest: Invalid request");
			} else {
				// serialize the request
				String message = IntellusDataXmlSerializer.encodeExecute(request);
				if (message != null && !message.isEmpty()) {
					FileOutputStream stream = dataController.getOutputStream();
					if (stream == null) {
						Log.w(TAG, "processExecuteRequest: File output stream unavailable.");
						setError(-8, "Device offline.");
					} else {
						UsbWriter writer = new UsbWriter(stream, message.getBytes());
						Thread writingThread = new Thread(writer);
						writingThread.start();
						writingThread.join(readTimeout);

						FileInputStream input = dataController.getInputStream();
						TimeoutReader reader = new TimeoutReader(input);
						Thread readingThread = new Thread(reader);
						readingThread.start();
						readingThread.join(readTimeout);
						if (reader.getIOException() != null) {
							IOException e = reader.getIOException();
							Log.i(TAG, "processReadRequest: " + e.getClass().toString() + " " + e.getMessage());
							dataParsed.putBoolean("dumpLog", true);
						}

						// parse result
						IntellusDataResponse response = IntellusDataXmlSerializer.decode(new ByteArrayInputStream(reader.getBytes()));
						if (response == null) {
							Log.i(TAG, "processExecuteRequest: Invalid response");
						} else {
							dataParsed = response.getTags();
							setError(response.getErrorCode(), response.getErrorMessage());
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.w(TAG, "processExecuteRequest: Exception="+e.getMessage());
			setError(-7, "Response parsing error");
		}
		return dataParsed;
	}

	@Override
	public void onHandleIntent(Intent intent) {
		boolean killService = false;
		int idDataset = -1;
		int idTag = -1;
		int idReplyTo = -1;
		int idResponse = -1;
		Bundle dataParsed = null;

		Log.i(TAG, "onHandleIntent: Request received.");
		// The error fields belong to the service instance, so they are reset before each Intent.
		clearError();
		// get the receiver for the reply
		ResultReceiver receiver = intent.getParcelableExtra("tagReceiver");
		if (receiver == null) {
			Log.w(TAG, "onHandleIntent: Invalid receiver.");
		}
		else {
			int idMessage = intent.getIntExtra("idMessage", -1);
			// A negative or missing id is logged and answered with all ids at -1 and error 0.
			if (idMessage < 0) {
				Log.w(TAG, "onHandleIntent: Invalid Message value");
			}
			else if (idMessage == 3) {
				Log.i(TAG, "onHandleIntent: CONNECT");
				idReplyTo = intent.getIntExtra("idReplyTo", -1);
				idResponse = idMessage;
				Parcelable temp = intent.getParcelableExtra("tagData");
				// A missing tagData, or one that is not an IntellusUsbConfig, changes nothing and
				// is answered with success.
				if (temp != null && temp instanceof IntellusUsbConfig) {
					dataConfig = (IntellusUsbConfig)temp;
					dataController = new IntellusUsbRunnable(getApplicationContext());
					if ( ! dataController.attachAccessory(dataConfig.getManufacturer(), dataConfig.getModel()) ) {
						Log.i(TAG, "onHandleIntent: Could not attach to the Usb Accessory");
						setError(-8, "Device offline.");
					}
					else {
						dataSource = new IntellusDataSource(this);
						// Opened only on a successful attach; a failed connect leaves dataSource
						// as it was, possibly null, and reports an error code.
						dataSource.open();
						IntellusDataResponse.setDataSource(dataSource);

					}
				}
			}
			else if (idMessage == 4) {
				Log.i(TAG, "onHandleIntent: DISCONNECT");
				idReplyTo = intent.getIntExtra("idReplyTo", -1);
				idResponse = idMessage;
				killService = true;
				// Each resource is released only if present, so a DISCONNECT without a CONNECT
				// still replies and stops the service.
				if (dataController != null) {
					dataController.detachAccessory();
					dataController = null;
				}
				if (dataSource != null) {
					dataSource.close();
					dataSource = null;
				}
				IntellusDataResponse.setDataSource(null);
			}
			else if ( (idMessage==5) ||
					(idMessage==6) ||
					(idMessage==7) ) {
				idDataset = intent.getIntExtra("idDataset", -1);
				// The tag id travels in the "idCommand" extra and is echoed back under the same
				// key.
				idTag = intent.getIntExtra("idCommand", -1);
				idReplyTo = intent.getIntExtra("idReplyTo", -1);
				idResponse = intent.getIntExtra("idResponse", -1);
				Bundle dataIn = intent.getBundleExtra("tagDataBundle");
				if (idMessage==5) {
					// read
					dataParsed = processReadRequest(idDataset, idTag);
				}
				else if (idMessage==6) {
					// write
					dataParsed = processWriteRequest(idDataset, idTag, dataIn);
				}
				else if (idMessage==7) {
					// execute
					dataParsed = processExecuteRequest(idDataset, idTag, dataIn);
				}
			}
			else {
				Log.w(TAG, "onHandleIntent: Unhandled message type.");
				setError(1, "Unhandled message type.");
			}

			if (dataParsed == null) {
				dataParsed = new Bundle();
			}
			// every reply carries all ids and the error state
			dataParsed.putInt("idMessage", idMessage);
			dataParsed.putInt("idDataset", idDataset);
			dataParsed.putInt("idCommand", idTag);
			dataParsed.putInt("idReplyTo", idReplyTo);
			dataParsed.putInt("idResponse", idResponse);
			dataParsed.putBoolean("success", (errorCode == 0));
			dataParsed.putInt("errorCode", errorCode);
			dataParsed.putString("errorMessage", errorMessage);

			// The error code doubles as the ResultReceiver result code, so 0 means success to the
			// caller.
			receiver.send(errorCode, dataParsed);
		}

		// stop service
		if (killService) {
			stopSelf();
		}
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

	@Override
	public IBinder onBind(Intent intent) {
		// Clients reach this service only through started Intents; binding returns null.
		return null;
	}

}
