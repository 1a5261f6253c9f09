package com.welritor.IntellusControl.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens a USB accessory once permission is granted and reports attach and detach to the caller's
 * handler.
 */
public class IntellusUsbController {
    private static final String TAG = "IntellusUsbController";

    /**
     * Custom broadcast action used both for the permission pending intent and the receiver filter,
     * so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.intellustest.action.USB_PERMISSION";

    private Handler msgHandler = null;
    private UsbManager usbManager = null;
    private UsbAccessory usbAccessory = null;

    private ParcelFileDescriptor fileDescriptor = null;
    private FileInputStream fileInput = null;
    private FileOutputStream fileOutput = null;

    private static final int DEVICE_ATTACHED = 1;
    private static final int DEVICE_DETACHED = 2;
    private int deviceState = 0;

    private PendingIntent pendingIntent = null;

    /**
     * Clears the streams without closing them; closing the file descriptor in closeAccessory is
     * what releases the device.
     */
    private void resetState() {
        fileDescriptor = null;
        fileInput = null;
        fileOutput = null;
        usbAccessory = null;

        setState(DEVICE_DETACHED);
    }

    public synchronized boolean isAttached() {
        return (deviceState == DEVICE_ATTACHED);
    }

    public synchronized FileInputStream getInputStream() {
        return fileInput;
    }

    public synchronized FileOutputStream getOutputStream() {
        return fileOutput;
    }

    /**
     * Posts a handler message only on an actual change, so repeated detaches send one message;
     * msgHandler must be set before the first call.
     */
    private synchronized void setState(int state) {
        if (state != deviceState) {
            Log.i(TAG, "setState: DeviceState[" + state + "]");

            deviceState = state;

            // 13 = attach, 14 = detach handler messages.
            int msgValue = (deviceState == DEVICE_ATTACHED)?
                    13 :
                    14;

            // Send a message to the handler to inform it that the device has been connected
            // or disconnected.
            msgHandler.obtainMessage(msgValue).sendToTarget();
        }
    }

    private void openAccessory(UsbAccessory accessory) {
        try{
            // Open and retrieve the file descriptor
            fileDescriptor = usbManager.openAccessory(accessory);
            if(fileDescriptor != null) {
                FileDescriptor fd = fileDescriptor.getFileDescriptor();

                fileInput = new FileInputStream(fd);
                fileOutput = new FileOutputStream(fd);

                usbAccessory = accessory;
                // setState already posts message 13 on a change, so this extra message means the
                // handler may see attach twice.
                setState(DEVICE_ATTACHED);
                msgHandler.obtainMessage(13, 0, 0, null).sendToTarget();
            }
            else {
                Log.w(TAG, "openAccessory: Unable to open the accessory.");
            }
        }
        catch (Exception e) {
            Log.w(TAG, "openAccessory: Exception=" + e.getMessage());
        }
    }

    public void closeAccessory() {
        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
        } catch (Exception e2) {
            Log.w(TAG, "closeAccessory: Exception=" + e2.getMessage());
        } finally {
            resetState();
        }
    }

    /**
     * Handles the permission action and the accessory detach broadcasts registered in the filter.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action and extract the permission flag.
            String action = intent.getAction();

            // If the action corresponds to the custom application permission "intent" set the state.
            if (ACTION_USB_PERMISSION.equals(action)) {
                Log.i(TAG, "onReceive: USB Attach");

                UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                if (accessory == null) {
                    Log.i(TAG, "onReceive: Accessory is null.");
                    return;
                }

                // If we have permission to access the device, retrieve the device file descriptor and
                // initialize the input/output stream objects.
                if (permissionGranted) {
                    openAccessory(accessory);
                }
                else {
                    Log.i(TAG, "onReceive: Accessory permission not granted.");
                }
            }
            // If the intent is to disable the USB Accessory, close the application accessory.
            else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                Log.i(TAG, "onReceive: USB Detach");
                UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                // Closes only when the detached accessory is the one currently open, so detaching
                // another accessory is ignored.
                if (accessory != null && accessory.equals(usbAccessory)) {
                    closeAccessory();
                }
            }
        }
    };

    public IntellusUsbController(Context context, Handler handler) {
        Intent usbIntent = new Intent(ACTION_USB_PERMISSION);

        // Set the action to listen for.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);

        // Gets the USB manager to access attachments.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Stores reference to Intellus handler
        msgHandler = handler;

        // Sets the intial state.
        resetState();

        // Create the permit pending intent for the USB accessory(s).
        pendingIntent = PendingIntent.getBroadcast(context, 0, usbIntent, 0);

        // Register the USB receiver
        context.registerReceiver(usbReceiver, filter);

        // Check for Intellus device attachment.
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        // The first listed accessory is opened if permitted; otherwise permission is requested and
        // opening happens through the permission broadcast.
        if (accessories != null && accessories.length > 0) {
            // <TBD> - Check if any filtering needs to be performed to select the desired USB accessory.
            UsbAccessory accessory = accessories[0];
            if (usbManager.hasPermission(accessory)) {
                openAccessory(accessory);
            } else {
                usbManager.requestPermission(accessory, pendingIntent);
            }
        }
    }
}
