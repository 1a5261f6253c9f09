package com.welritor.IntellusControl.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 IntellusDataService Class
 */
public class IntellusDataService extends Service implements IntellusResultReceiver.Receiver {
    private static final String TAG = "IntellusDataService";

    // Intellus data interface request identifiers
    public static final int INTELLUS_REGISTER = 1;
    public static final int INTELLUS_UNREGISTER = 2;
    public static final int INTELLUS_CONNECT = 3;
    public static final int INTELLUS_DISCONNECT = 4;
    public static final int INTELLUS_READREQUEST = 5;
    public static final int INTELLUS_WRITEREQUEST = 6;
    public static final int INTELLUS_EXECUTEREQUEST = 7;
    public static final int INTELLUS_RESPONSE = 8;
    public static final int INTELLUS_SUBSCRIBE = 9;
    public static final int INTELLUS_UNSUBSCRIBE = 10;
    public static final int INTELLUS_EVENT = 11;
    public static final int INTELLUS_STATUS = 12;
    public static final int INTELLUS_USB_ATTACHED = 13;
    public static final int INTELLUS_USB_DETACHED = 14;

	// Service intent and result data keys
	public static final String ID_MESSAGE = "idMessage";
	public static final String ID_DATASET = "idDataset";
	public static final String ID_COMMAND = "idCommand";
	public static final String ID_RESPONSE = "idResponse";
	public static final String ID_REPLYTO = "idReplyTo";
	public static final String TAG_RECEIVER = "tagReceiver";
	public static final String TAG_MODE = "tagMode";
    public static final String TAG_DATABUNDLE = "tagDataBundle";
    public static final String TAG_DATA = "tagData";
	
	public static final String TAG_DUMP_LOG = "dumpLog"; 
	
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_ERRORMESSAGE = "errorMessage";
	public static final String TAG_ERRORCODE = "errorCode";
	
	// Subscription timer request identifiers
	private static final int SUBSCRIPTION_START = 0;
	private static final int SUBSCRIPTION_STOP = 1;
	private static final int SUBSCRIPTION_PROCESS = 2;
	
	
    private static final int timerSeconds = 60;

    // Collection of IntellusDataService clients
	private final ArrayList<Messenger> clients = new ArrayList<>();
 	// Collection of data subscriptions
	private final CopyOnWriteArrayList<IntellusDataSubscription> subscriptions = new CopyOnWriteArrayList<>();
    // Intellus result receiver
	private final IntellusResultReceiver receiver = new IntellusResultReceiver(new Handler());
    // IntellusDataService client messenger
	private final Messenger mMessenger = new Messenger(new Handler(new IncomingHandler()));
    // IntellusDataService service class
    private Class<?> serviceClass = null;
    // IntellusDataService message queue
    private final IntellusDataPriorityQueue messageQueue = new IntellusDataPriorityQueue();

