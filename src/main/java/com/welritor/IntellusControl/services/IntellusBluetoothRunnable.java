/*
 * Keeps one RFCOMM Bluetooth connection to a device already bonded with the phone. pairDevice
 * drops any earlier device, checks the address and bond, opens a socket to the given service UUID
 * and marks the state attached; unpairDevice closes what is held and resets to detached. isPaired
 * reads that state, and the stream getters hand out the socket's streams, returning null when no
 * socket is open.
 */
package com.welritor.IntellusControl.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@SuppressLint("NewApi")
public class IntellusBluetoothRunnable{
    private static final String TAG = "IntellusBluetoothRunnable";

    private static final int DEVICE_ATTACHED = 1;
    private static final int DEVICE_DETACHED = 2;

    /**
     * 0 before any pairing attempt, then DEVICE_ATTACHED or DEVICE_DETACHED; isPaired is true only
     * for DEVICE_ATTACHED.
     */
    private int deviceState;

    private BluetoothAdapter btAdapter = null;
    private BluetoothDevice btDevice = null;
    private BluetoothSocket btSocket = null;
    private InputStream btInput = null;
    private OutputStream btOutput = null;

    public IntellusBluetoothRunnable(Context context) {
        this.deviceState = 0;
        // getDefaultAdapter returns null on a device without Bluetooth; pairDevice then hits an
        // exception inside its try, catches it and returns false.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }


    private void resetState() {
        btSocket = null;
        btInput = null;
        btOutput = null;
        btDevice = null;
        setState(DEVICE_DETACHED);
    }

    private synchronized void setState(int state) { deviceState = state;  }

    public synchronized InputStream getInputStream() {
        InputStream in = null;
        // With no socket btSocket is null; the resulting exception is caught and logged, and null
        // is returned.
        try {
            in = btSocket.getInputStream();
        }
        catch ( Exception e) {
            Log.w(TAG,"Exception occurred", e);
        }
        return in;
    }

    public synchronized OutputStream getOutputStream() {
        OutputStream out = null;
        try {
            out = btSocket.getOutputStream();
        }
        catch ( Exception e) {
            Log.w(TAG,"Exception occurred", e);
        }
        return out;
    }


    public synchronized void logDebugInfo() {
        Log.i(TAG, "isPaired " + isPaired());
        if (btSocket != null) {
            Log.i(TAG, "Socket is connected: " + btSocket.isConnected());
        }
        else {
            Log.i(TAG, "btSocket is null");
        }
        if (btDevice != null) {
            // Stays null for any bond state other than the three listed.
            String state = null;
            switch (btDevice.getBondState()){
                case BluetoothDevice.BOND_BONDING:
                    state = "BOND_BONDING";
                    break;
                case BluetoothDevice.BOND_BONDED:
                    state = "BOND_BONDED";
                    break;
                case BluetoothDevice.BOND_NONE:
                    state = "BOND_NONE";
                    break;
            }
            Log.i(TAG,"Bonding state is " + state);
        }
        else {
            Log.i(TAG, "btDevice is null");
        }
    }

    public synchronized boolean isPaired() {
        return deviceState == DEVICE_ATTACHED;
    }

    @SuppressLint("NewApi")
    public boolean pairDevice(String address, String uuidString) {
        Log.i(TAG,"pairDevice:");
        boolean result = false;
        try {
            // Any earlier connection is closed first, so only one socket is held.
            if (btDevice != null) {
                unpairDevice();
            }
            // checkBluetoothAddress accepts only the form "00:11:22:AA:BB:CC" with uppercase hex
            // digits; anything else returns false before any device is looked up.
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                Log.i(TAG,"pairDevice: malformed address " + address);
                return result;
            }
            btDevice = btAdapter.getRemoteDevice(address);

            // Only devices already bonded are used; this method does not start bonding and returns
            // false otherwise.
            if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                Log.i(TAG,"pairDevice: device not bonded");
                return result;
            }

            // UUID.fromString throws on a malformed string, which the general catch turns into
            // unpairDevice and a false result.
            btSocket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuidString));
            // Discovery is cancelled before connecting because an ongoing discovery slows the
            // connection.
            btAdapter.cancelDiscovery();
            // Blocks until the connection is made or throws IOException, which leads to
            // unpairDevice and a false result.
            btSocket.connect();
            // Set only once connect() has succeeded.
            deviceState = DEVICE_ATTACHED;

            Log.i(TAG,"pairDevice: Device paired");

            result = true;
        }
        catch (IOException e) {
            Log.w(TAG,"attachAccessory: Exception=" + e.getMessage());
            logDebugInfo();
            unpairDevice();
        }
        catch (Exception e) {
            Log.w(TAG,"attachAccessory: Exception occurred", e);
            unpairDevice();
        }
        return result;

    }

    public void unpairDevice() {
        Log.i(TAG,"unpairDevice");
        try {
            if (btInput != null) {
                btInput.close();
            }
            if (btOutput != null) {
                btOutput.close();
            }
            if (btSocket != null) {
                btSocket.close();
            }
        }
        catch (Exception e) {
            Log.w(TAG,"unpairDevice",e);
        }
        finally {
            // Done in finally, so the fields are cleared and the state set to detached even when a
            // close throws.
            resetState();
        }
    }
}
