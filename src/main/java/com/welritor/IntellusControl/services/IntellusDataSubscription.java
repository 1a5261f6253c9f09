/*
 * Holds one repeating request copied from a Message, and emits an Intent repeating it each time
 * enough elapsed time has been fed in. isMatch finds the subscription for an incoming Message.
 * getIntent is called on each tick with the time that has passed.
 */
package com.welritor.IntellusControl.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

public class IntellusDataSubscription {

	private static final String TAG = "IntellusSubscribeRequest"; //$NON-NLS-1$

	private int messageWhat;
	private int messageDataset;
	private int messageCommand;
	private int messageReplyTo;
	private Bundle messageData;

	private int requestCounter;
	private int requestInterval;

	public IntellusDataSubscription(Message msg, int interval) {
		requestInterval = interval;
		requestCounter = 0;
		messageData = null;

		messageWhat = 5;
		messageDataset = msg.arg1;
		messageCommand = msg.arg2;
		// The reply target is kept only as its hash code, so matching compares hashes rather than
		// the messenger itself.
		messageReplyTo = msg.replyTo.hashCode();
		if (msg.obj != null && msg.obj instanceof Bundle) {
			messageData = (Bundle) msg.obj;
		}
	}

	public boolean isMatch(Message msg) {
		return (msg.what == messageWhat && msg.arg1 == messageDataset && msg.arg2 == messageCommand && msg.replyTo.hashCode() == messageReplyTo);
	}

	/**
	 * The counter accumulates durations and resets when it fires. With an interval of 1000 and a
	 * duration of 250, three calls return null and the fourth returns an Intent, when the counter
	 * reaches 1000.
	 */
	public Intent getIntent(int duration) {
		requestCounter += duration;
		if (requestCounter >= requestInterval) {
			Log.i(TAG, "getIntent: making subscription request"); //$NON-NLS-1$
			Intent intent = new Intent();
			intent.putExtra("idMessage", messageWhat);
			intent.putExtra("idDataset", messageDataset);
			intent.putExtra("idCommand", messageCommand);
			intent.putExtra("idReplyTo", messageReplyTo);
			intent.putExtra("idResponse", 11);
			if (messageData != null) {
				intent.putExtra("tagDataBundle", messageData);
			}
			requestCounter = 0;
			return intent;
		} else {
			return null;
		}
	}

}
