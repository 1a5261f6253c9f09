/*
 * Carries a Bluetooth device address and a service UUID string between Android components as a
 * Parcelable.
 */
package com.welritor.IntellusControl.services;

import android.os.Parcel;
import android.os.Parcelable;

public class IntellusBluetoothConfig implements Parcelable {
    private String address = null;
    private String uuid = null;

    /**
     * Reads address then uuid, the order writeToParcel writes them; swapping either side would
     * exchange the two values. Either may be null, since writeString and readString accept null.
     */
    public IntellusBluetoothConfig(Parcel in) {
        this.address = in.readString();
        this.uuid = in.readString();
    }

    public IntellusBluetoothConfig(String address, String uuid) {
        this.address = address;
        this.uuid = uuid;
    }

    public String getAddress() { return this.address; }

    public String getUUID() { return uuid; }

    public static final Parcelable.Creator<IntellusBluetoothConfig> CREATOR = new Parcelable.Creator<IntellusBluetoothConfig>() {
        @Override
        public IntellusBluetoothConfig createFromParcel(Parcel in) {
            return new IntellusBluetoothConfig(in);
        }

        @Override
        public IntellusBluetoothConfig[] newArray(int size) {
            return new IntellusBluetoothConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.address);
        out.writeString(uuid);
    }
}
