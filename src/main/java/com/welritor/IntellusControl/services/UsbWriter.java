/*
 * Writes one message to the accessory's output stream on its own thread and flushes it, adding a
 * single zero byte when the length is a multiple of 64.
 */
package com.welritor.IntellusControl.services;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbWriter implements Runnable {
	private static final byte[] emptyPacket = { 0 };
	private FileOutputStream outputStream;
	private byte[] bytes;
	
	
	public UsbWriter(FileOutputStream outputStream, byte[] bytes) {
		this.outputStream = outputStream;
		this.bytes = bytes;
	}
	
	@Override
	public void run() {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(outputStream);
			bos.write(bytes);
			bos.flush();
			// a message filling whole 64-byte packets is terminated by an extra packet
			if(bytes.length % 64 == 0) {
				bos.write(emptyPacket);
				bos.flush();
			}
		} catch (IOException e) {
			Log.e("UsbWriter", "failed to write message: " + bytes.toString());
		}
	}

	/**
	 * Counts only the message bytes, not the added zero byte; for example, 128 bytes go out as
	 * 129, but this returns 128.
	 */
	public int bytesWritten() {return bytes.length;}
}
