package com.welritor.IntellusControl.graphing;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.welritor.IntellusControl.datalog.DatalogRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a data series for charting in IntellusControl.
 *
 * To create a new Activity series, use one of the constructors.
 *
 * To create a new Datalog series for charting, use {@link #makeSeriesFromDatalogRecords(String, int, int, List, String)}
 *
 */
public class GraphDataSeries extends ArrayList<GraphDataPoint> implements Parcelable {

    /**
     * Axis type codes; values 1 to 7 are also keys of the ActivityGraphFragment range overrides,
     * which LIGHTS lacks.
     */
    public static int TEMPERATURE = 1;
    public static int RELATIVE_HUMIDITY = 2;
    public static int AUXILIARY = 3;
    public static int LIGHTS = 0;
    // Additional analog inputs
    public static int INPUT_4 = 4;
    public static int INPUT_5 = 5;
    public static int INPUT_6 = 6;
    public static int INPUT_7 = 7;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor exactly. yZoomLimit and xZoomLimit are
        // not written, so a series read from a parcel has the initial limits.
        dest.writeInt(color);
        dest.writeString(title);
        dest.writeParcelableArray(this.toArray(new GraphDataPoint[]{}), 0);
        dest.writeInt(axisType);
        dest.writeDouble(yMax);
        dest.writeDouble(yMin);
    }


    public static final Creator<GraphDataSeries> CREATOR = new Creator<GraphDataSeries>() {

        @Override
        public GraphDataSeries[] newArray(int size) {
            return new GraphDataSeries[size];
        }

        @Override
        public GraphDataSeries createFromParcel(Parcel in) {

            return new GraphDataSeries(in);
        }
    };

    private static final long serialVersionUID = 3468476254054881962L;

    private int color;
    private double yMin = 1E09; // Initial value larger than any y value expected in the series
    private double yMax = -1E09; // Initial value smaller than any y value expected in the series
    /**
     * Reduced by add to the smallest nonzero y step between consecutive points.
     */
    private double yZoomLimit = 10000000; //Initial Value larger than any y value that would reasonably be displayed, is set to the smallest difference between two points in the series
    /**
     * Reduced by add to the smallest x step in milliseconds between consecutive points; unlike y,
     * a zero step is accepted.
     */
    private double xZoomLimit = 10000000; //Initial Value larger than any x value that would reasonably be displayed, is set to the smallest difference between two points in the series

    private String title;
    private int axisType;

    /**
     * Creates a GraphDataSeries with default values.
     *
     * Avoid using this constructor in favor of {@link #GraphDataSeries(String, int, int)}. Failure to
     * set all appropriate values will lead to unexpected results.
     */
    public GraphDataSeries() {
        this.color = Color.RED;
        this.title = "";
        this.axisType = TEMPERATURE;
    }

    public GraphDataSeries(Parcel in) {
        this.color = in.readInt();
        this.title = in.readString();
        // Points are read back with the overridden add, so yMin and yMax are recomputed here
        // before the stored values replace them.
        this.clear();
        Parcelable[] parcelables = in.readParcelableArray(GraphDataPoint.class.getClassLoader());
        for (Parcelable parcelable : parcelables) {
            this.add((GraphDataPoint) parcelable);
        }
        this.axisType = in.readInt();
        this.yMax = in.readDouble();
        this.yMin = in.readDouble();
    }

    public GraphDataSeries(String title) {
        this();
        this.setTitle(title);
    }

    public GraphDataSeries(String title, int color) {
        this(title);
        this.setColor(color);
    }

    public GraphDataSeries(String title, int color, int axisType) {
        this(title,color);
        this.setAxisType(axisType);
    }

    public int getColor() {
        return color;
    }

    public GraphDataSeries setColor(int color) {
        this.color = color;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public GraphDataSeries setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getAxisType() {
        return axisType;
    }

    public GraphDataSeries setAxisType(int axisType) {
        this.axisType = axisType;
        return this;
    }

    @Override
    public boolean add(GraphDataPoint item) {
        boolean result = super.add(item);
        // Bounds come from add only; removing points or calling other ArrayList add methods does
        // not update them.
        if (item.getYValue() < yMin) {
            yMin = item.getYValue();
        }
        if (item.getYValue() > yMax) {
            yMax = item.getYValue();
        }

        // Compare with the previous point to track the smallest steps.
        if (this.size() > 1) {
            // Steps are measured against the point added just before this one, in insertion order
            // rather than time order.
            GraphDataPoint previous = this.get(this.size()-2);
            double difference = Math.abs(item.getYValue() - previous.getYValue());
            //If difference between the new item and the last item is nonzero and smaller then the current y-axis zoom limit, set that as the new y-axis zoom limit
            if (difference > 0 && difference < yZoomLimit) {
                yZoomLimit = difference;
            }
            long xDifference = Math.abs(item.getXValue().getTime() - previous.getXValue().getTime());
            if (xDifference < xZoomLimit) {
                xZoomLimit = xDifference;
            }
        }

        return result;
    }

    public double getYMin() {
        return yMin;
    }

    public double getYMax() {
        return yMax;
    }

    public double getYZoomLimit() {
        return yZoomLimit;
    }

    public double getXZoomLimit() {
        return xZoomLimit;
    }

    public static GraphDataSeries makeSeriesFromDatalogRecords(String seriesName, final int color,
                                                               final int axisType, List<DatalogRecord> records, String columnName) {
        return makeSeriesFromDatalogRecords(seriesName, color, axisType, records, columnName, 1);
    }

    public static GraphDataSeries makeSeriesFromDatalogRecords(String seriesName,final int color,
                                                               final int axisType,List<DatalogRecord> records, String columnName, int interval) {
        GraphDataSeries series = new GraphDataSeries(seriesName,color,axisType);
        int last = 0;
        DatalogRecord record;
        for(int i = 0; i < records.size(); i++) {
            record = records.get(i);
            // Keeps only the first record of every interval; invalid records still advance the
            // counter. Example: interval 3 looks at records 0, 3, 6 and so on.
            if(record.isValid() && last == 0) {
                addPointToSeries(columnName, series, record);
            }
            // An interval of 1 resets the counter every time, so each valid record is used; an
            // interval of 0 or less never resets it, so only record 0 can be used.
            last = ++last == interval ? 0 : last;
        }
        return series;
    }

    /**
     * Adds the column value from the record to the series.
     *
     * @param columnName the name of the column to extract the value from
     * @param series the series to add the value to
     * @param record the record that contains the column
     */
    protected static void addPointToSeries(String columnName, GraphDataSeries series,
                                           DatalogRecord record) {
        double yvalue;
        try {
            yvalue = parseStringToDouble(record.getValue(columnName));
        } catch (NumberFormatException e) {
            // A logged value that is no number, such as a sensor's "----", adds no point.
            return;
        }
        series.add(new GraphDataPoint(record.getTimestamp().getTime(), yvalue));
    }

    private static double parseStringToDouble(String doubAsString) {
        // Only the text before the first space is parsed, so "21.5 C" becomes 21.5; text that is
        // not a number throws NumberFormatException.
        String[] split = doubAsString.split(" ");
        // This will pick up the units format option on the record value
        return Double.parseDouble(split[0]);
    }

}
