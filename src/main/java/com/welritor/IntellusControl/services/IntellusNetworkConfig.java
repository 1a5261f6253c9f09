/*
 * Carries one URL string across process boundaries as a Parcelable, written as a one-element
 * string array and read back the same way through CREATOR.
 */
package com.welritor.IntellusControl.services;

import android.os.Parcel;
import android.os.Parcelable;

public class IntellusNetworkConfig implements Parcelable {

	private String url = null;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String[] params = { url };
		dest.writeStringArray(params);
	}

	public static final Parcelable.Creator<IntellusNetworkConfig> CREATOR = new Parcelable.Creator<IntellusNetworkConfig>() {
		@Override
		public IntellusNetworkConfig createFromParcel(Parcel source) {
			return new IntellusNetworkConfig(source);
		}

		@Override
		public IntellusNetworkConfig[] newArray(int size) {
			return new IntellusNetworkConfig[size];
		}
	};

	public IntellusNetworkConfig(Parcel source) {
		String[] params = { null };
		// readStringArray fills the given array in place, so it must have one slot to match what
		// writeToParcel wrote.
		source.readStringArray(params);
		url = params[0];
	}

	public IntellusNetworkConfig(String s) {
		url = s;
	}

	public String getUrl() {
		return url;
	}
}
