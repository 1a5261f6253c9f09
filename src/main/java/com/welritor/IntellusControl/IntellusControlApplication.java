/*
 * Keeps the app-wide link to IntellusDataService. It binds to the service, registers a Messenger,
 * connects the service to the chamber over a USB accessory, Ethernet or Bluetooth, and sends read,
 * write, subscribe and configuration requests as numbered Message codes. Replies reach
 * IncomingHandler, which merges split datasets (5–7 into 1, 18–22 into 18, 23/24/75 into 23),
 * caches them, and hands each finished dataset to recieveDataSet and to the single registered
 * DatasetReceiver. recieveDataSet feeds ChamberConfiguration and the e-mail code, counts
 * configuration datasets, and once all eight arrive launches LoginActivity and schedules a re-read
 * at midnight. Read health is tracked by setSuccessfullyReadData and getSuccessfullyReading, which
 * re-request an Ethernet DHCP lease when reads stall.
 */
package com.welritor.IntellusControl;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.welritor.IntellusControl.activities.DatasetReceiver;
import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.graphing.GraphDataSet;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.services.DatasetParameterValue;
import com.welritor.IntellusControl.services.IntellusBluetoothConfig;
import com.welritor.IntellusControl.services.IntellusDataService;
import com.welritor.IntellusControl.services.IntellusDataSource;
import com.welritor.IntellusControl.services.IntellusNetworkConfig;
import com.welritor.IntellusControl.services.IntellusUsbConfig;
import com.welritor.IntellusControl.utilities.email.EmailComposer;
import com.welritor.IntellusControl.utilities.email.MailSender;
import com.welritor.IntellusControl.viewmodels.AlarmStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class IntellusControlApplication extends Application
{

	private static final String	TAG							= "IntellusControlApp";
	/**
	 * True while reads succeed; set by setSuccessfullyReadData and onServiceConnected, cleared by
	 * getSuccessfullyReading after a timeout or too many failures.
	 */
	private boolean				succesfullyReadingData		= false;
	/**
	 * Both timestamps start at construction, so the two-minute read timeout and the 30-second
	 * reset spacing both count from app start.
	 */
	private long				lastSucessfullRead			= System.currentTimeMillis();
	private long				lastEthResetAttempt			= System.currentTimeMillis();
	/**
	 * Reset to zero by any successful read; a value above 10 marks the link as not reading.
	 */
	private int					consecutiveFailedReads		= 0;
	private DatasetReceiver		currentDatasetReceiver		= null;
	/**
	 * Set by sendConfigurationRequests and cleared once numberOfConfigPacketsExpected datasets
	 * have been counted in recieveDataSet.
	 */
	private boolean				readingConfiguration		= false;
	/**
	 * Partial merges of split datasets and how many parts each holds so far; the combine methods
	 * own these and reset them after each complete set.
	 */
	private int					numberOfLogicSourceDatasetsReceived;
	private DatasetViewModel	combinedLogicSourceDataset;
	private DatasetViewModel	combinedLightsDataset;
	private int					numberOfLightsMenusReceived;
	private int					numberOfConfigPacketRecieved;
	/**
	 * Set by queueConfigurationRequests and consumed by the next connect (code 3) reply in
	 * IncomingHandler.
	 */
	private boolean				configurationRequestQueued	= false;
	private DatasetViewModel	combinedAlarmConfigDataset;
	private int					numberOfAlarmConfigMenusReceived;

	/**
	 * Returns the instance stored in onCreate, so it is null before onCreate has run.
	 */
	public static IntellusControlApplication getAppContext()
	{
		return mContext;
	}

	/**
	 * Records one read outcome and returns the resulting reading state. A success clears the
	 * failure count and stamps the time, and only a change from not reading to reading sends a new
	 * round of configuration requests. A failure increments the count and lets
	 * getSuccessfullyReading decide whether the link has dropped; for example the 11th failure in
	 * a row gives 11 > 10 and returns false.
	 */
	public boolean setSuccessfullyReadData(boolean isSuccessfull)
	{
		if (isSuccessfull)
		{
			consecutiveFailedReads = 0;
			if (succesfullyReadingData != isSuccessfull)
			{
				sendConfigurationRequests();
			}
			succesfullyReadingData = isSuccessfull;
			lastSucessfullRead = System.currentTimeMillis();
		} else
		{
			consecutiveFailedReads++;
			getSuccessfullyReading();
		}
		return succesfullyReadingData;
	}

	/**
	 * Not a plain getter: it may clear the reading flag and may start a network reset as a side
	 * effect.
	 */
	public boolean getSuccessfullyReading()
	{
		// Reading stops counting as successful after more than 2 minutes (120000 ms) without a
		// success, or after more than 10 consecutive failures.
		if (System.currentTimeMillis() - lastSucessfullRead > 1000 * 60 * 2 || consecutiveFailedReads > 10)
			succesfullyReadingData = false;

		// While not reading, requests a new DHCP lease on eth0 through su at most once every 30
		// seconds; the timestamp is updated before exec, so a failing command still waits out the
		// interval.
		if (!succesfullyReadingData && (System.currentTimeMillis() - lastEthResetAttempt) > 1000 * 30)
		{
			try
			{
				lastEthResetAttempt = System.currentTimeMillis();
				String[] commands = { "su", "-c", "netcfg eth0 dhcp" };
				// exec starts the process and returns without waiting for it; its exit status is
				// not checked.
				Runtime.getRuntime().exec(commands);
			} catch (Exception e)
			{
				Log.e(TAG, "Runtime eth command failed");
			}
		}

		return succesfullyReadingData;
	}

	private static IntellusControlApplication	mContext;

	/**
	 * Matches the eight read requests in sendConfigurationRequests (11, 16, 17, 18, 26, 41, 23 and
	 * 12), where 18 and 23 each come back as one merged dataset.
	 */
	private static final int					numberOfConfigPacketsExpected	= 8;

	/**
	 * Passes the intent to usbReceiver only while no accessory is attached, so intents that arrive
	 * after attachment are ignored.
	 */
	public void onNewIntent(Intent intent)
	{
		Log.i(TAG, "onNewIntent: recieved");
		if (!isUsbAttached)
			usbReceiver.onReceive(this, intent);
	}

	/**
	 * Action compared in usbReceiver for permission results; the filter registered in onCreate
	 * lists only attach and detach, and onNewIntent is the shown path that can deliver it.
	 */
	private static final String	ACTION_USB_PERMISSION	= "com.example.intellustest.action.USB_PERMISSION";
	private UsbManager			usbManager				= null;
	private UsbAccessory		usbAccessory			= null;

	/**
	 * Uses only the first accessory UsbManager reports. With permission it becomes usbAccessory
	 * and isUsbAttached is set; without permission both fields keep their earlier values; with
	 * none listed both are cleared.
	 */
	private void checkAccessory()
	{
		Log.i(TAG, "checkAccessory:");

		UsbAccessory[] usbAccessories = usbManager.getAccessoryList();
		if (usbAccessories != null && usbAccessories.length > 0)
		{
			for (UsbAccessory access : usbAccessories)
			{
				Log.i(TAG, "checkAccessory: accessory: " + access.getManufacturer() + " " + access.getModel());
			}

			UsbAccessory accessory = usbAccessories[0];
			Log.i(TAG, "checkAccessory: first accessory: " + accessory.getManufacturer() + " " + accessory.getModel());
			if (!usbManager.hasPermission(accessory))
			{
				Log.w(TAG, "checkAccessory: No permissions to access device.");
			} else
			{
				usbAccessory = accessory;
				isUsbAttached = true;
			}

		} else
		{
			Log.w(TAG, "checkAccessory: No accessory found.");
			usbAccessory = null;
			isUsbAttached = false;
		}
	}

	/**
	 * One receiver at a time: setDatasetReceiver replaces the previous one. The current receiver
	 * gets each final dataset plus the connectionReady and configurationUpdated callbacks.
	 */
	public DatasetReceiver getDatasetReceiver()
	{
		return currentDatasetReceiver;
	}

	public void setDatasetReceiver(DatasetReceiver datasetReceiver)
	{
		currentDatasetReceiver = datasetReceiver;
	}

	/**
	 * Completes a Bluetooth connect that waits for pairing. When the device at bondedDeviceAddress
	 * reaches BOND_BONDED and doConnectOnBonding is set, the flag is cleared before connecting, so
	 * a repeated broadcast connects only once.
	 */
	private final BroadcastReceiver	btReceiver			= new BroadcastReceiver()
														{

															@Override
															public void onReceive(Context context, Intent intent)
															{

																final String action = intent.getAction();

																if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
																{
																	final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
																			BluetoothDevice.BOND_NONE);
																	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
																	if (bondedDeviceAddress != null
																			&& (bondedDeviceAddress).equals(device.getAddress())
																			&& state == BluetoothDevice.BOND_BONDED)
																	{
																		if (doConnectOnBonding)
																		{
																			doConnectOnBonding = false;
																			doSendBluetoothConnect(bondedDeviceAddress);
																		}
																	}
																}
															}
														};

	/**
	 * isUsbAttached is set by checkAccessory and usbReceiver, and onServiceConnected reads it to
	 * choose USB over the stored connection type; usbConfigRead is set when the first full
	 * configuration read over USB completes.
	 */
	private boolean					isUsbAttached		= false;
	private boolean					usbConfigRead		= false;

	/**
	 * Handles attach and detach broadcasts and intents passed on by onNewIntent. Any exception is
	 * logged and swallowed, so flags keep whatever values they had when it was thrown.
	 */
	private final BroadcastReceiver	usbReceiver			= new BroadcastReceiver()
														{
															@Override
															public void onReceive(Context context, Intent intent)
															{
																String action = intent.getAction();
																try
																{
																	Log.i(TAG, "usbReceiver: ACTION=" + action);

																	if (ACTION_USB_PERMISSION.equals(action))
																	{
																		synchronized (this)
																		{
																			boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
																			if (permission)
																			{
																				checkAccessory();
																			}

																		}
																	} else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action))
																	{
																		synchronized (this)
																		{
																			Log.i(TAG, "USB Attached");

																			checkAccessory();
																			// sendUsbConnect sets isServiceConnected when its
																			// connect message goes out, so the check below is
																			// true after a connect here or earlier, and
																			// configuration is then requested on that link.
																			sendUsbConnect();
																			if (isServiceConnected)
																			{
																				Log.i(TAG, "usbReceiver: already connected, send configuration requests");
																				sendConfigurationRequests();
																			}
																			isUsbAttached = true;
																		}
																	} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
																	{
																		synchronized (this)
																		{
																			Log.i(TAG, "USB Detached");
																			// With no accessory listed, checkAccessory clears
																			// usbAccessory; the disconnect below is sent either
																			// way.
																			checkAccessory();

																			sendDisconnect();
																			isUsbAttached = false;
																		}
																	}
																} catch (Exception e)
																{
																	Log.w(TAG, "usbReceiver: Exception=" + e.getMessage());
																}
															}
														};

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection		mConnection			= new ServiceConnection()
														{
															// Runs once the bind completes. It wraps the binder,
															// registers mMessenger with message 1 so the service
															// can reply, then connects by USB if attached,
															// otherwise by the type and address stored in
															// ChamberConfiguration; types other than "Ethernet"
															// or "Bluetooth" send no connect.
															@Override
															public void onServiceConnected(ComponentName className, IBinder service)
															{
																Log.i(TAG, "onServiceConnected");

																mService = new Messenger(service);
																try
																{

																	// register client
																	Message msg = Message.obtain(null, 1);

																	Log.i(TAG, "onServiceConnected: mMessenger is null: " + (mMessenger == null));

																	// mMessenger is a final field built at construction,
																	// so it is already set when the service connects.
																	msg.replyTo = mMessenger;
																	mService.send(msg);

																	if (isConnectedViaUSB())
																	{
																		sendUsbConnect();
																	} else
																	{
																		ChamberConfiguration config = new ChamberConfiguration(IntellusControlApplication.this);
																		String type = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.connectionType");

																		if (type.equals("Ethernet"))
																		{
																			String address = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.address");
																			if (address != null)
																			{
																				sendNetworkConnect(address);
																			}
																		} else if (type.equals("Bluetooth"))
																		{
																			String address = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.address");
																			if (address != null)
																			{
																				sendBluetoothConnect(address);
																			}

																		}

																	}
																	// Configuration is requested right after the
																	// connect, whatever the connect outcome. This round
																	// counts as reading data, so its replies send no
																	// second one.
																	sendConfigurationRequests();
																	succesfullyReadingData = true;
																	// A receiver registered before the bind learns here
																	// that requests can now be sent.
																	if (currentDatasetReceiver != null)
																		currentDatasetReceiver.connectionReady();

																} catch (RemoteException e)
																{
																	// In this case the service has crashed before we could do anything with it
																	Log.w(TAG, "onServiceConnected: RemoteException occurred.");
																}

															}

															@Override
															public void onServiceDisconnected(ComponentName className)
															{
																// This is called when the connection with the service has been
																// unexpectedly disconnected -- that is, its process crashed.
																Log.i(TAG, "onServiceDisconnected");

																// The messenger is dropped and the link is marked not
																// connected. isServiceBound keeps its value.
																mService = null;
																isServiceConnected = false;
															}
														};

	/**
	 * Filled by IncomingHandler with each final dataset; recieveDataSet clears it when a
	 * configuration round completes.
	 */
	private DataSetCache			subscriptionCache	= new DataSetCache();

	/**
	 * Split datasets are stored under their merged id, so lights are found under 1, logic sources
	 * under 18 and alarm config under 23.
	 */
	public DatasetViewModel getCachedDataset(int idDataset)
	{
		return subscriptionCache.get(idDataset);
	}

	/*
	 * Handles messages sent back by IntellusDataService.
	 */
	private class IncomingHandler implements Handler.Callback
	{

		/**
		 * Dispatches service replies by msg.what: 3 connect, 11 event, 8 response, 12 status. The
		 * Handler is built without a Looper argument, so it uses the Looper of the thread that
		 * constructs the application. Returning false for other codes lets the Handler fall back
		 * to its own handleMessage.
		 */
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 3: // connect
				{
					Log.i(TAG, "handleMessage: CONNECT");
					// queue configuration requests for datasets that chamber needs to recieve

					if (configurationRequestQueued)
					{
						configurationRequestQueued = false;
						Log.i(TAG, "handleMessage: Sending queued configuration requests");
						sendConfigurationRequests();
					}

					break;
				}

				case 11: // event
				{
					Log.i(TAG, "handleMessage: EVENT");

					if (msg.obj != null && msg.obj instanceof Bundle)
					{
						Bundle datasetBundle = (Bundle) msg.obj;
						for (String key : datasetBundle.keySet())
						{
							Object obj = datasetBundle.get(key);
							if (obj != null && obj instanceof DatasetParameter)
							{
								DatasetParameter basePar = (DatasetParameter) obj;
							}
						}

						// Only events whose idCommand equals the read or menu command id loaded in
						// tryBindService go on. If those ids were never loaded they stay -1, which
						// also matches an event carrying no idCommand.
						int idCommand = datasetBundle.getInt("idCommand", -1);

						boolean success = datasetBundle.getBoolean("success");
						int errorCode = datasetBundle.getInt("errorCode");
						if (idCommand == idReadCommand || idCommand == idMenuCommand)
						{

							// isFinal turns false while a split dataset still lacks parts, so
							// partial pieces are neither delivered nor cached.
							boolean isFinal = true;
							int idDataset = datasetBundle.getInt("idDataset");
							DatasetViewModel vdSet = new DatasetViewModel(idDataset, datasetBundle);
							// The merged set is cached and delivered under the id callers ask for:
							// 1 for lights, 23 for alarm config, 18 for logic sources; other ids
							// pass through unchanged.
							switch (idDataset)
							{

								case 5:
								case 6:
								case 7:
								{
									DatasetViewModel ds = combineLightsDatasets(vdSet);
									if (ds != null)
									{
										vdSet = ds;
										idDataset = 1;
									} else
										isFinal = false;

									break;
								}

								case 23:
								case 24:
								case 75:
								{
									DatasetViewModel ds = combineAlarmConfigDatasets(vdSet);
									if (ds != null)
									{
										vdSet = ds;
										idDataset = 23;
									} else
										isFinal = false;

									break;
								}

								case 18:
								case 19:
								case 20:
								case 21:
								case 22:
								{
									DatasetViewModel ds = combineLogicSourceDatasets(vdSet);
									if (ds != null)
									{
										vdSet = ds;
										idDataset = 18;
									} else
										isFinal = false;

									break;
								}
							}

							if (isFinal)
							{
								// recieveDataSet runs first, so configuration and e-mail see the
								// dataset before the cache and the current receiver do. An
								// exception from the receiver is logged so it cannot abort the
								// handler.
								recieveDataSet(vdSet);
								subscriptionCache.put(idDataset, vdSet);

								if (currentDatasetReceiver != null)
								{
									try
									{
										currentDatasetReceiver.receiveDataSet(vdSet);
									} catch (Exception e)
									{
										Log.e(TAG, "handleMessage: error in activity parsing data set", e);
									}
								}
							}
						}

					}
					break;
				}
				case 8: // response
				{
					Log.i(TAG, "handleMessage: RESPONSE");

					// Unlike events, responses are processed whatever their idCommand, and the
					// same merging applies.
					if (msg.obj != null && msg.obj instanceof Bundle)
					{
						Bundle datasetBundle = (Bundle) msg.obj;

						int idCommand = datasetBundle.getInt("idCommand", -1);
						boolean success = datasetBundle.getBoolean("success");

						Log.i("Application", (success ? "Response successful" : "Response unsuccessful"));

						int errorCode = datasetBundle.getInt("errorCode");
						int idDataset = datasetBundle.getInt("idDataset");
						DatasetViewModel vdSet = new DatasetViewModel(idDataset, datasetBundle);

						boolean isFinal = true;

						switch (idDataset)
						{
							case 5:
							case 6:
							case 7:
							{
								DatasetViewModel ds = combineLightsDatasets(vdSet);
								if (ds != null)
								{
									vdSet = ds;
									idDataset = 1;
								} else
									isFinal = false;

								break;
							}
							case 23:
							case 24:
							case 75:
							{
								DatasetViewModel ds = combineAlarmConfigDatasets(vdSet);
								if (ds != null)
								{
									vdSet = ds;
									idDataset = 23;
								} else
									isFinal = false;

								break;
							}
							case 18:
							case 19:
							case 20:
							case 21:
							case 22:
							{
								DatasetViewModel ds = combineLogicSourceDatasets(vdSet);
								if (ds != null)
								{
									vdSet = ds;
									idDataset = 18;
								} else
									isFinal = false;

								break;
							}

							case 68:
							case 69:
							case 73:
							{
								// Datasets 68, 69 and 73 also carry a plain string under "reply".
								// It is wrapped as a DatasetParameter and added as a nested
								// DatasetViewModel, so receivers read it like any other parameter.
								String strValue = datasetBundle.getString("reply");
								DatasetParameter par = new DatasetParameter("reply", strValue);
								Bundle tmp = new Bundle();
								tmp.putParcelable("reply", par);
								vdSet.add(new DatasetViewModel(idDataset, tmp));
							}
						}

						if (isFinal)
						{
							recieveDataSet(vdSet);
							subscriptionCache.put(idDataset, vdSet);

							if (currentDatasetReceiver != null)
							{
								try
								{
									currentDatasetReceiver.receiveDataSet(vdSet);
								} catch (Exception e)
								{
									Log.e(TAG, "handleMessage: error in activity parsing data set", e);
								}
							}
						}

					}

					break;
				}
				// Status messages are only logged.
				case 12: // status
				{
					Log.i(TAG, "handleMessage: STATUS");
					break;
				}
				default:
				{
					Log.i(TAG, "handleMessage: UNHANDLED");
					return false;
				}
			}
			return true;
		}

	}

	/**
	 * Handler of incoming messages from the service.
	 */
	private final IncomingHandler	mHandler			= new IncomingHandler();

	/**
	 * Target we publish for the service to send messages to IncomingHandler.
	 */
	private final Messenger			mMessenger			= new Messenger(new Handler(mHandler));

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; a send through it then
	 * throws NullPointerException, which most callers catch and turn into false or a log line.
	 */
	private Messenger		mService			= null;

	/**
	 * Loaded in tryBindService from IntellusDataSource; each command id stays -1 when its key is
	 * missing.
	 */
	private Bundle			datasets			= null;
	private Bundle			commands			= null;
	private long			idReadCommand		= -1;
	private long			idMenuCommand		= -1;
	private long			idWriteCommand		= -1;
	private long			idListCommand		= -1;
	private long			idReadProgramCommand	= -1;
	private long			idRunCommand		= -1;
	private long			idExecuteDataset	= -1;

	/**
	 * isServiceInitialized guards the one-time database load in tryBindService; isServiceBound
	 * guards bindService and is cleared only by doUnbindService.
	 */
	private boolean			isServiceInitialized	= false;
	private boolean			isServiceBound		= false;

	/**
	 * Drawable resource id, starting as the check icon.
	 */
	private int				alarmIcon			= R.drawable.check;
	/**
	 * Held only in this field, unlike the preference-backed settings below, so a new process
	 * starts again from the initial value.
	 */
	private String			password			= "1111";

	/**
	 * Bind this application to IntellusDataService.
	 */
	private void doBindService()
	{
		// isServiceBound is set whatever bindService returned, so binding is tried at most once
		// until doUnbindService clears the flag; BIND_AUTO_CREATE starts the service if it is not
		// running.
		Log.i(TAG, "doBindService");
		if (!isServiceBound)
		{
			Log.i(TAG, "doBindService: Binding to service.");
			boolean bindSuccessful = bindService(new Intent(this, IntellusDataService.class), mConnection, Context.BIND_AUTO_CREATE);
			Log.i(TAG, "doBindService: Service bound : " + bindSuccessful);
			isServiceBound = true;
		}
	}

	/**
	 * Un-bind this application from IntellusDataService.
	 */
	private void doUnbindService()
	{
		// Sends unregister (2) while mService can still be used, then unbinds; a service that has
		// already crashed is tolerated.
		Log.i(TAG, "doUnbindService");
		if (isServiceBound)
		{
			Log.i(TAG, "doUnbindService: Unbinding from service.");
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mService != null)
			{
				try
				{
					// unregister client
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e)
				{
					// There is nothing special we need to do if the service has crashed.
					Log.w(TAG, "doUnbindService: RemoteException occurred.");
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			isServiceBound = false;
		}
	}

	/**
	 * True after a connect message is sent, false after a disconnect or a failed send; the connect
	 * methods use it to choose between a plain connect and a disconnect followed by a connect.
	 */
	private boolean	isServiceConnected	= false;

	/**
	 * Connect to the network device at the given address.
	 * 
	 * @param ip
	 * @return success
	 */
	public boolean sendNetworkConnect(String ip)
	{

		// With no link yet, sends connect (3) carrying IntellusNetworkConfig; any exception,
		// including one from a null mService, returns false.
		if (!isServiceConnected)
		{
			try
			{
				IntellusNetworkConfig config = new IntellusNetworkConfig(ip);

				Message msg = Message.obtain(null, 3); // connect
				Log.i(TAG, "Send connect message");
				msg.obj = config;
				msg.replyTo = mMessenger;
				Log.i(TAG, "Message what: " + msg.what);
				mService.send(msg);
			} catch (Exception e)
			{
				Log.w(TAG, "sendConnect: RemoteException occurred.");
				isServiceConnected = false;
				return false;
			}

			isServiceConnected = true;
			return true;
		} else
		{
			try
			{
				ChamberConfiguration config = new ChamberConfiguration(this);
				String address = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.address");
				if (address != null && !(ip).contains(address))
				{
					IntellusNetworkConfig networkConfig = new IntellusNetworkConfig(ip);
					Message msg = Message.obtain(null, 4); // disconnect
					msg.replyTo = mMessenger;
					mService.send(msg);

					msg = Message.obtain(null, 3); // connect
					msg.obj = networkConfig;
					msg.replyTo = mMessenger;
					mService.send(msg);
				} else
					return false;
			} catch (Exception e)
			{
				Log.w(TAG, "sendConnect: RemoteException occurred.");
				isServiceConnected = false;
				return false;
			}

			isServiceConnected = true;
			return true;
		}
	}

	public boolean sendBluetoothConnect(String address)
	{
		// Connects only to an address that is well formed and already bonded; otherwise returns
		// false without sending anything.
		BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (BluetoothAdapter.checkBluetoothAddress(address))
		{
			BluetoothDevice bondedDevice = m_BluetoothAdapter.getRemoteDevice(address);

			if (bondedDevice.getBondState() == BluetoothDevice.BOND_BONDED)
			{
				return doSendBluetoothConnect(address);
			}
		}
		return false;
	}

	/**
	 * Service UUID sent with every Bluetooth connect.
	 */
	private static final String	defaultUuid			= "00001101-0000-1000-8000-00805F9B34FB";

	/**
	 * Read and cleared by btReceiver to connect once bonding completes.
	 */
	private boolean				doConnectOnBonding	= false;
	private String				bondedDeviceAddress	= null;

	protected boolean doSendBluetoothConnect(String bondedDeviceAddress)
	{
		// The parameter shadows the field of the same name, and the connect config uses the
		// parameter.
		if (!isServiceConnected)
		{
			try
			{
				IntellusBluetoothConfig config = new IntellusBluetoothConfig(bondedDeviceAddress, defaultUuid);
				Message msg = Message.obtain(null, 3); // connect
				Log.i(TAG, "Send connect message");
				msg.obj = config;
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (Exception e)
			{
				Log.w(TAG, "sendConnect: RemoteException occurred.");
				isServiceConnected = false;
				return false;
			}

			isServiceConnected = true;
			return true;
		} else
		{
			// While connected, any stored address triggers a disconnect (4) followed by a connect
			// (3) to the given device; both messages are built before either is sent.
			try
			{

				ChamberConfiguration config = new ChamberConfiguration(this);
				String address = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.address");
				if (address != null)
				{
					IntellusBluetoothConfig bConfig = new IntellusBluetoothConfig(bondedDeviceAddress, defaultUuid);
					Message disconnectMessage = Message.obtain(null, 4);
					disconnectMessage.replyTo = mMessenger;

					Message connectMessage = Message.obtain(null, 3);
					connectMessage.obj = bConfig;
					connectMessage.replyTo = mMessenger;

					mService.send(disconnectMessage);
					mService.send(connectMessage);
				} else
					return false;
			} catch (Exception e)
			{
				Log.w(TAG, "sendConnect: RemoteException occurred.");
				isServiceConnected = false;
				return false;
			}

			isServiceConnected = true;
			return true;
		}
	}

	public boolean sendUsbConnect()
	{
		// Makes sure the one-time load and bind have been attempted; later calls only log.
		this.tryBindService();

		// Both branches read usbAccessory, so a null accessory throws; the exception is caught,
		// isServiceConnected is cleared and false is returned.
		if (!isServiceConnected)
		{
			Log.i(TAG, "Service not connected");
			try
			{
				Log.i(TAG, "Accessory Manufacture: " + usbAccessory.getManufacturer() + " Model: " + usbAccessory.getModel() + " Version: "
						+ usbAccessory.getVersion());
				// The helper's boolean result is not used, so success here means no exception
				// escaped it; a null mService throws NullPointerException, which the helper does
				// not catch.
				sendUsbConnect(usbAccessory.getManufacturer(), usbAccessory.getModel(), usbAccessory.getVersion());
				Log.i(TAG, "sendUsbConnect: called subroutine");
			} catch (Exception e)
			{
				Log.w(TAG,
						"sendUsbConnect: RemoteException occurred. " + e.getClass().toString()
								+ " " + e.getMessage());
				for (StackTraceElement ste : e.getStackTrace())
				{
					Log.w(TAG, "sendUsbConnect: " + ste.getMethodName() + " " + ste.getLineNumber());
				}
				isServiceConnected = false;
				return false;
			}

			isServiceConnected = true;
			return true;
		} else
		{
			Log.i(TAG, "Service connected");
			try
			{
				// Disconnects first so the service replaces the current link; sendDisconnect
				// handles its own errors.
				sendDisconnect();
				sendUsbConnect(usbAccessory.getManufacturer(), usbAccessory.getModel(), usbAccessory.getVersion());
			} catch (Exception e)
			{
				Log.w(TAG, "sendUsbConnect: RemoteException occurred. " + e.getMessage());
				isServiceConnected = false;
				return false;
			}
			isServiceConnected = true;
			return true;
		}
	}

	/**
	 * isServiceConnected is cleared only when the send succeeded.
	 */
	private void sendDisconnect()
	{
		try
		{
			Message msg = Message.obtain(null, 4); // disconnect
			msg.replyTo = mMessenger;
			mService.send(msg);
			isServiceConnected = false;
		} catch (Exception e)
		{
			Log.w(TAG, "sendDisconnect: Error occured");
		}

	}

	/**
	 * Sends connect (3) with the accessory's manufacturer, model and version. Only RemoteException
	 * is caught here; other exceptions reach the caller.
	 */
	private boolean sendUsbConnect(String manufactureNumber, String modelNumber, String usbVersion)
	{
		try
		{
			IntellusUsbConfig config = new IntellusUsbConfig(manufactureNumber, modelNumber, usbVersion);
			Log.i(TAG, "sendUsbConnect(sub): config");
			Message msg = Message.obtain(null, 3); // connect
			Log.i(TAG, "sendUsbConnect(sub): message obtained");
			msg.obj = config;
			msg.replyTo = mMessenger;
			Log.i(TAG, "sendUsbConnect: mService is null: " + (mService == null));
			mService.send(msg);
			Log.i(TAG, "sendUsbConnect(sub): message sent");
			isServiceConnected = true;
			Log.i(TAG, "sendUsbConnect: Reached end of function");
			return true;
		} catch (RemoteException e)
		{
			Log.w(TAG, "sendUsbConnect(sub): RemoteException occurred. " + e.getClass().toString() + " " + e.getMessage());
			return false;
		}
	}

	/*
	 * Subscribe to data set ids if applicable
	 */
	public boolean sendSubscribe(int idDataset, int rate)
	{
		// Merged ids are expanded into their parts: 1 becomes 6, 5, 7 with the rate forced to 3,
		// and 23 becomes 23, 24, 75 with rate 1. Any other id, including 18, is sent as given.
		// Returns true once at least one message has gone out.
		try
		{
			ArrayList<Integer> datasetIds = new ArrayList<Integer>();

			if (idDataset == 1)
			{
				datasetIds.add(6);
				datasetIds.add(5);
				datasetIds.add(7);
				rate = 3;
			} else if (idDataset == 23)
			{
				datasetIds.add(23);
				datasetIds.add(24);
				datasetIds.add(75);
				rate = 1;
			} else
			{
				datasetIds.add(idDataset);
			}

			boolean success = false;

			Message msg;
			for (Integer id : datasetIds)
			{
				// The dataset id travels in arg1 and the rate in arg2.
				msg = Message.obtain(null, 9, id, rate); // subscribe
				msg.replyTo = mMessenger;
				mService.send(msg);

				success = true;
			}
			return success;

		} catch (Exception e)
		{
			Log.w(TAG, "sendSubscribe: RemoteException occurred.");
			return false;
		}
	}

	public boolean sendUnsubscribe(int idDataset, int rate)
	{
		try
		{
			// Sends one message for the id as given; merged ids are not expanded here.
			Message msg = Message.obtain(null, 10, idDataset, rate); // unsubscribe
			msg.replyTo = mMessenger;
			mService.send(msg);

			return true;
		} catch (Exception e)
		{
			Log.w(TAG, "sendUnsubscribe: RemoteException occurred.");
			return false;
		}
	}

	/*
	 * send command to get data
	 */
	public boolean sendReadRequest(int idDataset, int rate)
	{
		// Expands merged ids as sendSubscribe does, and also 18 into 18 through 22 with the rate
		// kept, so IncomingHandler can merge the replies back. An exception partway returns false
		// even though earlier messages were already sent.
		try
		{
			ArrayList<Integer> datasetIds = new ArrayList<Integer>();

			if (idDataset == 1)
			{
				datasetIds.add(6);
				datasetIds.add(5);
				datasetIds.add(7);
				rate = 3;
			} else if (idDataset == 23)
			{
				datasetIds.add(23);
				datasetIds.add(24);
				datasetIds.add(75);
				rate = 1;
			} else if (idDataset == 18)
			{
				datasetIds.add(18);
				datasetIds.add(19);
				datasetIds.add(20);
				datasetIds.add(21);
				datasetIds.add(22);
			} else
			{
				datasetIds.add(idDataset);
			}

			boolean success = false;
			Message msg;
			for (Integer id : datasetIds)
			{
				msg = Message.obtain(null, 5, id, rate); // read
				msg.replyTo = mMessenger;
				mService.send(msg);

				success = true;
			}

			return success;
		} catch (Exception e)
		{
			Log.w(TAG, "sendReadRequest: RemoteException occurred.");
			return false;
		}
	}

	/*
	 * send command to write data
	 */
	public void sendWriteMessage(Bundle datasetBundle)
	{
		// Uses dataset 30 and arg2 2.
		sendWriteMessage(datasetBundle, 30, 2);
	}

	/**
	 * Gathers lights parts 5, 6 and 7 into the first one received, renamed to id 1, and returns
	 * the merged set on the third arrival while resetting for the next round. It counts arrivals,
	 * not distinct ids, so any three parts complete a set, for example 5, 5, 6.
	 */
	private DatasetViewModel combineLightsDatasets(DatasetViewModel ds)
	{
		if (combinedLightsDataset == null)
		{
			combinedLightsDataset = ds;
			combinedLightsDataset.setDatasetId(1);
			numberOfLightsMenusReceived = 1;
		} else
		{
			combinedLightsDataset.add(ds);
			numberOfLightsMenusReceived++;
		}

		if (numberOfLightsMenusReceived == 3)
		{

			DatasetViewModel tmp = combinedLightsDataset;
			combinedLightsDataset = null;

			return tmp;
		}
		return null;
	}

	/**
	 * Same scheme for alarm config parts 23, 24 and 75, merged under id 23 after three arrivals.
	 */
	private DatasetViewModel combineAlarmConfigDatasets(DatasetViewModel ds)
	{
		if (combinedAlarmConfigDataset == null)
		{
			combinedAlarmConfigDataset = ds;
			combinedAlarmConfigDataset.setDatasetId(23);
			numberOfAlarmConfigMenusReceived = 1;
		} else
		{
			combinedAlarmConfigDataset.add(ds);
			numberOfAlarmConfigMenusReceived++;
		}

		if (numberOfAlarmConfigMenusReceived == 3)
		{

			DatasetViewModel tmp = combinedAlarmConfigDataset;
			combinedAlarmConfigDataset = null;

			return tmp;
		}
		return null;
	}

	/**
	 * Same scheme for logic source parts 18 to 22, merged under id 18 after five arrivals.
	 */
	private DatasetViewModel combineLogicSourceDatasets(DatasetViewModel ds)
	{
		if (combinedLogicSourceDataset == null)
		{
			combinedLogicSourceDataset = ds;
			combinedLogicSourceDataset.setDatasetId(18);
			numberOfLogicSourceDatasetsReceived = 1;
		} else
		{
			combinedLogicSourceDataset.add(ds);
			numberOfLogicSourceDatasetsReceived++;
		}

		if (numberOfLogicSourceDatasetsReceived == 5)
		{

			DatasetViewModel tmp = combinedLogicSourceDataset;
			combinedLogicSourceDataset = null;

			return tmp;
		}
		return null;
	}

	/**
	 * Receivers are registered before the first accessory check, usbManager is fetched before
	 * checkAccessory needs it, and mailSender is set before tryBindService starts the service
	 * link, because composeEmail reads mailSender for every delivered dataset.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		//ENSURE no cached values exist 
		ChamberConfiguration.clearConfiguration(this);

		IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		registerReceiver(usbReceiver, usbFilter);

		IntentFilter bondFilter = new IntentFilter();
		bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(btReceiver, bondFilter);

		mContext = this;
		mailSender = MailSender.getMailSender(this, null);

		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		checkAccessory();

		tryBindService();
	}

	/**
	 * Loads command ids and binds once per process. isServiceInitialized is set before the work,
	 * so a failure inside still blocks later attempts; the data source is closed in finally, and
	 * doBindService runs even if loading threw.
	 */
	public void tryBindService()
	{
		Log.i(TAG, "Trying to bind service.");
		if (!isServiceInitialized)
		{
			isServiceInitialized = true;
			IntellusDataSource data = new IntellusDataSource(this);
			data.init();
			data.open();

			Log.i(TAG, "tryBindService: database initialized");
			try
			{
				commands = data.getCommands();

				if (commands != null)
				{
					if (!commands.isEmpty())
					{
						idReadCommand = commands.getLong("read", -1); // Default value of -1 is used if the key cannot be found in the bundle
						idMenuCommand = commands.getLong("menu", -1);
						idWriteCommand = commands.getLong("write", -1);
						idRunCommand = commands.getLong("run", -1);
						idListCommand = commands.getLong("list", -1);
						idReadProgramCommand = commands.getLong("readprogram", -1);
					}
				}

				datasets = data.getDatasets();

				if (datasets != null)
				{
					if (!datasets.isEmpty())
					{
						ArrayList<String> readables, menuables, runnables;

						readables = new ArrayList<String>();
						menuables = new ArrayList<String>();
						runnables = new ArrayList<String>();

						String dsKey;
						long idDataset;
						Set<String> keys = datasets.keySet();

						// Stays -1 when there is no "execute" entry.
						idExecuteDataset = datasets.getLong("execute", -1);

						// Each dataset key goes to readables if it has a read command, otherwise
						// to menuables if it has a menu command; continue keeps it out of the
						// second list.
						for (Iterator<String> i = keys.iterator(); i.hasNext();)
						{
							dsKey = i.next();
							idDataset = datasets.getLong(dsKey);

							if (data.getDatasetCommand(idDataset, idReadCommand) != null)
							{
								readables.add(dsKey);
								continue;
							}

							if (data.getDatasetCommand(idDataset, idMenuCommand) != null)
							{
								menuables.add(dsKey);
								continue;
							}
						}
						runnables.add("Manual");
						runnables.add("Diurnal");
						runnables.add("DLI");

					}
				}

				Log.i(TAG, "tryBindService: reached end of function");
			} catch (Exception e)
			{
				Log.i(TAG, "tryBindService error: " + e.toString() + " " + e.getMessage());
			} finally
			{
				data.close();
			}

			Log.i(TAG, "tryBindService: binding to service");
			doBindService();
		} else
		{
			Log.i(TAG, "isServiceInitialized was true.");
		}

	}

	/**
	 * Null datasets are ignored. E-mail handling runs first; then configuration datasets update
	 * ChamberConfiguration, and each one counts toward numberOfConfigPacketsExpected.
	 */
	public void recieveDataSet(DatasetViewModel ds)
	{
		if (ds == null)
			return;

		composeEmail(ds);

		ChamberConfiguration configuration = new ChamberConfiguration(this);

		// Ids not listed, such as merged lights (1), fall to default and count nothing.
		switch (ds.getDatasetId())
		{
			case 11:
				configuration.processConfigDataset(ds);
				Log.i(TAG, "Recieved config dataset");
				numberOfConfigPacketRecieved++;

				break;
			case 12:
				configuration.processNamesDataset(ds);
				Log.i(TAG, "Recieved inputnames dataset");
				numberOfConfigPacketRecieved++;

				break;
			case 16:
			case 17:
				configuration.processOutputsDataset(ds);
				Log.i(TAG, "Recieved outputs" + ((ds.getDatasetId() == 17) ? "rm" : "") + " dataset");
				numberOfConfigPacketRecieved++;

				break;
			case 18:
				configuration.processLogicSourceDataset(ds);
				Log.i(TAG, "Recieved logic source dataset");
				numberOfConfigPacketRecieved++;

				break;
			case 23:
				configuration.processAlarmDataset(ds);
				Log.i(TAG, "Recieved alarmconfig dataset");
				numberOfConfigPacketRecieved++;

				break;
			case 26:
				configuration.processManualDataset(ds);
				Log.i(TAG, "Recieved manual dataset");
				numberOfConfigPacketRecieved++;

				break;
			case 41:
				configuration.processSecurityDataset(ds);
				Log.i(TAG, "Recieved security dataset");
				numberOfConfigPacketRecieved++;

				break;
			case 75:
				numberOfConfigPacketRecieved++;
				break;
			default:
				break;
		}

		if (readingConfiguration)
		{
			// Equality test: the launch happens when the counted total reaches exactly eight. The
			// counter is reset only by sendConfigurationRequests, and datasets counted while no
			// round is active still add to it.
			if (numberOfConfigPacketRecieved == numberOfConfigPacketsExpected)
			{
				Log.i(TAG, "Recieved all configuration datasets, running login activity");

				if (isConnectedViaUSB() && !usbConfigRead)
				{

					usbConfigRead = true;

				}
				// Cached datasets are dropped and GraphDataSet is rebuilt from a fresh
				// ChamberConfiguration before the login screen starts.
				subscriptionCache.clear();
				GraphDataSet.Initialize(new ChamberConfiguration(this));
				Log.i(TAG, "Launching initial activity");
				Intent dashboard = new Intent(getApplicationContext(), LoginActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application
				// context.
				dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				startActivity(dashboard);
				if (currentDatasetReceiver != null)
					currentDatasetReceiver.configurationUpdated();
				// readingConfiguration is cleared last, after the refresh timer has been set.
				setupConfigRefreshTimer();
				readingConfiguration = false;
			}
		}

	}

	// E-mail: the composer keeps the datasets it asked for; the alarm status starts the alarm mails
	// and any other dataset the scheduled mail once it is due.
	private final EmailComposer	emailComposer	= new EmailComposer();
	private MailSender			mailSender;
	private AlarmStatus			mailedAlarms;

	/**
	 * Requires mailSender from onCreate. Dataset 14 sets the controller mode, and every other
	 * dataset goes to the composer; only a successful alarm dataset (10) or a due scheduled mail
	 * goes further.
	 */
	private void composeEmail(DatasetViewModel ds)
	{
		if (!mailSender.getEmailEnabled())
			return;
		if (ds.getDatasetId() == 14)
			emailComposer.setControllerMode(ds, this);
		else
			emailComposer.dataRecived(ds, this);

		boolean alarms = ds.getDatasetId() == 10 && ds.success();
		if (!alarms && !mailSender.isScheduledMailDue())
			return;
		// The default account's mail service knows the chamber by its controller's MAC address.
		if (!mailSender.getUseCustomConfig() && getCachedDataset(71) == null)
			sendReadRequest(71, 1);
		// A scheduled mail only moves the next send time and asks the composer to request its
		// data.
		if (!alarms)
		{
			mailSender.setNextSendTime(this);
			emailComposer.setRequestingData(this);
			return;
		}
		AlarmStatus status = new AlarmStatus(ds);
		// With no earlier alarm status, mails only if an alarm is set; after that it mails an
		// alert whenever the status differs by equals, and otherwise repeats the notice while an
		// alarm stays set. For example, a first dataset with no alarm is stored silently, and a
		// following one with an alarm set sends an alert.
		if (mailedAlarms == null ? status.isAlarmSet() : !status.equals(mailedAlarms))
			emailComposer.alarmAlert(status, this, ds);
		else if (status.isAlarmSet())
			emailComposer.repeatAlarmNotification(status, this, ds);
		// Stored after every successful alarm dataset, so the next comparison is against the last
		// one seen.
		mailedAlarms = status;
	}

	/**
	 * java.util.Timer runs its tasks on its own background thread, so the refresh calls
	 * sendConfigurationRequests off the main thread.
	 */
	private Timer	configRefreshTimer	= new Timer();
	private TimerTask	configRefreshTask	= null;

	private void setupConfigRefreshTimer()
	{
		// request the configuration again at the next midnight
		Calendar cal = Calendar.getInstance();
		java.util.Date configResetTime;

		// Adding 24 hours and then zeroing hour, minute and second gives the next midnight; for
		// example 14:30:10 today becomes 00:00:00 tomorrow. Milliseconds keep their current value.
		cal.add(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		configResetTime = cal.getTime();

		TimerTask tt = new TimerTask()
		{
			@Override
			public void run()
			{
				// Each run schedules the following midnight, which makes the refresh daily.
				sendConfigurationRequests();
				setupConfigRefreshTimer();
			}
		};

		// Only one refresh is kept pending; an earlier one is replaced.
		if (configRefreshTask != null)
			configRefreshTask.cancel();
		configRefreshTask = tt;
		configRefreshTimer.schedule(tt, configResetTime);
	}

	/**
	 * Marks a configuration round and zeroes the counter before sending, so replies count toward
	 * this round. The eight ids expand to 14 read messages, because 18 becomes five requests and
	 * 23 becomes three.
	 */
	public void sendConfigurationRequests()
	{
		Log.i(TAG, "Sending requests for configuration");
		readingConfiguration = true;
		numberOfConfigPacketRecieved = 0;
		sendReadRequest(11, 1);
		sendReadRequest(16, 1);
		sendReadRequest(17, 1);
		sendReadRequest(18, 1);
		sendReadRequest(26, 1);
		sendReadRequest(41, 1);
		sendReadRequest(23, 1);
		sendReadRequest(12, 1);
	}

	/**
	 * Defers the round until the next connect reply in IncomingHandler.
	 */
	public void queueConfigurationRequests()
	{
		configurationRequestQueued = true;
	}

	/**
	 * Re-reads only outputs 16 and 17; readingConfiguration is not set, but the replies still
	 * increment numberOfConfigPacketRecieved.
	 */
	public void sendOutputRequests()
	{
		Log.i(TAG, "Sending requests for output configuration");
		sendReadRequest(16, 1);
		sendReadRequest(17, 1);
	}

	/**
	 * Puts idDataset into the caller's bundle (a new bundle when null), then copies only
	 * DatasetParameter entries into a fresh bundle as DatasetParameterValue keyed by tag. Other
	 * entries, that idDataset among them, are not copied, so the dataset travels as arg1 and j as
	 * arg2 of write message 6.
	 */
	public void sendWriteMessage(Bundle d, int i, int j) {
		Bundle datasetBundle = new Bundle();
		try
		{
			if (d == null)
				d = new Bundle();
			d.putInt("idDataset", i);

			if (d != null)
			{
				Object obj;
				DatasetParameter basePar;
				DatasetParameterValue mPar;
				for (String key : d.keySet())
				{
					obj = d.get(key);
					if (obj != null && obj instanceof DatasetParameter)
					{
						basePar = (DatasetParameter) obj;
						mPar = new DatasetParameterValue(basePar.getTag(), basePar.getValue());
						datasetBundle.putParcelable(basePar.getTag(), mPar);
					}
				}
			}

			Message msg = Message.obtain(null, 6, i, j); // write
			msg.obj = datasetBundle;
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (Exception e)
		{
			Log.w(TAG, "getWriteMessage: RemoteException occurred.");
		}

	}

	public int getAlarmIcon()
	{
		return alarmIcon;
	}

	public void setAlarmIcon(int alarmIcon)
	{
		this.alarmIcon = alarmIcon;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * The stored time defaults to 0, so a command that was never recorded gives the epoch; the
	 * caller receives a clone.
	 */
	public Calendar getLastSuccessfulCommandDateTime()
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getLastSuccessfulCmdMillis());
		return (Calendar) c.clone();
	}

	/**
	 * Sends the program name and step as string parameters through the write path, with dataset 32
	 * and arg2 7.
	 */
	public void sendReadProgramMessage(String name, int step)
	{
		Bundle d = new Bundle();
		d.putParcelable("Name", new DatasetParameter("Name", name));
		d.putParcelable("Step", new DatasetParameter("Step", String.valueOf(step)));

		sendWriteMessage(d, 32, 7);
	}

	private static final String PACKAGE_PREFIX = "com.welritor.IntellusControl.";

	/**
	 * Keys take the form "com.welritor.IntellusControl.IntellusControlApplication.use24HrTime".
	 */
	private static final String KEY_PREFIX = PACKAGE_PREFIX + "IntellusControlApplication.";
	public static final String KEY_USE_24HR_TIME = KEY_PREFIX + "use24HrTime";
	public static final String KEY_MAINTENANCE_REMINDERS_FLAG = KEY_PREFIX + "maintenanceRemindersFlag";
	public static final String KEY_ALARM_SOUNDS_ENABLED = KEY_PREFIX + "alarmSoundsEnabled";
	public static final String KEY_LAST_SUCCESSFUL_COMMAND_MILLIS = KEY_PREFIX + "lastSuccessfulCommandMillis";
	public static final String KEY_ALARM_TONE_PATH = KEY_PREFIX + "alarmTonePath";
	
	public boolean getUse24HourTime() {
		return getBooleanPreference(KEY_USE_24HR_TIME);
	}
	public void setUse24HourTime(boolean b) {
		setBooleanPreference(KEY_USE_24HR_TIME, b);
	}
	
	public boolean getMaintenanceRemindersFlag() {
		return getBooleanPreference(KEY_MAINTENANCE_REMINDERS_FLAG);
	}
	public void setMaintenanceRemindersFlag(boolean b) {
		setBooleanPreference(KEY_MAINTENANCE_REMINDERS_FLAG, b);
	}
	
	public boolean getAlarmSoundsEnabled() {
		return getBooleanPreference(KEY_ALARM_SOUNDS_ENABLED);
	}
	public void setAlarmSoundsEnabled(boolean b) {
		setBooleanPreference(KEY_ALARM_SOUNDS_ENABLED, b);
	}
	
	public long getLastSuccessfulCmdMillis() {
		return getLongPreference(KEY_LAST_SUCCESSFUL_COMMAND_MILLIS);
	}
	public void setLastSuccessfulCmdMillis(long l) {
		setLongPreference(KEY_LAST_SUCCESSFUL_COMMAND_MILLIS, l);
	}
	
	public String getAlarmTonePath() {
		return getStringPreference(KEY_ALARM_TONE_PATH);
	}
	public void setAlarmTonePath(String alarmTonePath) {
		setStringPreference(KEY_ALARM_TONE_PATH, alarmTonePath);
	}
	
	/**
	 * Unset keys read as false, 0 and null. apply updates the in-memory preferences at once and
	 * writes to disk in the background.
	 */
	private boolean getBooleanPreference(String key)  {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(key, false);
	}
	
	private void setBooleanPreference(String key, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	
	private long getLongPreference(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getLong(key, 0L);
	}
	
	private void setLongPreference(String key, long value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putLong(key, value);
		editor.apply();
	}
	
	private String getStringPreference(String key) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
	}
	
	private void setStringPreference(String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	/**
	 * Returns the flag kept by checkAccessory and usbReceiver; UsbManager is not queried again.
	 */
	public boolean isConnectedViaUSB()
	{
		return isUsbAttached;
	}

	/**
	 * Toast needs a Looper, so call this from the main thread.
	 */
	public void toastDebug(String message)
	{
		Toast.makeText(this, "DEBUG " + message, Toast.LENGTH_LONG).show();
	}
}
