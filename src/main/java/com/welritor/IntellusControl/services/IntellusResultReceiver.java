/*
 * Passes results sent to this ResultReceiver on to a plain callback interface. The Handler given
 * to the constructor decides the thread onReceiveResult runs on. setReceiver can be called at any
 * time to attach, replace or detach the callback.
 */
package com.welritor.IntellusControl.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * The ResultReceiver the transport services answer through; results are handed to the receiver
 * that was set, on the Handler's thread.
 */
public class IntellusResultReceiver extends ResultReceiver {
	public interface Receiver {
		void onReceivedResult(int resultCode, Bundle resultData);
	}

	private Receiver receiver;

	/**
	 * Results are delivered on this Handler's thread.
	 */
	public IntellusResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		this.receiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Results that arrive while no receiver is set are dropped, not kept for a later receiver.
		if (receiver != null) {
			receiver.onReceivedResult(resultCode, resultData);
		}
	}
}
