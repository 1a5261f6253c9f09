package com.welritor.IntellusControl.graphing;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class GraphDataSet implements Parcelable {
    public final static String TEMP_INPUT_PROCESS = "Temp Input Process";
    public final static String TEMP_INPUT_SET_POINT = "Temp Input Set Point";
    public final static String TEMP_LIMIT_1_SET_POINT_LOW = "Temp Limit 1 Set Point Low";
    public final static String TEMP_LIMIT_1_SET_POINT_HIGH = "Temp Limit 1 Set Point High";
    public final static String TEMP_LIMIT_2_SET_POINT_LOW = "Temp Limit 2 Set Point Low";
    public final static String TEMP_LIMIT_2_SET_POINT_HIGH = "Temp Limit 2 Set Point High";
    public final static String RH_INPUT_PROCESS = "RH Input Process";
    public final static String RH_INPUT_SET_POINT = "RH Input Set Point";
    public final static String AUX_INPUT_PROCESS = "Aux Input Process";
    public final static String AUX_INPUT_SET_POINT = "Aux Input Set Point";
    public final static String LIGHTS_ON_RM_MODULE = "Lights On RM Module";
    public final static String LIGHTS_ON_INTELLUS_CONTROLLER = "Lights On Intellus Controller";
    public final static String LIGHTS = "Lights";
    public final static String INPUT_N_SET_POINT_FORMAT = "%s Set Point";
    public final static String INPUT_N_PROCESS_FORMAT = "%s Process";
    public final static String NONE = "None";

    //Series names
    public static String TEMPERATURE;
    public static String RELATIVE_HUMIDITY;
    public static String AUXILIARY;
    public static String INPUT_4;
    public static String INPUT_5;
    public static String INPUT_6;
    public static String INPUT_7;

    public static String INPUT_4_PROCESS;
    public static String INPUT_5_PROCESS;
    public static String INPUT_6_PROCESS;
    public static String INPUT_7_PROCESS;

    public static String INPUT_4_SET_POINT;
    public static String INPUT_5_SET_POINT;
    public static String INPUT_6_SET_POINT;
    public static String INPUT_7_SET_POINT;

    public static HashMap<String, Integer> sortOrder = new HashMap<>();
    private static HashMap<String, Integer> axisNamesToAxisTypes = new HashMap<>();
    private static HashMap<Integer, String> axisTypesToAxisNames = new HashMap<>();
    private static HashMap<String, String> axisToPresentValueSeriesMapping = new HashMap<>();
    private static HashMap<String, String> axisToSetPointSeriesMapping = new HashMap<>();
    private static HashMap<String, Boolean> showSeriesOverride = new HashMap<>();

    /**
     * setup series static maps based on chamber instance configuration
     */
    public static void Initialize(ChamberConfiguration chamberConfiguration) {
        TEMPERATURE = chamberConfiguration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input1Name");
        RELATIVE_HUMIDITY = chamberConfiguration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input2Name");
        AUXILIARY = chamberConfiguration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input3Name");
        INPUT_4 = chamberConfiguration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Name");
        INPUT_5 = chamberConfiguration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Name");
        INPUT_6 = chamberConfiguration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Name");
        INPUT_7 = chamberConfiguration.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Name");

        INPUT_4_PROCESS = String.format(INPUT_N_PROCESS_FORMAT, INPUT_4);
        INPUT_5_PROCESS = String.format(INPUT_N_PROCESS_FORMAT, INPUT_5);
        INPUT_6_PROCESS = String.format(INPUT_N_PROCESS_FORMAT, INPUT_6);
        INPUT_7_PROCESS = String.format(INPUT_N_PROCESS_FORMAT, INPUT_7);

        INPUT_4_SET_POINT = String.format(INPUT_N_SET_POINT_FORMAT, INPUT_4);
        INPUT_5_SET_POINT = String.format(INPUT_N_SET_POINT_FORMAT, INPUT_5);
        INPUT_6_SET_POINT = String.format(INPUT_N_SET_POINT_FORMAT, INPUT_6);
        INPUT_7_SET_POINT = String.format(INPUT_N_SET_POINT_FORMAT, INPUT_7);

        //setup setpoint overrides
        ChamberConfiguration.Inputs inputs = chamberConfiguration.getInputs();
        // Overrides are only ever added here and never cleared, so a set point hidden once stays
        // hidden even if Initialize runs again with a writable input.
        if (inputs.isReadOnly(4)) {
            showSeriesOverride.put(INPUT_4_SET_POINT, false);
        }
        if (inputs.isReadOnly(5)) {
            showSeriesOverride.put(INPUT_5_SET_POINT, false);
        }
        if (inputs.isReadOnly(6)) {
            showSeriesOverride.put(INPUT_6_SET_POINT, false);
        }
        if (inputs.isReadOnly(7)) {
            showSeriesOverride.put(INPUT_7_SET_POINT, false);
        }

        // sorting for single-tier series lists
        sortOrder.clear();
        sortOrder.put(TEMP_INPUT_PROCESS,0);
        sortOrder.put(TEMP_INPUT_SET_POINT,1);
        sortOrder.put(RH_INPUT_PROCESS,2);
        sortOrder.put(RH_INPUT_SET_POINT,3);
        sortOrder.put(AUX_INPUT_PROCESS,4);
        sortOrder.put(AUX_INPUT_SET_POINT,5);
        sortOrder.put(INPUT_4_PROCESS,6);
        sortOrder.put(INPUT_4_SET_POINT,7);
        sortOrder.put(INPUT_5_PROCESS,8);
        sortOrder.put(INPUT_5_SET_POINT,9);
        sortOrder.put(INPUT_6_PROCESS,10);
        sortOrder.put(INPUT_6_SET_POINT,11);
        sortOrder.put(INPUT_7_PROCESS,12);
        sortOrder.put(INPUT_7_SET_POINT,13);
        sortOrder.put(TEMP_LIMIT_1_SET_POINT_LOW,14);
        sortOrder.put(TEMP_LIMIT_1_SET_POINT_HIGH,15);
        sortOrder.put(TEMP_LIMIT_2_SET_POINT_LOW,16);
        sortOrder.put(TEMP_LIMIT_2_SET_POINT_HIGH,17);
        sortOrder.put(LIGHTS_ON_INTELLUS_CONTROLLER,18);
        sortOrder.put(LIGHTS_ON_RM_MODULE,19);

        // Series Name to AxisType mapping
        axisNamesToAxisTypes.clear();
        axisNamesToAxisTypes.put(TEMPERATURE, GraphDataSeries.TEMPERATURE);
        axisNamesToAxisTypes.put(RELATIVE_HUMIDITY, GraphDataSeries.RELATIVE_HUMIDITY);
        axisNamesToAxisTypes.put(AUXILIARY, GraphDataSeries.AUXILIARY);
        axisNamesToAxisTypes.put(INPUT_4, GraphDataSeries.INPUT_4);
        axisNamesToAxisTypes.put(INPUT_5, GraphDataSeries.INPUT_5);
        axisNamesToAxisTypes.put(INPUT_6, GraphDataSeries.INPUT_6);
        axisNamesToAxisTypes.put(INPUT_7, GraphDataSeries.INPUT_7);

        // AxisType to Series Name mapping
        axisTypesToAxisNames.clear();
        axisTypesToAxisNames.put(GraphDataSeries.TEMPERATURE, TEMPERATURE);
        axisTypesToAxisNames.put(GraphDataSeries.RELATIVE_HUMIDITY, RELATIVE_HUMIDITY);
        axisTypesToAxisNames.put(GraphDataSeries.AUXILIARY, AUXILIARY);
        axisTypesToAxisNames.put(GraphDataSeries.INPUT_4, INPUT_4);
        axisTypesToAxisNames.put(GraphDataSeries.INPUT_5, INPUT_5);
        axisTypesToAxisNames.put(GraphDataSeries.INPUT_6, INPUT_6);
        axisTypesToAxisNames.put(GraphDataSeries.INPUT_7, INPUT_7);

        // Axis Name to Present Value change mapping
        axisToPresentValueSeriesMapping.clear();
        axisToPresentValueSeriesMapping.put(TEMPERATURE, TEMP_INPUT_PROCESS);
        axisToPresentValueSeriesMapping.put(RELATIVE_HUMIDITY, RH_INPUT_PROCESS);
        axisToPresentValueSeriesMapping.put(AUXILIARY, AUX_INPUT_PROCESS);
        axisToPresentValueSeriesMapping.put(INPUT_4, INPUT_4_PROCESS);
        axisToPresentValueSeriesMapping.put(INPUT_5, INPUT_5_PROCESS);
        axisToPresentValueSeriesMapping.put(INPUT_6, INPUT_6_PROCESS);
        axisToPresentValueSeriesMapping.put(INPUT_7, INPUT_7_PROCESS);

        // Axis Name to SetPoint Series Mapping
        axisToSetPointSeriesMapping.clear();
        axisToSetPointSeriesMapping.put(TEMPERATURE, TEMP_INPUT_SET_POINT);
        axisToSetPointSeriesMapping.put(RELATIVE_HUMIDITY, RH_INPUT_SET_POINT);
        axisToSetPointSeriesMapping.put(AUXILIARY, AUX_INPUT_SET_POINT);
        axisToSetPointSeriesMapping.put(INPUT_4, INPUT_4_SET_POINT);
        axisToSetPointSeriesMapping.put(INPUT_5, INPUT_5_SET_POINT);
        axisToSetPointSeriesMapping.put(INPUT_6, INPUT_6_SET_POINT);
        axisToSetPointSeriesMapping.put(INPUT_7, INPUT_7_SET_POINT);

    }

    /**
     * maintain two parallel map of series with names as keys.  One map for series data one for show state
     */
    private TreeMap<String,GraphDataSeries> seriesData = new TreeMap<String, GraphDataSeries>(GraphDataSet.getComparator());
    private TreeMap<String,Boolean> showSeries = new TreeMap<String, Boolean>(GraphDataSet.getComparator());


    /**
     * return a sorting comparator
     */
    public static Comparator<String> getComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Ranked names come first in rank order; unranked names follow, ordered by name,
                // so distinct names never compare equal in the TreeMaps.
                Integer r1 = sortOrder.get(o1);
                Integer r2 = sortOrder.get(o2);
                if (r1 != null && r2 != null && !r1.equals(r2)) {
                    return r1 - r2;
                }
                if (r1 != null && r2 == null) {
                    return -1;
                }
                if (r1 == null && r2 != null) {
                    return 1;
                }
                return o1.compareTo(o2);
            }
        };
    }


    /**
     * public access to gather series data by name
     */
    public GraphDataSeries getSeries(String seriesName) {
        return seriesData.get(seriesName);
    }

    /**
     * public access to put series data by name.  In the process setup initial show state.
     */
    public void setSeries(String seriesName, GraphDataSeries series) {
        // The series title is forced to the map key so the two cannot drift apart.
        series.setTitle(seriesName);
        seriesData.put(seriesName,series);
        // Adding or replacing a series always resets it to shown.
        showSeries.put(seriesName, true);
    }


    /**
     * public access to determine show state by name
     */
    public void setSeriesShowable(String seriesName, boolean show) {
        // Names never added with setSeries are ignored, so show state cannot exist without series
        // data.
        if (showSeries.containsKey(seriesName)) {
            showSeries.put(seriesName, show);
        }
    }


    /**
     * returns names sorted to show process then setpoint for the axis which is being shown on left and right sides of graph
     */
    public Iterable<String> getAllSeriesNames() {
        ArrayList<String> seriesNames = new ArrayList<String>(seriesData.navigableKeySet());

        // Move the series of the left and right axes to the front of the list
        if (seriesNames.size() > 0 && leftAxis != null && rightAxis != null) {
            ArrayList<String> cleanAxisNames = getSeriesNames(leftAxis, false);
            cleanAxisNames.addAll(getSeriesNames(rightAxis, false));

            // remove the items that need to be clean up
            for (String cleanAxisName : cleanAxisNames) {
                // If left and right name the same axis its names appear twice in the list; remove
                // drops only the first match, so duplicates can remain.
                seriesNames.remove(cleanAxisName);
            }

            // prepend the elements that need cleanup
            for (int i = cleanAxisNames.size() - 1; i >= 0; i--) {
                String name = cleanAxisNames.get(i);
                seriesNames.add(0, name);
            }
        }

        return seriesNames;
    }


    /**
     * get the series that have names that match with an axisTypeAxisName
     *
     * @param axisTypeAxisName  This is the axis descriptive name set by the user
     */
    public ArrayList<String> getSeriesNames(String axisTypeAxisName, boolean showableOnly) {
        Integer axis = axisNamesToAxisTypes.get(axisTypeAxisName);
        if (axis != null) {
            return getSeriesNames(axis, showableOnly);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * determine if a series should be included in series names
     */
    private boolean showableFilter(String seriesName, boolean showableOnly) {
        return !showableOnly || isSeriesShowable(seriesName);
    }

    /**
     * get names of series that match with an axisType
     */
    public ArrayList<String> getSeriesNames(int axisType, boolean showableOnly) {
        ArrayList<String> ret = new ArrayList<String>();

        for (String seriesName : seriesData.navigableKeySet()) {
            // A name in seriesData always has a series, so getSeries is non-null here.
            if (showableFilter(seriesName, showableOnly) && getSeries(seriesName).getAxisType() == axisType) {
                ret.add(seriesName);
            }
        }

        return ret;
    }

    /**
     * public access to gather all available axis names
     */
    public ArrayList<String> getAxisTypeNames() {
        ArrayList<String> names = new ArrayList<String>();

        for (String seriesName : getAllSeriesNames()) {
            int axisType = getSeries(seriesName).getAxisType();
            String axisTypeAxisName = axisTypesToAxisNames.get(axisType);
            // Series whose axis type has no configured name are left out; each name appears once,
            // in the order of getAllSeriesNames.
            if (axisTypeAxisName != null && !names.contains(axisTypeAxisName)) {
                names.add(axisTypeAxisName);
            }
        }
        return names;
    }

    /**
     * Read when the instance is created, so it is null if Initialize has not yet run;
     * getAllSeriesNames then skips reordering.
     */
    private String leftAxis = TEMPERATURE;

    public String getLeftAxis() {
        return leftAxis;
    }

    public void setLeftAxis( String leftAxis) {
        // Colors are applied before the field changes; a series added after this call keeps
        // whatever color it had.
        setLineColorsByAxis(leftAxis, Color.BLUE, Color.RED);
        this.leftAxis = leftAxis;
    }

    private String rightAxis = NONE;

    public String getRightAxis() {
        return rightAxis;
    }

    public void setRightAxis(String rightAxis) {
        // The argb value 0xFFFF9900 is opaque with red FF, green 99, blue 00.
        setLineColorsByAxis(rightAxis,Color.GREEN,0xFFFF9900);
        this.rightAxis = rightAxis;
    }

    /**
     * Some axis series have predefined color requirements.  This method ensures those are set properly.
     */
    protected void setLineColorsByAxis(String left, int processColor, int setpointColor) {

        GraphDataSeries processSeries = null;
        GraphDataSeries setpointSeries = null;

        // Try to get the series
        String processSeriesName = axisToPresentValueSeriesMapping.get(left);
        if (processSeriesName != null) {
            processSeries = getSeries(processSeriesName);
        }

        String setpointSeriesName = axisToSetPointSeriesMapping.get(left);
        if (setpointSeriesName != null) {
            setpointSeries = getSeries(setpointSeriesName);
        }

        // Should have actual series objects to work with, check
        if (processSeries != null) {
            processSeries.setColor(processColor);
        }
        if (setpointSeries != null) {
            setpointSeries.setColor(setpointColor);
        }
    }


    public static final Creator<GraphDataSet> CREATOR = new Creator<GraphDataSet>() {
        public GraphDataSet[] newArray(int size) {

            return new GraphDataSet[size];
        }

        public GraphDataSet createFromParcel(Parcel in) {
            return new GraphDataSet(in);
        }
    };


    /**
     * create a new graphDataSet
     */
    public GraphDataSet()
    {
        // A new set has no series yet, so this loop does nothing here.
        showAll();
    }


    /**
     * copy a GraphDataSet from a parcel
     */
    public GraphDataSet(Parcel in)
    {
        // read series data; arrays are always present, even when empty
        int seriesCount = in.readInt();
        String[] seriesKeys = new String[seriesCount];
        in.readStringArray(seriesKeys);
        // The series array is assumed to be the same length and order as seriesKeys, which holds
        // because writeToParcel builds both from one key snapshot.
        Parcelable[] series = in.readParcelableArray(GraphDataSeries.class.getClassLoader());

        for (int i = 0;i < seriesCount; i++) {
            seriesData.put(seriesKeys[i],(GraphDataSeries) series[i]);
        }

        // read show data
        int showCount = in.readInt();
        String[] showKeys = new String[showCount];
        in.readStringArray(showKeys);
        boolean[] states = new boolean[showCount];
        in.readBooleanArray(states);

        for (int i = 0; i < showCount; i++) {
            showSeries.put(showKeys[i],states[i]);
        }


        leftAxis = in.readString();
        rightAxis = in.readString();
    }


    /**
     * determine if a series is showable
     */
    public boolean isSeriesShowable(String seriesName) {
        // A read-only input's set-point series stays hidden whatever show state the user picked,
        // since the override wins over showSeries.
        if (showSeriesOverride.containsKey(seriesName)) {
            return showSeriesOverride.get(seriesName);
        }

        if (showSeries.containsKey(seriesName)) {
            return showSeries.get(seriesName);
        }

        // Names with no entry in either map count as hidden.
        return false;
    }



    /**
     * set all series show state to true
     */
    public void showAll() {
        for (String seriesName : seriesData.keySet()) {
            showSeries.put(seriesName,true);
        }
    }


    /**
     * set all series show state to false
     */
    public void showNone() {
        for (String series : seriesData.keySet()) {
            showSeries.put(series,false);
        }
    }


    /**
     * determine how many axis are required to properly show all showable series
     */
    public int numberOfAxisRequired() {
        Set<Integer> axisSet = new HashSet<Integer>();
        Iterable<String> keyIterator = this.getAllSeriesNames();
        for (String key : keyIterator) {
            if (isSeriesShowable(key)) {
                axisSet.add(getSeries(key).getAxisType());
            }
        }

        return axisSet.size();
    }

    /**
     * axis types of the showable series, in the order of getAllSeriesNames
     */
    public Set<Integer> getShowableAxisTypes() {
        Set<Integer> axisSet = new LinkedHashSet<Integer>();
        for (String key : getAllSeriesNames()) {
            if (isSeriesShowable(key)) {
                axisSet.add(getSeries(key).getAxisType());
            }
        }
        return axisSet;
    }



    /**
     * calculate the Y zoom limit among all showable series
     */
    public double getYZoomLimit() {
        // Starts high so the smallest positive series limit wins; with no showable series, or none
        // with a positive limit, this start value is returned.
        double minLimit = 10000000;
        Iterable<String> keys = this.getAllSeriesNames();
        for (String key : keys) {
            if (isSeriesShowable(key)) {
                GraphDataSeries series = getSeries(key);
                double limit = series.getYZoomLimit();
                if (limit > 0 && limit < minLimit) {
                    minLimit = limit;
                }
            }
        }

        return minLimit;
    }


    /**
     * calculate the X zoom limit among all showable series
     */
    public double getXZoomLimit() {
        double minLimit = 10000000;
        for (String key : getAllSeriesNames()) {
            if (isSeriesShowable(key)) {
                GraphDataSeries series = getSeries(key);
                // Unlike the Y limit, zero and negative limits are accepted here and can win.
                if (series.getXZoomLimit() < minLimit) {
                    minLimit = series.getXZoomLimit();
                }
            }
        }

        return minLimit;
    }


    /**
     * merge source series with member series.  destructive to destination series
     */
    public GraphDataSet updateFrom( GraphDataSet source) {

        // Source entries replace same-named ones, and the series objects are shared with the
        // source, not copied.
        for (Map.Entry<String,GraphDataSeries> entry : source.seriesData.entrySet()) {
            seriesData.put(entry.getKey(),entry.getValue());
        }

        for (Map.Entry<String,Boolean> setting : source.showSeries.entrySet()) {
            showSeries.put(setting.getKey(), setting.getValue());
        }

        return this;
    }

    /**
     * Selectively update from is not destructive.  It assumes that seriesData are already present.
     */
    public void updateShowablesFrom(GraphDataSet source) {

        //Iterate over all the show states and update those.
        for (Map.Entry<String,Boolean> setting : source.showSeries.entrySet()) {
            showSeries.put(setting.getKey(), setting.getValue());
        }

        // Going through the setters also recolors the process and set-point series of both axes.
        setLeftAxis(source.getLeftAxis());
        setRightAxis(source.getRightAxis());
    }

    /**
     * store a GraphDataSet to a parcel for deferred retrieve
     */
    public void writeToParcel(Parcel parcel, int i) {
        //write series data
        Collection<String> collect = this.seriesData.keySet();
        String[] seriesKeys = collect.toArray(new String[]{});
        parcel.writeInt(seriesKeys.length);
        parcel.writeStringArray(seriesKeys);

        GraphDataSeries[] series = new GraphDataSeries[seriesKeys.length];
        for (int j = 0; j < series.length; j++) {
            series[j] = this.seriesData.get(seriesKeys[j]);
        }

        parcel.writeParcelableArray(series,0);

        //write show data
        collect = this.showSeries.keySet();
        String[] showKeys = collect.toArray(new String[]{});
        parcel.writeInt(showKeys.length);
        parcel.writeStringArray(showKeys);
        boolean[] showStates = new boolean[showKeys.length];
        for (int j = 0; j < showStates.length; j++) {
            // Every showSeries key has a value since entries are only put with a boolean.
            showStates[j] = this.showSeries.get(showKeys[j]).booleanValue();
        }

        parcel.writeBooleanArray(showStates);

        parcel.writeString(this.leftAxis);
        parcel.writeString(this.rightAxis);
    }

    public int describeContents() {
        return 0;
    }



    /**
     * Generate a series with random data
     */
    public static GraphDataSeries getSeriesWithRandomData(int size, int arbitraryLow, int arbitraryHight) {
        Random random = new Random();

        // Masking keeps only the top byte, so RGB is zero and alpha is random, including fully
        // transparent.
        int color = random.nextInt() & 0xFF000000;        //black with a random alpha

        GraphDataSeries series = new GraphDataSeries();
        series.setColor(color);

        Calendar lastDate = new GregorianCalendar(2014, 2, 19, 12, 30);
        // Integer division first: for 0 and 99 the start is 49, not 49.5.
        double value = (arbitraryLow + arbitraryHight) / 2;        //start in the "middle" of the arbitrary values

        for (int i = 0; i < size; i++) {
            // Values 0 and 5 each have a one in six chance, so the value drifts down or up by 0.1
            // a third of the time and otherwise holds.
            int seed = random.nextInt(6);

            if (seed == 0) {
                value = value - 0.1;
            }

            if (seed == 5) {
                value = value + 0.1;
            }

            series.add(new GraphDataPoint(lastDate.getTime(), value));
            // Points are one minute apart, starting from a fixed calendar time.
            lastDate.add(Calendar.MINUTE, 1);
        }

        return series;
    }

    /**
     * generate a new graphDataSet for a list of series names.  for each series fill with random data
     */
    public static GraphDataSet newTestData(Iterable<String> serieslist) {
        GraphDataSet gds = new GraphDataSet();

        for (String name : serieslist) {
            GraphDataSeries series = getSeriesWithRandomData(50, 0, 99);
                // This color replaces the one getSeriesWithRandomData chose, and every test series
                // is put on the temperature axis.
                int color = randomColor();
                gds.setSeries(name, series.setColor(color).setAxisType(GraphDataSeries.TEMPERATURE));
            }

        return gds;
    }

    public static Random random=new Random();

    static public int randomColor(){
        int r=0;
        int g=0;
        int b=0;
        r=random.nextBoolean()?0xFF0000:0x000000;
        g=random.nextBoolean()?0x00FF00:0x000000;
        b=random.nextBoolean()?0x0000FF:0x000000;
        // Each channel is fully on or off with full alpha, giving one of eight colors, black and
        // white included.
        return 0xFF000000 | r | g | b;
    }

}
