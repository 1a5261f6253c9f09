/*
 * Shows a live graph of chamber input readings taken from the local datalog database. onCreate
 * installs a placeholder dataset in a fragment tagged "mainGraph". onResume and incoming dataset
 * notifications then rebuild the dataset from stored records and push it into that fragment, at
 * most once per refreshPeriod. The mGraphData field holds the dataset currently shown and carries
 * the user's choice of visible series from one refresh to the next. A selection dialog edits which
 * series are visible; when it closes, its dataset replaces mGraphData and the fragment is
 * recreated.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.datalog.DatalogDatabase;
import com.welritor.IntellusControl.datalog.DatalogRecord;
import com.welritor.IntellusControl.dialogs.GraphDataSelectionDialog;
import com.welritor.IntellusControl.graphing.ActivityGraphFragment;
import com.welritor.IntellusControl.graphing.GraphDataSeries;
import com.welritor.IntellusControl.graphing.GraphDataSet;
import com.welritor.IntellusControl.graphing.GraphFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class GraphActivity extends BaseActivity implements GraphDataSelectionDialog.ClosedGraphSelectionListener {
    private static final String LOG_TAG="GraphActivity";
    int DATALOG_REQUEST_PERIOD = 0;
    private static final long refreshPeriod = 1000; // The tightest interval, in ms, between graph updates.
    private static final int COLOR_TEMPERATURE_PV = 0xffff0000; // red
    private static final int COLOR_TEMPERATURE_SP = 0xffff6666; // lighter red
    private static final int COLOR_RELATIVE_HUMIDITY_PV = 0xff0000ff; // blue
    private static final int COLOR_RELATIVE_HUMIDITY_SP = 0xff6666ff; // lighter blue
    private static final int COLOR_AUXILIARY_PV = 0xff00ff00; // green
    private static final int COLOR_AUXILIARY_SP = 0xff66ff66; // lighter green


    /**
     * Dataset currently on screen. Each database refresh builds a new GraphDataSet, copies this
     * one's showable flags into it and then replaces this reference. The selection dialog also
     * replaces it when it closes.
     */
    private GraphDataSet mGraphData;
    /**
     * Start time in ms of the last refresh that passed the throttle. Starting at 0 makes the first
     * check pass, since the current clock value far exceeds refreshPeriod.
     */
    private long timeOfLastGraphRefresh = 0;
    /**
     * True while updateGraphFromDatabase is rebuilding the graph. receiveDataSet checks it so that
     * no further refresh is posted meanwhile.
     */
    private boolean updating = false;
    private Timer timer=new Timer();


    /**
     * Attached to the change-parameters button in onResume; each click opens a new selection
     * dialog.
     */
    private View.OnClickListener mainGraphChangeParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setGraphListener();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These ids are set before super.onCreate, so they already hold this screen's values while
        // the base class's onCreate runs.
        layout_id = R.layout.activity_graph;
        drawer_layout_id = R.id.main_drawer_layout;
        nav_menu_id = R.id.main_drawer_list;
        title_string_id = R.string.activity_title_graph;

        super.onCreate(savedInstanceState);

        // The start data has every series but requests no points. Restricting it to the
        // temperature pair and then installing the fragment creates the "mainGraph" fragment that
        // later refreshes look up by tag.
        mGraphData = makeStartData();
        modifyMainGraphData(mGraphData);
        replaceMainGraphFragment(mGraphData);


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, but the refreshPeriod check makes it return at once if the last
        // refresh started less than a second ago.
        updateGraphFromDatabase();
        findViewById(R.id.change_parameters_button).setOnClickListener(mainGraphChangeParameterClickListener);
   }

    /**
     * Called when the service delivers a dataset. When the background datalogging service reports that the
     * database has been updated, the graph is refreshed from the database unless an update is already running.
     * @param dataset
     */
    @Override
    public void receiveDataSet(DatasetViewModel dataset) {
        super.receiveDataSet(dataset);
        if (dataset != null) {
            // Only a dataset with this id triggers a refresh; every dataset still reaches the base
            // class first.
            if (dataset.getDatasetId() == 42) {
                Log.i(LOG_TAG, "Received data");
                // Don't change anything while drawing/updating the graph. Don't want concurrent modification exceptions.
                if (!updating) {
                    // Posted to the UI thread because updateGraphFromDatabase must run there, and
                    // it works with the fragment manager.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i(LOG_TAG, "Acting on received data");
                            updateGraphFromDatabase();
                        }
                    });
                }
            }
        }
    }

    /**
     * Get data from the local database. This should be called from the main UI thread.
     */
    protected void updateGraphFromDatabase() {
        try {
            // Limit the amount of time spent populating the graph
            long now=System.currentTimeMillis();
            // Throttle example: with the last refresh at 10,000 ms, a call at 10,600 gives a delta
            // of 600 and returns without work. A call at 11,050 gives 1,050, proceeds, and records
            // 11,050 as the new start.
            long delta=now-timeOfLastGraphRefresh;
            if (delta < refreshPeriod) {
                return;
            }
            timeOfLastGraphRefresh = now;

            // Cleared again once the new data has been handed to the fragment.
            updating = true;
            Log.i(LOG_TAG, "Beginning update from database");
            DatalogDatabase db = DatalogDatabase.getWriteableDatabase(this);
            ChamberConfiguration cc = new ChamberConfiguration(this);
            ChamberConfiguration.Inputs input_cc = cc.getInputs();

            ArrayList<String> wantedFields = new ArrayList<>();
            // Asks for both the process and set-point columns of inputs 1 through 7, whether or
            // not each input is enabled. That is 14 names, in the order PV_1, SP_1, PV_2, SP_2 and
            // so on.
            for (int input_field=1; input_field <= 7; input_field++) {
                wantedFields.add("PV_" + Integer.toString(input_field));
                wantedFields.add("SP_" + Integer.toString(input_field));
            }
            // The records come from the "MinuteRecords" table. The same list feeds every series
            // built below, and each series picks its own column from it.
            List<DatalogRecord> records = db.getRecordsFromTable("MinuteRecords", wantedFields, 2);

            GraphDataSet newGraphData = new GraphDataSet();

            int table_update_skip = 1;
            // Gen2 variant 0 uses only every fifth record.
            if (cc.getGen2Variant() == 0) {
                // The skip factor is passed unchanged to every series built below.
                table_update_skip = 5;
            }


            // TODO: Replace string literal with one of the options specified in the GraphDataSet class.
            if (input_cc.isEnabled(1)) {
                // Inputs 1 to 3 always get both a process and a set-point series when enabled.
                // Their keys are string literals that must be spelled the same as in
                // modifyMainGraphData and makeStartData, which set and seed series under these
                // names.
                newGraphData.setSeries("Temp Input Process",
                        GraphDataSeries.makeSeriesFromDatalogRecords("Temp Input Process", COLOR_TEMPERATURE_PV, GraphDataSeries.TEMPERATURE,
                                records, "PV_1", table_update_skip));
                newGraphData.setSeries("Temp Input Set Point",
                        GraphDataSeries.makeSeriesFromDatalogRecords("Temp Input Set Point", COLOR_TEMPERATURE_SP, GraphDataSeries.TEMPERATURE,
                                records, "SP_1", table_update_skip));
            }
            if (input_cc.isEnabled(2)) {
                newGraphData.setSeries("RH Input Process",
                        GraphDataSeries.makeSeriesFromDatalogRecords("RH Input Process", COLOR_RELATIVE_HUMIDITY_PV, GraphDataSeries.RELATIVE_HUMIDITY,
                                records, "PV_2", table_update_skip));
                newGraphData.setSeries("RH Input Set Point",
                        GraphDataSeries.makeSeriesFromDatalogRecords("RH Input Set Point", COLOR_RELATIVE_HUMIDITY_SP, GraphDataSeries.RELATIVE_HUMIDITY,
                                records, "SP_2", table_update_skip));
            }
            if (input_cc.isEnabled(3)) {
                newGraphData.setSeries("Aux Input Process",
                        GraphDataSeries.makeSeriesFromDatalogRecords("Aux Input Process", COLOR_AUXILIARY_PV, GraphDataSeries.AUXILIARY,
                                records, "PV_3", table_update_skip));
                newGraphData.setSeries("Aux Input Set Point",
                        GraphDataSeries.makeSeriesFromDatalogRecords("Aux Input Set Point", COLOR_AUXILIARY_SP, GraphDataSeries.AUXILIARY,
                                records, "SP_3", table_update_skip));
            }
            // For inputs 4 to 7, the process series is added whenever the input is enabled. The
            // set-point series is added only when the input is not read-only, so a read-only input
            // contributes a single line. These inputs reuse the auxiliary colors.
            if (input_cc.isEnabled(4))  {
                GraphDataSeries series1;
                GraphDataSeries series2;

                series1 = GraphDataSeries.makeSeriesFromDatalogRecords(GraphDataSet.INPUT_4_PROCESS, COLOR_AUXILIARY_PV, GraphDataSeries.INPUT_4, records, "PV_4", table_update_skip);
                newGraphData.setSeries(GraphDataSet.INPUT_4_PROCESS, series1);

                if (!input_cc.isReadOnly(4)) {
                    series2 = GraphDataSeries.makeSeriesFromDatalogRecords(GraphDataSet.INPUT_4_SET_POINT, COLOR_AUXILIARY_SP, GraphDataSeries.INPUT_4, records, "SP_4", table_update_skip);
                    newGraphData.setSeries(GraphDataSet.INPUT_4_SET_POINT, series2);
                }
            }

            if (input_cc.isEnabled(5))  {
                GraphDataSeries series1;
                GraphDataSeries series2;

                series1 = GraphDataSeries.makeSeriesFromDatalogRecords(GraphDataSet.INPUT_5_PROCESS, COLOR_AUXILIARY_PV, GraphDataSeries.INPUT_5, records, "PV_5", table_update_skip);
                newGraphData.setSeries(GraphDataSet.INPUT_5_PROCESS, series1);
                if (!input_cc.isReadOnly(5)) {
                    series2 = GraphDataSeries.makeSeriesFromDatalogRecords(GraphDataSet.INPUT_5_SET_POINT, COLOR_AUXILIARY_SP, GraphDataSeries.INPUT_5, records, "SP_5", table_update_skip);
                    newGraphData.setSeries(GraphDataSet.INPUT_5_SET_POINT, series2);
                }
            }

            if (input_cc.isEnabled(6))  {
                GraphDataSeries series1;
                GraphDataSeries series2;

                series1 = GraphDataSeries.makeSeriesFromDatalogRecords(GraphDataSet.INPUT_6_PROCESS, COLOR_AUXILIARY_PV, GraphDataSeries.INPUT_6, records, "PV_6", table_update_skip);
                newGraphData.setSeries(GraphDataSet.INPUT_6_PROCESS, series1);
                if (!input_cc.isReadOnly(6)) {
                    series2 = GraphDataSeries.makeSeriesFromDatalogRecords(GraphDataSet.INPUT_6_SET_POINT, COLOR_AUXILIARY_SP, GraphDataSeries.INPUT_6, records, "SP_6", table_update_skip);
                    newGraphData.setSeries(GraphDataSet.INPUT_6_SET_POINT, series2);
                }
            }

            if (input_cc.isEnabled(7))  {
                GraphDataSeries series1;
                GraphDataSeries series2;

                series1 = GraphDataSeries.makeSeriesFromDatalogRecords(GraphDataSet.INPUT_7_PROCESS, COLOR_AUXILIARY_PV, GraphDataSeries.INPUT_7, records, "PV_7", table_update_skip);
                newGraphData.setSeries(GraphDataSet.INPUT_7_PROCESS, series1);
                if (!input_cc.isReadOnly(7)) {
                    series2 = GraphDataSeries.makeSeriesFromDatalogRecords(GraphDataSet.INPUT_7_SET_POINT, COLOR_AUXILIARY_SP, GraphDataSeries.INPUT_7, records, "SP_7", table_update_skip);
                    newGraphData.setSeries(GraphDataSet.INPUT_7_SET_POINT, series2);
                }
            }

            // The new dataset is built from scratch on each refresh, so copying the showable flags
            // from the previous one keeps the user's selection across refreshes.
            if (mGraphData != null) {
                // Set the "showables" based on what's currently shown.
                newGraphData.updateShowablesFrom(mGraphData);
            } else {
                // The initial graph. Assume we want some particular characteristics.
                modifyMainGraphData(newGraphData);
            }

            // The fragment must already be registered under the tag "mainGraph", which
            // replaceMainGraphFragment does. Its data is updated in place rather than the fragment
            // being recreated.
            mGraphData=newGraphData;
            updateMainGraphFragment(mGraphData);
            Log.i(LOG_TAG, "Ending update from database");
            updating = false;
    } catch (Exception e) {
            // Any failure while reading records or building series is logged at info level and not
            // rethrown.
            Log.i(LOG_TAG, "Exception in updatedFromDatabase", e);
     }

    }




    /**
     * Hide some parameters on the main graph. Used only for initialization purposes. The selection done here
     * persists until changed by the user.
     * @param graphData
     */
    protected void modifyMainGraphData(GraphDataSet graphData) {
        // showNone clears every flag first, so only the temperature process and set-point series
        // end up visible. These keys must match the literal names used when the series are added.
        graphData.showNone();
        graphData.setSeriesShowable("Temp Input Process", true);
        graphData.setSeriesShowable("Temp Input Set Point", true);
    }

    protected void replaceMainGraphFragment(GraphDataSet graphData) {
        ActivityGraphFragment graphFragment = new ActivityGraphFragment();
        // Packs the dataset, together with the app's 24-hour time setting, into the fragment's
        // arguments.
        Bundle fragmentArguments = GraphFragment.makeArgs(graphData, getApp().getUse24HourTime());
        graphFragment.setArguments(fragmentArguments);
        // The tag "mainGraph" is the one updateMainGraphFragment later looks up.
        replaceGraphFragment("mainGraph", R.id.main_graph_holder, graphFragment);
    }

    /**
     * Opens the series selection dialog seeded with mGraphData and registers this activity as its
     * close listener, so closing leads through onClosed to mainGraphSelectionDialogFinished. The
     * tag used here must match the one looked up there.
     */
    private void setGraphListener() {
        Log.i(LOG_TAG, "Launching graph selection dialog");
        Bundle dialogArguments = GraphDataSelectionDialog.makeArgs(mGraphData);
        GraphDataSelectionDialog graphSelectionDialog = new GraphDataSelectionDialog();
        graphSelectionDialog.setArguments(dialogArguments);
        graphSelectionDialog.setOnSelectionClosedListener(this);
        graphSelectionDialog.show(getSupportFragmentManager(), "mainGraphSelectionDialog");
    }

    private void mainGraphSelectionDialogFinished() {
        Log.i(LOG_TAG, "Dialog finished");
        GraphDataSelectionDialog graphSelectionDialog = (GraphDataSelectionDialog)
                getSupportFragmentManager().findFragmentByTag("mainGraphSelectionDialog");
        // The dialog's dataset becomes the shown dataset, and the fragment is rebuilt from it
        // rather than updated in place. The next database refresh then copies its showable flags
        // forward.
        mGraphData = graphSelectionDialog.getDataSet();
        replaceMainGraphFragment(mGraphData);
    }

    /**
     * Swaps whatever fragment is in the container for the given one and registers it under the
     * tag, so findFragmentByTag can find it once the commit has run.
     */
    protected void replaceGraphFragment(String fragment_tag, int fragmentContainerId, GraphFragment fragmentToDisplay) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(fragmentContainerId, fragmentToDisplay, fragment_tag);
        transaction.commit();
    }

    protected void updateMainGraphFragment(GraphDataSet newData) {
        FragmentManager manager = getSupportFragmentManager();
        // The cast relies on the "mainGraph" fragment being the ActivityGraphFragment that
        // replaceMainGraphFragment installs.
        ActivityGraphFragment fragment= (ActivityGraphFragment)manager.findFragmentByTag("mainGraph");
        fragment.updateGraphData(newData);
    }

    /**
     * Builds the six series of inputs 1 to 3, each requesting 24 * 60 = 1,440 points from
     * getSeriesWithRandomData. It passes 50 and 150 for temperature, 0 and 99 for humidity, and 0
     * and 10000 for auxiliary.
     */
    private static GraphDataSet makeTestData() {
        GraphDataSet results = new GraphDataSet();
        results.setSeries("Temp Input Process",
                GraphDataSet.getSeriesWithRandomData(24 * 60, 50, 150).setColor(0xffff0000).setAxisType(GraphDataSeries.TEMPERATURE));
        results.setSeries("Temp Input Set Point",
                GraphDataSet.getSeriesWithRandomData(24 * 60, 50, 150).setColor(0xffff9900).setAxisType(GraphDataSeries.TEMPERATURE));
        results.setSeries("RH Input Process",
                GraphDataSet.getSeriesWithRandomData(24 * 60, 0, 99).setColor(0xff0000ff).setAxisType(GraphDataSeries.RELATIVE_HUMIDITY));
        results.setSeries("RH Input Set Point",
                GraphDataSet.getSeriesWithRandomData(24 * 60, 0, 99).setColor(0xff0099ff).setAxisType(GraphDataSeries.RELATIVE_HUMIDITY));
        results.setSeries("Aux Input Process",
                GraphDataSet.getSeriesWithRandomData(24 * 60, 0, 10000).setColor(0xff00ff00).setAxisType(GraphDataSeries.AUXILIARY));
        results.setSeries("Aux Input Set Point",
                GraphDataSet.getSeriesWithRandomData(24 * 60, 0, 10000).setColor(0xff66ffff).setAxisType(GraphDataSeries.AUXILIARY));
        return results;
    }

    /**
     * Makes the same kind of call with a point count of 0 for inputs 1 to 7, giving each series
     * its key, color and axis type. The point count is 0 because the first database refresh
     * supplies the real values.
     */
    private static GraphDataSet makeStartData() {
        GraphDataSet results = new GraphDataSet();
        results.setSeries("Temp Input Process",
                GraphDataSet.getSeriesWithRandomData(0, 50, 150).setColor(COLOR_TEMPERATURE_PV).setAxisType(GraphDataSeries.TEMPERATURE));
        results.setSeries("Temp Input Set Point",
                GraphDataSet.getSeriesWithRandomData(0, 50, 150).setColor(0xffff9900).setAxisType(GraphDataSeries.TEMPERATURE));
        results.setSeries("RH Input Process",
                GraphDataSet.getSeriesWithRandomData(0, 0, 99).setColor(COLOR_RELATIVE_HUMIDITY_PV).setAxisType(GraphDataSeries.RELATIVE_HUMIDITY));
        results.setSeries("RH Input Set Point",
                GraphDataSet.getSeriesWithRandomData(0, 0, 99).setColor(0xff0099ff).setAxisType(GraphDataSeries.RELATIVE_HUMIDITY));
        results.setSeries("Aux Input Process",
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(COLOR_AUXILIARY_PV).setAxisType(GraphDataSeries.AUXILIARY));
        results.setSeries("Aux Input Set Point",
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(0xff66ffff).setAxisType(GraphDataSeries.AUXILIARY));
        results.setSeries(GraphDataSet.INPUT_4_PROCESS,
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(COLOR_AUXILIARY_PV).setAxisType(GraphDataSeries.INPUT_4));
        results.setSeries(GraphDataSet.INPUT_4_SET_POINT,
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(0xff66ffff).setAxisType(GraphDataSeries.INPUT_4));
        results.setSeries(GraphDataSet.INPUT_5_PROCESS,
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(COLOR_AUXILIARY_PV).setAxisType(GraphDataSeries.INPUT_5));
        results.setSeries(GraphDataSet.INPUT_5_SET_POINT,
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(0xff66ffff).setAxisType(GraphDataSeries.INPUT_5));
        results.setSeries(GraphDataSet.INPUT_6_PROCESS,
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(COLOR_AUXILIARY_PV).setAxisType(GraphDataSeries.INPUT_6));
        results.setSeries(GraphDataSet.INPUT_6_SET_POINT,
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(0xff66ffff).setAxisType(GraphDataSeries.INPUT_6));
        results.setSeries(GraphDataSet.INPUT_7_PROCESS,
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(COLOR_AUXILIARY_PV).setAxisType(GraphDataSeries.INPUT_7));
        results.setSeries(GraphDataSet.INPUT_7_SET_POINT,
                GraphDataSet.getSeriesWithRandomData(0, 0, 10000).setColor(0xff66ffff).setAxisType(GraphDataSeries.INPUT_7));
        return results;
    }


    @Override
    public void onClosed() {
        mainGraphSelectionDialogFinished();
    }

    /**
     * Returns the constant 2 in place of the base class's datalog update period.
     */
    @Override
    int getDatalogUpdatePeriod() {
        return 2;
    }
}
