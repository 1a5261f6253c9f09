/*
 * Describes one dataset parameter by tag, with optional display metadata (name, units, suffix,
 * bounds, type, multiplier) and a changeable string value, and can be passed between Android
 * components as a Parcelable. The full constructor leaves the value null; the two short
 * constructors set only tag and value, leaving the metadata null and the multiplier 0.
 * writeToParcel and the Parcel constructor must stay in step field by field.
 */
package com.welritor.IntellusControl.services;

import android.os.Parcel;
import android.os.Parcelable;

public class DatasetParameter implements Parcelable {
	private String tag, value;
	private String name, units, minimum, maximum, suffix, type;
	private int multiplier;
	
    public static final Parcelable.Creator<DatasetParameter> CREATOR =
            new Parcelable.Creator<DatasetParameter>() {
        public DatasetParameter createFromParcel(Parcel in) {
                return new DatasetParameter(in);
            }

            public DatasetParameter[] newArray(int size) {
                return new DatasetParameter[size];
            }
        };

	public DatasetParameter(String tag, String name, String units,
			String suffix, String minimum, String maximum,
			String type, int multiplier) {
		this.tag = tag;
		this.name = name;
		this.units = units;
		this.suffix = suffix;
		this.minimum = minimum;
		this.maximum = maximum;
		this.type = type;
		this.multiplier = multiplier;
		
		this.value = null;
	}
	
	public DatasetParameter(String tag, String value) {
		this(tag, null, null, null, null, null, null, 0);
		this.value = value;
	}
	
	public DatasetParameter(String tag, int value) {
		this(tag, null, null, null, null, null, null, 0);
		// An int value is stored as its decimal text, so 42 becomes "42".
		this.value = String.valueOf(value);
	}
	
	public String getTag() {
		return this.tag;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getUnits() {
		return this.units;
	}
	
	public String getSuffix() {
		return this.suffix;
	}
	
	public String getMinimum() {
		return this.minimum;
	}
	
	public String getMaximum() {
		return this.maximum;
	}
	
	public String getType() {
		return this.type;
	}
	
	public int getMultiplier() {
		return this.multiplier;
	}

	public String getValue() {
		return this.value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		// A null or empty value is left out: tag "SP" with value "25" gives "SP [25]", and with ""
		// gives "SP".
		String builder = tag;
		if (value != null && !value.isEmpty()) {
			builder += " [" + value + "]";
		}
		return builder;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match the indexes read in the Parcel constructor. The multiplier is
		// written after the strings.
		out.writeStringArray(new String[] {this.tag, this.name, this.units, this.suffix,
				this.minimum, this.maximum, this.type, this.value});
		out.writeInt(this.multiplier);
	}
	
    public DatasetParameter(Parcel in) {
		// Length 8 must equal the array written in writeToParcel; readStringArray throws when the
		// lengths differ.
		String[] data = new String[8];
		
		in.readStringArray(data);
		this.tag = data[0];
		this.name = data[1];
		this.units = data[2];
		this.suffix = data[3];
		this.minimum = data[4];
		this.maximum = data[5];
		this.type = data[6];
		this.value = data[7];
		this.multiplier = in.readInt();
    }
	   @Override
	    public int describeContents() {
	        return 0;
	    }
}
