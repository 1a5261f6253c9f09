/*
 * Performs one blocking read into a 4 KB buffer on its own thread, so the caller can join with a
 * timeout and then collect the bytes, the count and any IOException.
 */
package com.welritor.IntellusControl.services;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class TimeoutReader implements Runnable {

	IOException exception;
	InputStream stream;
	byte[] buffer;
	int bytesRead;

	public TimeoutReader(InputStream stream) {
		this.stream = stream;
		this.buffer = new byte[4*1024];
	}

	@Override
	public void run() {
			try {
				// A single read call, so a reply longer than 4 KB is cut at the buffer size.
				bytesRead = stream.read(buffer);
			}
			catch (IOException e) {
				Log.e("UsbReader", "readingError: "+e.getMessage());
				exception = e;
			}
		}

	public byte[] getBytes() {
		return buffer;
	}

	public int getBytesRead() {
		return bytesRead;
	}

	public IOException getIOException() {return exception;}

}
