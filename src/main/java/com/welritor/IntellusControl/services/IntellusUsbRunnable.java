/*
 * Attaches to a USB accessory whose manufacturer and model match case-insensitively, opens it
 * through UsbManager and wraps its single file descriptor in an input stream and an output stream.
 * run then reads from that input on whatever thread runs it. attachAccessory must succeed before
 * run starts, because run returns at once while no input stream is set. detachAccessory closes the
 * descriptor, and resetState drops the references and marks the device detached; the synchronized
 * getters and isAttached expose that state to other threads.
 */
package com.welritor.IntellusControl.services;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IntellusUsbRunnable implements Runnable
{
    private static final String TAG = "IntellusUsbRunnable";

    private UsbManager usbManager = null;
    private UsbAccessory usbAccessory = null;

    private ParcelFileDescriptor fileDescriptor = null;
    private FileInputStream fileInput = null;
    private FileOutputStream fileOutput = null;

    private static final int DEVICE_ATTACHED = 1;
    private static final int DEVICE_DETACHED = 2;
    /**
     * 0 matches neither constant; the constructor's resetState moves it to DEVICE_DETACHED at
     * once.
     */
    private int deviceState = 0;

    /**
     * Drops references without closing anything; detachAccessory does the closing first.
     */
    private void resetState() {
        fileDescriptor = null;
        fileInput = null;
        fileOutput = null;
        usbAccessory = null;

        setState(DEVICE_DETACHED);
    }

    private synchronized void setState(int state) {
        deviceState = state;
    }

    public synchronized FileInputStream getInputStream() {
        return fileInput;
    }

    public synchronized FileOutputStream getOutputStream() {
        return fileOutput;
    }

    public synchronized boolean isAttached() {
        return (deviceState == DEVICE_ATTACHED);
    }

    public void sendRequest()
    {

    }

    /**
     * Returns true only when a matching accessory is found, permission is already held and the
     * open succeeds; permission is never requested here. Example: with accessories ("Acme","X")
     * and ("acme","Y"), the arguments ("ACME","y") skip the first on model and attach the second.
     */
    public boolean attachAccessory(String manufacturer, String model) {
        boolean isConnected = false;

        Log.i(TAG, "attachAccessory:");

        try{
            // Detach device if already attached
            if (usbAccessory != null) {
                // Closing the prior accessory first means a failed attempt below still leaves the
                // object detached.
                detachAccessory();
            }

            // Check for Intellus device attachment
            UsbAccessory[] accessoryList = usbManager.getAccessoryList();
            if (accessoryList != null && accessoryList.length > 0) {
                UsbAccessory accessory = null;

                // The accessory == null test stops the loop at the first match.
                for (int idx = 0; idx < accessoryList.length && accessory == null; idx++) {
                    String man = accessoryList[idx].getManufacturer();
                    String mod = accessoryList[idx].getModel();

                    // A null manufacturer or model from an accessory throws here, and the outer
                    // catch makes the method return false.
                    if(man.equalsIgnoreCase(manufacturer) == false) {
                        Log.i(TAG, "attachAccessory: Manufacturer does not match.");
                        continue;
                    }

                    if(mod.equalsIgnoreCase(model) == false) {
                        Log.i(TAG, "attachAccessory: Model does not match.");
                        continue;
                    }

                    // Found the desired accessory.
                    accessory = accessoryList[idx];
                }

                // Attach the accessory, if found.
                if (accessory != null) {
                    if(usbManager.hasPermission(accessory) == false) {
                        Log.i(TAG, "attachAccessory: Permission to access device denied.");
                        return isConnected;
                    }

                    // Open and retrieve the file descriptor
                    fileDescriptor = usbManager.openAccessory(accessory);
                    FileDescriptor fd = fileDescriptor.getFileDescriptor();

                    // Both streams share one descriptor, so closing fileDescriptor in
                    // detachAccessory ends both.
                    fileInput = new FileInputStream(fd);
                    fileOutput = new FileOutputStream(fd);

                    usbAccessory = accessory;
                    // deviceState is set to attached here, so isAttached is true after a
                    // successful attach.
                    setState(DEVICE_ATTACHED);
                    isConnected = true;

                    Log.i(TAG, "attachAccessory: Accessory attached.");
                }
            }
            else {
                Log.i(TAG, "attachAccessory: Accessory list is empty.");
            }
        }
        catch(Exception e) {
            Log.w(TAG, "attachAccessory: Exception[" + e.getMessage() + "]");
        }

        return isConnected;
    }

    /**
     * With nothing open it only resets state; an IOException from close is ignored, and resetState
     * runs in finally either way.
     */
    public void detachAccessory() {
        Log.i(TAG, "detachAccessory:");

        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
        } catch (Exception e2) {
            Log.w(TAG, "detachAccessory: Exception=" + e2.getMessage());
        } finally {
            resetState();
        }
    }

    private final Handler msgHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            Log.i(TAG, "handleMessage:");
        }
    };

    public IntellusUsbRunnable(Context context)
    {
        // Gets the USB manager to access attachments.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Sets the intial state.
        resetState();
    }

    @Override
    public void run() {
        // Starting at 0 lets the loop enter. read blocks until data arrives and returns -1 at end
        // of stream, which ends the loop; any exception ends it through the catch.
        int length = 0;
        byte[] buffer = new byte[4096];

        try {
            // Check the stream handle
            if (fileInput == null) {
                Log.i(TAG, "run: File handle invalid.");
                return;
            }

            Log.i(TAG, "run: Entering processing loop.");

            // Start the processing loop
            while (length >= 0) {
                // Wait for reply data
                length = fileInput.read(buffer);

                // Received bytes are only logged, and the buffer is overwritten on the next read.
                if (length > 0) {
                    Log.i(TAG, "run: Received data.");
                }
            }
        }
        catch(Exception e) {
            Log.i(TAG, "run: Exception=" + e.getMessage());
        }
    }
}
