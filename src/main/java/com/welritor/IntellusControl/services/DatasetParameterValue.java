/*
 * Holds a tag and its value as two strings, passed between Android components as a Parcelable by
 * writing both into one string array.
 */
package com.welritor.IntellusControl.services;

import android.os.Parcel;
import android.os.Parcelable;

public class DatasetParameterValue implements Parcelable {
	private String tag, tagValue;
	
    public static final Parcelable.Creator<DatasetParameterValue> CREATOR =
            new Parcelable.Creator<DatasetParameterValue>() {
        public DatasetParameterValue createFromParcel(Parcel in) {
                return new DatasetParameterValue(in);
            }

            public DatasetParameterValue[] newArray(int size) {
                return new DatasetParameterValue[size];
            }
        };
	
	public DatasetParameterValue(String tag, String tagValue) {
		this.tag = tag;
		this.tagValue = tagValue;
	}
	
	public String getTag() {
		return this.tag;
	}
	
	public String getTagValue() {
		return this.tagValue;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] {this.tag, this.tagValue});
	}
	
    public DatasetParameterValue(Parcel in) {
		// Must be length 2 to match the array writeToParcel stores, or readStringArray throws;
		// index 0 is the tag and index 1 its value.
		String[] data = new String[2];
		
		in.readStringArray(data);
		this.tag = data[0];
		this.tagValue = data[1];
    }
	   @Override
	    public int describeContents() {
	        return 0;
	    }
}
