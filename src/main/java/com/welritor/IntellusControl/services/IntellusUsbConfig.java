/*
 * Carries a USB accessory's manufacturer, model and version, and optionally a
 * ParcelFileDescriptor, between Android components as a Parcelable. writeToParcel packs the three
 * strings into one array, and the Parcel constructor, reached through CREATOR, unpacks them in the
 * same order. The descriptor is not written, so a copy rebuilt from a parcel has a null
 * descriptor.
 */
package com.welritor.IntellusControl.services;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public class IntellusUsbConfig implements Parcelable
{
    private String manufacturer = null;
    private String model = null;
    private String version = null;
    private ParcelFileDescriptor fileDescriptor = null;

    public IntellusUsbConfig(Parcel parcel) {
        // Must have length 3 to match the array written by writeToParcel: index 0 is manufacturer,
        // 1 is model and 2 is version.
        String[] data = new String[3];

        // Retrieves the parcel info array
        parcel.readStringArray(data);
        manufacturer = data[0];
        model = data[1];
        version = data[2];
    }

    /**
     * Leaves the three strings null, so parceling this instance writes an array of three nulls.
     */
    public IntellusUsbConfig(ParcelFileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    public IntellusUsbConfig(String manufacturer, String model, String version) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.version = version;
    }

    public String getManufacturer() {
        return manufacturer;
    }
    public String getModel() {
        return model;
    }
    public String getVersion() { return version; }
    public ParcelFileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        String[] data = new String[3];

        // Pack the connection settings into the parcel
        data[0] = manufacturer;
        data[1] = model;
        data[2] = version;
        out.writeStringArray(data);
    }

    public static final Parcelable.Creator<IntellusUsbConfig> CREATOR = new Parcelable.Creator<IntellusUsbConfig>() {
        public IntellusUsbConfig createFromParcel(Parcel in) {
            return new IntellusUsbConfig(in);
        }

        public IntellusUsbConfig[] newArray(int size) {
            return new IntellusUsbConfig[size];
        }
    };
}
