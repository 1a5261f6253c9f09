/*
 * Holds one immutable time/value pair for a graph series and lets it cross a Parcel. writeToParcel
 * stores the time as epoch milliseconds followed by the value, the Parcel constructor reads them
 * back in that order, and CREATOR is the factory Android uses to rebuild points and arrays of
 * points.
 */
package com.welritor.IntellusControl.graphing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One point of a GraphDataSeries: a time on the x axis and a value on the y axis.
 */
public class GraphDataPoint implements Parcelable {

    private final Date xValue;
    private final double yValue;

    public GraphDataPoint(Date x, double y) {
        this.xValue = x;
        this.yValue = y;
    }

    protected GraphDataPoint(Parcel in) {
        // Only the millisecond count crosses the parcel, so the rebuilt point always holds a plain
        // Date with the same time.
        this.xValue = new Date(in.readLong());
        this.yValue = in.readDouble();
    }

    public Date getXValue() {
        return xValue;
    }

    public double getYValue() {
        return yValue;
    }

    @Override
    public int describeContents() {
        // 0 because the point holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeLong(xValue.getTime());
        dest.writeDouble(yValue);
    }

    /**
     * Android looks this field up by name to unparcel points, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<GraphDataPoint> CREATOR = new Creator<GraphDataPoint>() {
        @Override
        public GraphDataPoint createFromParcel(Parcel in) {
            return new GraphDataPoint(in);
        }

        @Override
        public GraphDataPoint[] newArray(int size) {
            return new GraphDataPoint[size];
        }
    };
}