    /*
        IncomingHandler Class
    */
    class IncomingHandler implements Handler.Callback {
		public boolean handleMessage(Message msg) {
			Log.i(TAG, "handleMessage: what=" + msg.what);
			Log.i(TAG, "handleMessage: hash=" + msg.hashCode());
			msg = Message.obtain(msg);
		    boolean ret = true;
            boolean isQueued = false;
			switch(msg.what) {
				case INTELLUS_REGISTER:
				case INTELLUS_UNREGISTER:
                    // Register, unregister, USB events and unknown codes take the high-priority
                    // path at the end; only request and subscription messages wait in normal
                    // priority.
                    isQueued = false;
                    break;
                case INTELLUS_READREQUEST:
                case INTELLUS_WRITEREQUEST:
                case INTELLUS_EXECUTEREQUEST:
                    messageQueue.enqueue(msg);
                    isQueued = true;
					break;
				case INTELLUS_SUBSCRIBE:
                    messageQueue.enqueue(msg);
                    isQueued = true;
                    break;
                case INTELLUS_UNSUBSCRIBE:
                    messageQueue.enqueue(msg);
                    isQueued = true;
					break;
                case INTELLUS_USB_ATTACHED:
                    isQueued = false;
                    break;
                case INTELLUS_USB_DETACHED:
                    isQueued = false;
                    break;
				default:
					// Unknown codes are still queued, then logged and dropped when dequeued, but
					// the Message is reported as not handled.
					ret = false;
			}
			// Connect and disconnect also go high priority, so they run before any waiting
			// request.
			if (!isQueued) {
                messageQueue.enqueueHighPriority(msg);
            }
            // Only the head of the queue is processed here; the rest drains through chained calls
            // or the next result callback.
            processNextMessageFromQueue();
			return ret;
		}
	}
    /*
       Method:	processNextMessageFromQueue
       Description: Processes the next message received by the service
     */
    private void processNextMessageFromQueue() {
        Log.i(TAG, "processNextMessageFromQueue: queue size: " + messageQueue.size());
        Object queuedObject = null;
        // Dequeue the next high priority object
        if (messageQueue.hasHighPriorityMessages()) {
            queuedObject = messageQueue.dequeue();
        }
        else {
            // Process normal priority objects if service class available
            if (serviceClass != null && messageQueue.hasMessages()) {
                queuedObject = messageQueue.dequeue();
            }
        }
        if (queuedObject != null) {
            if (queuedObject instanceof Message) {
                Message queuedMessage = (Message)queuedObject;
                switch(queuedMessage.what) {
                    case INTELLUS_SUBSCRIBE:
                        handleSubscribe(queuedMessage);
                        // Local operations continue straight to the next message. Connect,
                        // disconnect and requests stop the chain, and the queue resumes in
                        // onReceivedResult when the processing service reports back.
                        processNextMessageFromQueue();
                        break;
                    case INTELLUS_UNSUBSCRIBE:
                        handleUnsubscribe(queuedMessage);
                        processNextMessageFromQueue();
                        break;
                    case INTELLUS_REGISTER:
                        handleRegister(queuedMessage);
                        processNextMessageFromQueue();
                        break;
                    case INTELLUS_UNREGISTER:
                        handleUnregister(queuedMessage);
                        processNextMessageFromQueue();
                        break;
                    case INTELLUS_CONNECT:
                        handleConnect(queuedMessage);
                        break;
                    case INTELLUS_DISCONNECT:
                        handleDisconnect(queuedMessage);
                        break;
                    case INTELLUS_USB_ATTACHED:
                        Log.w(TAG, "handleMessage: USB attached.");
                        processNextMessageFromQueue();
                        break;
                    case INTELLUS_USB_DETACHED:
                        Log.w(TAG, "handleMessage: USB detached.");
                        processNextMessageFromQueue();
                        break;
                    case INTELLUS_READREQUEST:
                    case INTELLUS_WRITEREQUEST:
                    case INTELLUS_EXECUTEREQUEST:
                        handleRequest(queuedMessage);
                        break;
                    default:
                        Log.w(TAG, "handleMessage: Unknown message identifier " + queuedMessage.what);
                        Log.w(TAG, "handleMessage: Unknown message object: " + queuedMessage.obj);
                        Log.w(TAG, "handleMessage: Unknown message hash: " + queuedMessage.hashCode());
                        processNextMessageFromQueue();
                        break;
                }
            }
            else if (queuedObject instanceof Intent) {
                // Subscription intents queued by processSubscriptions are already complete and are
                // started as they are.
                startService((Intent)queuedObject);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        this.receiver.setReceiver(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // Only stops repeat processing; a timer message already posted is ignored once it arrives
        // inactive.
        stopSubscriptionTimer();
    }
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        IBinder binder = mMessenger.getBinder();
        Log.i(TAG, "onBind: binder " + binder.toString());
        return binder;
    }
    /*
		Method:		handleRegister
		Description: Adds the IntellusDataService client Messenger object to the collection
						of active clients.
    */
	private void handleRegister(Message message) {
		Log.i(TAG, "handleRegister");
		Log.i(TAG, "handleRegister " + message.replyTo.toString());
		// The same Messenger can be added more than once; unregister removes one entry per call.
		clients.add(message.replyTo);
	}
    /*
		Method:		handleUnregister
		Description: Removes the IntellusDataService client Messenger object from the collection
						of active clients.
    */
	private void handleUnregister(Message message) {
		Log.i(TAG, "handleUnregister");
		clients.remove(message.replyTo);
	}
    /*
		Method:		getServiceIntent
		Description: Returns an intent associated with the specified message object.
		Arguments:	message - IntellusDataService message
    */
	private Intent getServiceIntent(Message message) {
		Log.i(TAG, "getMessageIntent:");
        try {
            if (serviceClass == null) {
                Log.w(TAG, "getMessageIntent: Service class not configured.");
                return  null;
            }
            // Create the intent that will be sent to the configured data service
            Intent intent = new Intent(this, serviceClass);
            intent.putExtra(ID_MESSAGE, message.what);
            intent.putExtra(ID_DATASET, message.arg1);
            intent.putExtra(ID_COMMAND, message.arg2);
            intent.putExtra(ID_RESPONSE, INTELLUS_RESPONSE);
            // Only the reply Messenger's hash crosses to the processing service; getMessenger
            // later maps it back to a registered client. A message without replyTo throws here and
            // yields null.
            intent.putExtra(ID_REPLYTO, message.replyTo.hashCode());
            intent.putExtra(TAG_RECEIVER, this.receiver);
            if (message.obj != null) {
                if (message.obj instanceof Bundle) {
                    intent.putExtra(TAG_DATABUNDLE, (Bundle)message.obj);
                }
                else {
                    // Any obj that is not a Bundle must be Parcelable; otherwise the cast throws
                    // and no intent is produced.
                    intent.putExtra(TAG_DATA, (Parcelable)message.obj);
                }
            }
            return intent;
        }
        catch (Exception ex) {
            Log.w(TAG, "getMessageIntent: Exception=" + ex.getMessage());
            return null;
        }
    }
    /*
		Method:		handleConnect
		Description: Starts the IntellusDataService queue processor service
    */
	private void handleConnect(Message message) {
		Log.i(TAG, "handleConnect:");
        try {
            // Determine service type based on configuration data
            if (message.obj == null) {
                Log.w(TAG, "handleConnect: Missing configuration data.");
            }
            else if (message.obj instanceof IntellusNetworkConfig) {
                serviceClass = IntellusNetworkService.class;
            }
            else if (message.obj instanceof IntellusUsbConfig) {
                serviceClass = IntellusUsbService.class;
            }
            else if (message.obj instanceof IntellusBluetoothConfig) {
                serviceClass = IntellusBluetoothService.class;
            }
            Intent intent = getServiceIntent(message);
            if (intent != null) {
                startService(intent);
            }
        }
        catch (Exception ex) {
            Log.w(TAG, "handleConnect: Exception=" + ex.getMessage());
        }

	}
    /*
		Method:		handleDisconnect
		Description: Stops the IntellusDataService queue processor service
    */
	private void handleDisconnect(Message message) {
		Log.i(TAG, "handleDisconnect:");
        try {
            // The disconnect intent is built before serviceClass is cleared so it still reaches
            // the current service. After that, normal-priority messages wait for the next connect.
            Intent intent = getServiceIntent(message);
            if (intent != null) {
                startService(intent);
            }
            serviceClass = null;
        }
        catch (Exception ex) {
            Log.w(TAG, "handleDisconnect: Exception=" + ex.getMessage());
        }
	}
    /*
		Method:		handleRequest
		Description: Forwards a data request to the IntellusDataService queue processor service
    */
	private void handleRequest(Message message) {
		Log.i(TAG, "handleRequest:");
        try {
            // Before connecting, getServiceIntent returns null and the next line throws; the
            // exception is logged and the request is lost.
            Intent intent = getServiceIntent(message);
            intent.putExtra(ID_MESSAGE, message.what);
            intent.putExtra(ID_DATASET, message.arg1);
            intent.putExtra(ID_COMMAND, message.arg2);
            intent.putExtra(ID_RESPONSE, INTELLUS_RESPONSE);
            intent.putExtra(ID_REPLYTO, message.replyTo.hashCode());
            intent.putExtra(IntellusDataService.TAG_RECEIVER, this.receiver);
            if (message.obj != null) {
                if (message.obj instanceof Bundle) {
                    intent.putExtra(TAG_DATABUNDLE, (Bundle)message.obj);
                }
                else {
                    intent.putExtra(TAG_DATA, (Parcelable)message.obj);
                }
            }
            startService(intent);
        }
        catch (Exception ex) {
            Log.w(TAG, "handleRequest: Exception=" + ex.getMessage());
        }
	}
    /*
		Method:		handleSubscribe
		Description: Starts a new IntellusDataSubscription.
						A IntellusDataSubscription object is created based upon the message attributes
						and added, if not already present, to the collection that is processed during
						the data subscription timer event handler.
    */
	private void handleSubscribe(Message message) {
		Log.i(TAG, "handleSubscribe:");
        // Duplicates are detected through the subscription's equals, so an identical subscription
        // is added only once.
        IntellusDataSubscription subscription = new IntellusDataSubscription(message, 10);
		boolean isAdded = subscriptions.addIfAbsent(subscription);
		// The timer starts only when the first subscription arrives; later subscriptions share it.
		if (isAdded && subscriptions.size() == 1) {
			startSubscriptionTimer();
		}
	}
    /*
		Method:		handleUnsubscribe
		Description: Stops a IntellusDataSubscription. The first IntellusDataSubscription
						in the collection that matches the message is removed. The timer
						is stopped once the collection is empty.
    */
	private void handleUnsubscribe(Message message) {
	    if (subscriptions == null || subscriptions.isEmpty()) {
	        return;
        }
		Log.i(TAG, "handleUnsubscribe:");
		boolean isRemoved = false;
 		Iterator<IntellusDataSubscription> iterator = subscriptions.iterator();
		// Only the first matching subscription is removed per unsubscribe message.
		while(!isRemoved && iterator.hasNext()) {
			IntellusDataSubscription subscription = iterator.next();
			if (subscription == null) {
				continue;
			}
			isRemoved = subscription.isMatch(message);
			if (isRemoved) {
                subscriptions.remove(subscription);
            }
		}
		// The timer stops only when this call emptied the list.
		if (isRemoved && subscriptions.isEmpty()) {
            stopSubscriptionTimer();
		}
	}
    /*
		Method:		startSubscriptionTimer
		Description: Starts the data subscription timer.
    */
	private void startSubscriptionTimer() {
		subscriptionHandler.sendEmptyMessage(SUBSCRIPTION_START);
		Log.i(TAG, "startSubscriptionTimer");
	}
    /*
		Method:		stopSubscriptionTimer
		Description: Stops the data subscription timer.
    */
	private void stopSubscriptionTimer() {
		subscriptionHandler.sendEmptyMessage(SUBSCRIPTION_STOP);
		Log.i(TAG, "stopSubscriptionTimer");
	}
    // Subscription timer handler
	private final Handler subscriptionHandler = new Handler(new Handler.Callback() {

		private boolean active = false;

		public boolean handleMessage(Message msg) {
			Log.i(TAG, "subscriptionHandler: handleMessage: msg.what = " + msg.what);
			switch(msg.what) {
				case SUBSCRIPTION_START:
					active = true;
					// Any pending tick is dropped first, so only one PROCESS chain runs.
					subscriptionHandler.removeMessages(SUBSCRIPTION_PROCESS);
					subscriptionHandler.sendEmptyMessageDelayed(SUBSCRIPTION_PROCESS, IntellusDataService.timerSeconds * 1000);
					break;
				case SUBSCRIPTION_STOP:
					active = false;
					break;
				case SUBSCRIPTION_PROCESS:
					if (!active) {
						break;
					}
					// The next tick is posted before processing, so the 60-second rate holds even
					// when processing throws.
					subscriptionHandler.sendEmptyMessageDelayed(SUBSCRIPTION_PROCESS, IntellusDataService.timerSeconds * 1000);
					processSubscriptions(IntellusDataService.timerSeconds);
					break;
			}
			return true;
		}
	});
    /*
		Method:		processSubscriptions
		Description: Processes the data subscriptions within the collection. A request intent
						is obtained from each data subscription and queued for the
						IntellusDataService queue processor.
		Arguments:	interval - Number of seconds since the last data subscription timer event
    */
	private void processSubscriptions(int interval) {
        // Ticks before connecting, or after disconnecting, do nothing; the periods missed are not
        // made up later.
        if (serviceClass == null) {
            return;
        }
		if (subscriptions == null || subscriptions.isEmpty()) {
			return;
		}
       for (IntellusDataSubscription subscription : subscriptions) {
			if (subscription == null) {
				continue;
			}
            Intent intent = subscription.getIntent(interval);
            if (intent != null && serviceClass != null) {
                Log.i(TAG, "processSubscriptions: Execute request");
                intent.setClass(this, serviceClass);
                intent.putExtra(TAG_RECEIVER, receiver);
                // Subscription intents go through the normal queue, so they never jump ahead of
                // pending client requests.
                messageQueue.enqueue(intent);
            }
        }
        // Forward any request intents to the service
        processNextMessageFromQueue();
	}
    /*
		Method:		getMessenger
		Description: Returns a Messenger object from the collection of clients that
						matches the specified hash value. This Messenger object is used
						to send the IntellusDataService response to the requester.
		Arguments:	hashCode - Hash of the Messenger object received in the original request
    */
	private Messenger getMessenger(int hashCode) {
		Messenger messenger = null;
		if (clients == null || clients.isEmpty()) {
			Log.i(TAG, "getMessenger: No registered clients");
			return messenger;
		}
		int iCount = clients.size();
		for(int i=0; i < iCount; i++) {
			if (messenger != null) {
				break;
			}
			// Matching is by hashCode only, so two clients whose Messengers share a hash cannot be
			// told apart; the first match wins.
			if (clients.get(i).hashCode() == hashCode) {
				messenger = clients.get(i);
			}
		}
		if (messenger == null) {
			Log.i(TAG, "getMessenger: Messenger was not found");
		}
		return messenger;
	}
    /*
		Method:		onReceivedResult
		Description: The IntellusResultReceiver callback interface.
		
		Comments:	The IntellusResultReceiver interface is used to receive a callback
						from the queue processor once it has processed a request.
	*/
	public void onReceivedResult(int resultCode, Bundle resultData) {
		try {
            Log.i(TAG, "onReceivedResult:");
            do { //  Start of do loop (false)
                if (resultData == null) {
                    Log.i(TAG, "onReceivedResult: Invalid result data");
                    break;
                }
                Messenger messenger = getMessenger(resultData.getInt(ID_REPLYTO));
                if (messenger == null) {
                    break;
                }
                // Send the processed request to the client Messenger object
                int id_Response = resultData.getInt(ID_RESPONSE, -1);
                // The routing keys are removed so the client receives only the dataset, command
                // and result data; the response code becomes Message.what, defaulting to -1.
                resultData.remove(ID_MESSAGE);
                resultData.remove(ID_REPLYTO);
                resultData.remove(ID_RESPONSE);
                Message msg = Message.obtain(null, id_Response, resultData.getInt(ID_DATASET, -1), resultData.getInt(ID_COMMAND, -1), resultData);
                messenger.send(msg);

            } while (false);    // End of do loop (false)
        } catch (Exception ex) {
            Log.i(TAG, "onReceivedResult: Exception=" + ex.getMessage());
        }
        // Runs even when delivery fails, so one lost reply does not stall the queue.
        processNextMessageFromQueue();
	}
}
