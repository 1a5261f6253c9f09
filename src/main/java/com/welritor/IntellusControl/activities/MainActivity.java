/*
 * Runs the main status screen for a chamber. It requests a fixed set of numbered datasets through
 * the app, fills the status widgets from any datasets already cached on each resume, and then
 * updates them as fresh datasets arrive through receiveDataSet, which dispatches on the dataset
 * id. Input readings appear on ViewPager pages built from the chamber configuration, so
 * updateControl can only reach them after configureDynamicInputs has created scrollAdapter. The
 * temperature graph is redrawn from the minute datalog, with a throttle on repeated triggers.
 * Stored flags decide whether firmware, save/restore or maintenance dialogs are shown.
 */
package com.welritor.IntellusControl.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.StatusWidgetPagerAdapter;
import com.welritor.IntellusControl.datalog.DatalogDatabase;
import com.welritor.IntellusControl.dialogs.InformUserDialogFragment;
import com.welritor.IntellusControl.dialogs.MaintenanceDialogFragment;
import com.welritor.IntellusControl.fragments.status.AlertStatusWidgetFragment;
import com.welritor.IntellusControl.fragments.status.BrandingStatusWidgetFragment;
import com.welritor.IntellusControl.fragments.status.GraphStatusWidgetFragment;
import com.welritor.IntellusControl.fragments.status.LightStatusWidgetFragment;
import com.welritor.IntellusControl.fragments.status.ModeStatusWidgetFragment;
import com.welritor.IntellusControl.fragments.status.StatusWidgetFragment;
import com.welritor.IntellusControl.graphing.GraphDataSeries;
import com.welritor.IntellusControl.graphing.GraphDataSet;
import com.welritor.IntellusControl.graphing.GraphFragment;
import com.welritor.IntellusControl.utilities.SharedPreferencesHelper;
import com.welritor.IntellusControl.viewmodels.AlarmStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.DefrostStatus;
import com.welritor.IntellusControl.viewmodels.InputsStatus;
import com.welritor.IntellusControl.viewmodels.LightsStatus;
import com.welritor.IntellusControl.viewmodels.ModeStatus;
import com.welritor.IntellusControl.viewmodels.TimeUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberMaintenance;
import com.welritor.IntellusControl.viewmodels.chamber.Outputs;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the information dialogs raised in checkForUpdateErrors, although
 * onAcknowledged takes no action.
 */
public class MainActivity extends BaseActivity implements InformUserDialogFragment.InformationAcknowledgedListener {

    private final static String TAG = "MainActivity";
    /**
     * These four widgets are looked up again in setupUI on every resume, so they refer to the
     * fragments currently attached to the layout.
     */
    private ModeStatusWidgetFragment modeWidget;
    private StatusWidgetFragment clockWidget;
    private LightStatusWidgetFragment lightsWidget;
    private AlertStatusWidgetFragment alertWidget;
    /**
     * Reads and clears the firmware-update and file-command flags checked in checkForUpdateErrors.
     */
    private SharedPreferencesHelper preferencesHelper = new SharedPreferencesHelper();

    // status widget pager
    private StatusWidgetPagerAdapter scrollAdapter;

    // graph data
    private long timeOfLastGraphUpdate;

    // safety check for graph updates based on status updates
    private static final int minimumTimeInMsBetweenGraphUpdates = 1000;

    /**
     * The layout and drawer ids are assigned before super.onCreate; keep that order, because they
     * are base-class fields that its onCreate may read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        layout_id = R.layout.activity_main;
        drawer_layout_id = R.id.drawer_layout_main;
        nav_menu_id =  R.id.nav_drawer_list_main;
        title_string_id = R.string.activity_title_status;
        lastAlarm = null;

        super.onCreate(savedInstanceState);

        // Returning true consumes the long press, so opening the drawer is the only thing it does.
        mDrawerLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openNavigationDrawer();
                return true;
            }
        });

        // Requests every dataset once at creation; onResume re-requests only datasets 8 and 13.
        sendRequests();

        // Runs once per creation; the fragment it adds is tagged "limit2", and updateMisc later
        // finds it by that tag.
        setBrandingOrLimit2Visibility();

        showMaintenanceSchedule();

    }

    /**
     * Checks if a firmware update or a file save or restore has encountered an error or worked successfully
     * @param infoController dataset holding the current firmware revision
     */
    private void checkForUpdateErrors(DatasetViewModel infoController) {

        // Two flags select the outcome. Both set means a firmware update was in progress, and the
        // result is judged by comparing revisions. Only the restart flag set means a state save or
        // restore failed. Neither set shows nothing.
        final boolean failedToRestartAfterFileCommand = preferencesHelper.getBooleanPreference("com.welritor.IntellusControl.viewmodels.FirmwareUpdaterestartedAfterFileCommand", this);
        final boolean updatingFirmware = preferencesHelper.getBooleanPreference("com.welritor.IntellusControl.viewmodels.FirmwareUpdateupdatingFirmware", this);


        // The dialog is built up front but is only shown in the branches that add text to it.
        InformUserDialogFragment dialogFragment = new InformUserDialogFragment();
        dialogFragment.setInformListener(this);


        if (failedToRestartAfterFileCommand && updatingFirmware){
            // If the revision tag is missing, no dialog appears, yet both flags are still cleared
            // below, so that update result is never reported.
            if (infoController.hasValidTag("SYS_Firmware_Revision")){
                String firmwareVersion = infoController.getParameter("SYS_Firmware_Revision").getValue();

                String storedFirmwareVersion = preferencesHelper.getStringPreference("com.welritor.IntellusControl.viewmodels.FirmwareUpdateoldFirmwareVersion", this);

                // A stored revision that differs from the one the device reports now means new
                // firmware is running, so the update counts as finished. An identical revision
                // means the old firmware is still there, so it counts as failed.
                if (!storedFirmwareVersion.equals(firmwareVersion)) {
                    dialogFragment.addText("The firmware has been updated successfully.", "Update Finished");
                } else {
                    dialogFragment.addText("The firmware update has failed. Please try again.", "Error");
                }

                dialogFragment.show(getFragmentManager(), "error");
            }
        } else if (failedToRestartAfterFileCommand){
            dialogFragment.addText("The State save/restore has failed. Please try again.", "Error");
            dialogFragment.show(getFragmentManager(), "error");
        }

        // Both flags are cleared on every call, so any result dialog is shown once, on the first
        // dataset 11 after the restart.
        preferencesHelper.setBooleanPreference("com.welritor.IntellusControl.viewmodels.FirmwareUpdaterestartedAfterFileCommand", false, this);
        preferencesHelper.setBooleanPreference("com.welritor.IntellusControl.viewmodels.FirmwareUpdateupdatingFirmware", false, this);


    }

    /**
     * Shows the maintenance dialog only when the app's reminder setting is on and
     * ChamberMaintenance reports that maintenance is due. It uses the framework fragment manager,
     * as the update dialogs do.
     */
    private void showMaintenanceSchedule() {

        ChamberMaintenance maintenance = new ChamberMaintenance();
        if(getApp().getMaintenanceRemindersFlag() && maintenance.isMaintenanceNeeded(this)){
            MaintenanceDialogFragment fragment = new MaintenanceDialogFragment();
            fragment.setup(maintenance);
            fragment.show(getFragmentManager(), "maintenance");
        }
    }

    @Override
    protected void onResume() {

        // setupUI must run first so the widget fields are bound before fresh data for datasets 8
        // and 13 comes back.
        super.onResume();

        setupUI();

        getApp().sendReadRequest(8, 3);
        getApp().sendReadRequest(13, 1);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Rebinds the fixed widgets and refills them from the cache in the order 1, 8, 10, 13, 14, 15.
     * The dataset 8 call here runs before configureDynamicInputs, so on a fresh resume
     * scrollAdapter may still be null or emptied, and input pages are filled by the second
     * updateControl at the end of configureDynamicInputs.
     */
    protected void setupUI(){

        FragmentManager fragmentManager = getSupportFragmentManager();
        clockWidget = (StatusWidgetFragment) fragmentManager.findFragmentById(R.id.activity_main_intellus_clock);
        modeWidget = (ModeStatusWidgetFragment) fragmentManager.findFragmentById(R.id.activity_main_mode_widget);
        lightsWidget = (LightStatusWidgetFragment) fragmentManager.findFragmentById(R.id.activity_main_light_widget);
        alertWidget = (AlertStatusWidgetFragment) fragmentManager.findFragmentById(R.id.activity_main_alert);
        clockWidget.setType(getString(R.string.status_time_type));
        lightsWidget.setType(getString(R.string.status_light_type));

        // Stays disabled until updateLights receives lights data and enables it again.
        lightsWidget.setEnabled(false);

        // Any exception while reading cached data is logged, and the inputs and the graph are still
        // set up after the try block.
        try {

            DatasetViewModel cachedLightsDataset = getApp().getCachedDataset(1);
            if(cachedLightsDataset != null){
                updateLights(cachedLightsDataset);
            }

            DatasetViewModel cachedControlDataset = getApp().getCachedDataset(8);
            if(cachedControlDataset != null){
                updateControl(cachedControlDataset);
            }

            DatasetViewModel cachedAlarmDataset = getApp().getCachedDataset(10);
            if(cachedAlarmDataset != null){
                updateAlarms(cachedAlarmDataset);
            }

            DatasetViewModel cachedClockDataset = getApp().getCachedDataset(13);
            if(cachedClockDataset != null){
                updateClock(cachedClockDataset);
            }

            DatasetViewModel cachedModeDataset = getApp().getCachedDataset(14);
            if(cachedModeDataset != null){
                updateMode(cachedModeDataset);
            }

            DatasetViewModel cachedMiscDataset = getApp().getCachedDataset(15);
            if (cachedMiscDataset != null){
                updateMisc(cachedMiscDataset);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in parsing", e);
        }

        // The pager is rebuilt on every resume because onPause empties the adapter's fragments.
        configureDynamicInputs();
        updateGraph();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        sendRequests();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back opens the login activity, and the event is still passed to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            openLoginActivity();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Each call asks the app for one dataset id, with the second argument passed through as given.
     * Dataset 84 is requested only while nothing is cached for it, so once it is cached it is not
     * fetched again.
     */
    protected void sendRequests(){
        getApp().sendReadRequest(1, 3);
        getApp().sendReadRequest(8, 3);
        getApp().sendReadRequest(10, 3);
        getApp().sendReadRequest(23, 1);
        getApp().sendReadRequest(13,1);
        getApp().sendReadRequest(28, 1); // defrost settings
        getApp().sendReadRequest(14, 1);
        getApp().sendReadRequest(15,1);
        getApp().sendReadRequest(72, 1);
        getApp().sendReadRequest(25, 1);
        getApp().sendReadRequest(12, 1);
        getApp().sendReadRequest(74, 1);
        getApp().sendReadRequest(11, 1);
        if (null == getApp().getCachedDataset(84)){
            getApp().sendReadRequest(84, 1);
        }
    }


    /**
     * Builds one pager page per input. Temperature, humidity and auxiliary pages always exist, and
     * inputs 4 to 7 get pages only when enabled. The tags added here must match the widget types
     * that updateControl passes to mapInputValues. For example, with inputs 4 and 6 enabled the
     * tags are temperature, humidity, auxiliary, input4 and input6, which gives five pages.
     */
    private void configureDynamicInputs(){

        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_main_view_pager);

        ChamberConfiguration config = new ChamberConfiguration(this);
        ChamberConfiguration.Inputs inputs = config.getInputs();

        ArrayList<String> tags = new ArrayList<>();
        ArrayList<Bundle> arguments = new ArrayList<>();

        tags.add("temperature");
        String units;
        // A units value of 0 selects Celsius; any other value selects Fahrenheit.
        if(config.getUnits() == 0){
            units = getString(R.string.label_units_celcius);
        } else {
            units = getString(R.string.label_units_farenheit);
        }
        boolean inputOneEnabled = inputs.isEnabled(1);
        // Values start as a single space and are replaced once control data is mapped onto the
        // page.
        Bundle bundle = StatusWidgetFragment.makeArguments(R.drawable.temp_icon_white, " ", units, " ", config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input1Name"), inputOneEnabled);
        arguments.add(bundle);


        tags.add("humidity");
        boolean inputTwoEnabled = inputs.isEnabled(2);
        // Input 2 shows the humidity icon unless it is an RTD input, in which case it shows the
        // temperature icon.
        int iconResource = R.drawable.rain_icon;
        if (inputs.isRTD(2)){
            iconResource = R.drawable.temp_icon_white;
        }
        bundle = StatusWidgetFragment.makeArguments(iconResource, " ", getString(R.string.label_units_humidity), " ", config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input2Name"), inputTwoEnabled);
        arguments.add(bundle);


        tags.add("auxiliary");
        String auxName;
        boolean auxEnabled = false;
        String auxUnits;
        String auxCurrentValue;
        // A disabled auxiliary input still gets a page, showing "N/A" with no icon (resource 0)
        // and marked disabled.
        if (inputs.isEnabled(3)){
            auxEnabled = true;

            auxUnits = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits");
            auxCurrentValue = " ";
            if (inputs.isRTD(3)){
                iconResource = R.drawable.temp_icon_white;
            } else {
                iconResource = getIconBasedOnUnits(auxUnits);
            }
        } else {
            auxUnits = " ";
            auxCurrentValue = "N/A";
            iconResource = 0;
        }
        auxName = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input3Name");
        bundle = StatusWidgetFragment.makeArguments(iconResource, auxCurrentValue, auxUnits, " ", auxName, auxEnabled);
        arguments.add(bundle);

        // setup inputs 4 - 7 as needed
        if (inputs.isEnabled(4)){
            String tag = "input4";
            tags.add(tag);
            String inputUnits = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units");
            if (inputs.isRTD(4)){
                iconResource = R.drawable.temp_icon_white;
            } else {
                iconResource = getIconBasedOnUnits(inputUnits);
            }

            bundle = StatusWidgetFragment.makeArguments(iconResource, " ", inputUnits, " ",
                    config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Name"), true);
            arguments.add(bundle);
        }

        if (inputs.isEnabled(5)){
            String tag = "input5";
            tags.add(tag);
            String inputUnits = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units");
            if (inputs.isRTD(5)){
                iconResource = R.drawable.temp_icon_white;
            } else {
                iconResource = getIconBasedOnUnits(inputUnits);
            }

            bundle = StatusWidgetFragment.makeArguments(iconResource, " ", inputUnits, " ",
                    config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Name"), true);
            arguments.add(bundle);
        }

        if (inputs.isEnabled(6)){
            String tag = "input6";
            tags.add(tag);
            String inputUnits = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units");
            if (inputs.isRTD(6)){
                iconResource = R.drawable.temp_icon_white;
            } else {
                iconResource = getIconBasedOnUnits(inputUnits);
            }

            bundle = StatusWidgetFragment.makeArguments(iconResource, " ", inputUnits, " ",
                    config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Name"), true);
            arguments.add(bundle);
        }

        if (inputs.isEnabled(7)){
            String tag = "input7";
            tags.add(tag);
            String inputUnits = config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units");
            if (inputs.isRTD(7)){
                iconResource = R.drawable.temp_icon_white;
            } else {
                iconResource = getIconBasedOnUnits(inputUnits);
            }

            bundle = StatusWidgetFragment.makeArguments(iconResource, " ", inputUnits, " ",
                    config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Name"), true);
            arguments.add(bundle);
        }

        // With at least three tags, toArray allocates a correctly sized array, so the size-1 seed
        // array is never used as the result.
        String[] tagArray = tags.toArray(new String[1]);
        Bundle[] argumentArray = arguments.toArray(new Bundle[1]);
        scrollAdapter = new StatusWidgetPagerAdapter(getSupportFragmentManager(), tagArray, argumentArray);
        viewPager.setAdapter(scrollAdapter);

        // refresh the input widgets from the cached control dataset when the user starts dragging the pager
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 1 is ViewPager's dragging state, so the refresh fires when a drag starts,
                // not when a page settles.
                if(state == 1){
                    updateControl(getApp().getCachedDataset(8));
                }

            }
        });


        // Fills the newly created pages at once instead of waiting for the next dataset 8.
        DatasetViewModel cachedControlDataset = getApp().getCachedDataset(8);
        if(cachedControlDataset != null){
            updateControl(cachedControlDataset);
        }
    }

    private int getIconBasedOnUnits(String units){
        // Delegates to the static version using this activity to resolve the strings.
        return getIconBasedOnUnits(this, units);
    }

    // picks the widget icon that matches the given units label
    public static int getIconBasedOnUnits(Context context, String units){

        // Matching is exact string equality against the localized unit labels. Any of the three
        // light labels gives the light icon, the humidity label gives the rain icon, and either
        // temperature label gives the temperature icon. Any other text, including null, keeps the
        // auxiliary icon.
        int iconResource = R.drawable.aux_icon;
        if (context.getString(R.string.label_units_uml).equals(units)
                || context.getString(R.string.label_units_µml).equals(units)
                || context.getString(R.string.label_units_µML).equals(units)){
            iconResource = R.drawable.light_icon;
        } else if (context.getString(R.string.label_units_humidity).equals(units)) {
            iconResource = R.drawable.rain_icon;
        } else if (context.getString(R.string.label_units_celcius).equals(units)
                || context.getString(R.string.label_units_farenheit).equals(units)){
            iconResource = R.drawable.temp_icon_white;
        }
        return iconResource;
    }


    private void setBrandingOrLimit2Visibility() {
        ChamberConfiguration config = new ChamberConfiguration(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Generation 2 and above gets a LIMIT 2 reading widget with an empty value; earlier
        // generations get the branding widget. Both use the tag "limit2", and updateMisc only
        // updates the fragment when it is a StatusWidgetFragment.
        if(config.getGeneration() >= 2){
            StatusWidgetFragment limit2 = new StatusWidgetFragment();
            Bundle limit2Arguments = makeLimit2Arguments(config, "");
            limit2.setArguments(limit2Arguments);
            fragmentTransaction.replace(R.id.activity_main_branding_or_limit2_holder, limit2, "limit2");
        } else {
            BrandingStatusWidgetFragment branding = new BrandingStatusWidgetFragment();
            fragmentTransaction.replace(R.id.activity_main_branding_or_limit2_holder, branding, "limit2");
        }
        fragmentTransaction.commit();
    }

    /**
     * Builds the LIMIT 2 widget arguments with the given value as its current reading, using the
     * same 0-means-Celsius rule as the temperature page.
     */
    protected Bundle makeLimit2Arguments(ChamberConfiguration config, String value){
        String units;
        if(config.getUnits() == 0){
            units = getString(R.string.label_units_celcius);
        } else {
            units = getString(R.string.label_units_farenheit);
        }
        return StatusWidgetFragment.makeArguments(R.drawable.temp_icon_white, value, units, null, "LIMIT 2", true);
    }

    @Override
    protected void onPause() {
        // Clears the pager's fragments before the superclass pauses; setupUI recreates them on the
        // next resume.
        if (scrollAdapter != null){
            scrollAdapter.empty(getSupportFragmentManager());
        }
        super.onPause();
    }

    @Override
    public void refresh() {
        // A refresh simply repeats the full set of dataset requests.
        sendRequests();
    }

    @Override
    public void receiveDataSet(DatasetViewModel controller) {
        // The base class sees every dataset, including failed or null ones, before this method
        // filters them out.
        super.receiveDataSet(controller);

        if(controller == null || !controller.success()){
            return;
        }
        switch (controller.getDatasetId()){
            case 8:
                updateControl(controller);
                break;
            case 42:
                // Dataset 42 redraws only if more than 1000 ms have passed since the last redraw.
                // For example, redraws at 0 ms and 1200 ms go through, while one at 600 ms is
                // skipped. Because the comparison is strict, a gap of exactly 1000 ms is also
                // skipped. Dataset 43 always redraws.
                if (System.currentTimeMillis() - timeOfLastGraphUpdate > minimumTimeInMsBetweenGraphUpdates) {
                    updateGraph();
                }
                break;
            case 10:
                updateAlarms(controller);
                break;
            case 43:
                updateGraph();
                break;
            case 13:
                updateClock(controller);
                break;
            case 14:
                updateMode(controller);
                break;
            case 1:
                updateLights(controller);
                break;
            case 15:
                updateMisc(controller);
                break;
            case 11:
                checkForUpdateErrors(controller);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the PV_1 column from the MinuteRecords table and pushes it as a single blue
     * temperature series into the graph widget, together with the 24-hour time setting. The
     * timestamp is taken before the query, so the dataset 42 throttle counts from when a redraw
     * starts.
     */
    private void updateGraph(){

        Log.i(TAG, "Update graph");

        DatalogDatabase database = DatalogDatabase.getWriteableDatabase(this);
        timeOfLastGraphUpdate = System.currentTimeMillis();

        ArrayList<String> columns = new ArrayList<>();
        columns.add("PV_1");
        List minuteRecords = database.getRecordsFromTable("MinuteRecords", columns, 1);

        Log.i(TAG, "updateGraph: number of datalog records: " + minuteRecords.size());

        GraphDataSet graphDataSet = new GraphDataSet();
        String label = "Temp Input Process";
        int colorInt = Color.BLUE;

        String seriesYTag = "PV_1";
        String yLabel = "Temperature";
        graphDataSet.setSeries(label, GraphDataSeries.makeSeriesFromDatalogRecords(yLabel, colorInt, GraphDataSeries.TEMPERATURE, minuteRecords, seriesYTag));


        Bundle args = GraphFragment.makeArgs(graphDataSet, getApp().getUse24HourTime());
        FragmentManager fragmentManager = getSupportFragmentManager();
        GraphStatusWidgetFragment graphWidget = (GraphStatusWidgetFragment) fragmentManager.findFragmentById(R.id.activity_main_graph);
        graphWidget.setArgumentsPostCreate(args);

    }

    private void updateClock(DatasetViewModel clockData){
        ChamberConfiguration configuration = new ChamberConfiguration(this);
        TimeUnit timeUnit;
        // Step type 0 shows the controller's wall-clock time, formatted according to the 24-hour
        // setting. Other step types show the time left in the current step, or a zero-argument
        // TimeUnit when the cached mode status reports mode type 0.
        if(configuration.getStepType() == 0){
            timeUnit = new TimeUnit(clockData, "SYS_Current_Time");
            boolean use24HrTime = getApp().getUse24HourTime();
            String timeValueString = timeUnit.getTimeString(use24HrTime).trim();
            String timeUnitsString = timeUnit.getPeriodString(use24HrTime);
            clockWidget.setCurrentValue(timeValueString);
            clockWidget.setUnitsLabel(timeUnitsString);
        } else {
            ModeStatus modeStatus = new ModeStatus(getApp().getCachedDataset(14));
            if(modeStatus.getModeType() == 0){
                timeUnit = new TimeUnit();
            } else {
                timeUnit = new TimeUnit(clockData, "ELAP_Step_Time_Remaining");
            }
            // Hours are zero-padded to three digits, and minutes are rounded up when any seconds
            // remain. For example, 2 h 14 m 30 s shows "002 h" and "15 m", while 2 h 14 m 0 s
            // shows "15" only if seconds are non-zero, so it shows "14 m".
            String timeValueString = String.format("%03d h", timeUnit.getHour());

            int estimatedMinutes = timeUnit.getSecond() == 0 ? timeUnit.getMinute() : timeUnit.getMinute() + 1;
            String timeUnitsString = String.format("%02d m", estimatedMinutes);
            clockWidget.setCurrentValue(timeValueString);
            clockWidget.setUnitsLabel(timeUnitsString);
        }
    }

    /**
     * Pushes each of inputs 1 to 7 to the pager page with the matching tag, then passes the same
     * input status to the mode widget. The mode widget is looked up fresh from the fragment
     * manager, so this works even before setupUI has set the field.
     */
    private void updateControl(DatasetViewModel inputController){
        ChamberConfiguration config = new ChamberConfiguration(this);
        InputsStatus inputStatus = new InputsStatus(inputController, config);

        mapInputValues(inputStatus, 1, "temperature");
        mapInputValues(inputStatus, 2, "humidity");
        mapInputValues(inputStatus, 3, "auxiliary");
        mapInputValues(inputStatus, 4, "input4");
        mapInputValues(inputStatus, 5, "input5");
        mapInputValues(inputStatus, 6, "input6");
        mapInputValues(inputStatus, 7, "input7");

        ModeStatusWidgetFragment modeWidget = getModeWidget();

        if(modeWidget != null){
            modeWidget.updateStatus(inputStatus);
        }



    }

    private ModeStatusWidgetFragment getModeWidget(){
        return (ModeStatusWidgetFragment) getSupportFragmentManager().findFragmentById(R.id.activity_main_mode_widget);
    }


    /**
     * Returns quietly when the input is absent or the pager is not built. A null or empty present
     * value or set point leaves the widget's previous text in place and only logs a warning.
     */
    private void mapInputValues(InputsStatus inputStatus, int inputIndex, String widgetType){
        InputsStatus.Input input = inputStatus.getInput(inputIndex);
        if (input != null){
            if (scrollAdapter == null){
                return;
            }
            StatusWidgetFragment temperatureWidget = scrollAdapter.findFragmentByTag(widgetType);

            if (temperatureWidget != null){

                String currentValue = input.getPresentValue();
                if(currentValue != null && !currentValue.isEmpty()){
                    temperatureWidget.setCurrentValue(input.getPresentValue());
                } else {
                    Log.w(TAG, "present value empty");
                }
                String setPointValue = input.getSetPoint();
                if(setPointValue != null && !setPointValue.isEmpty()){
                    temperatureWidget.setSetPointValue(input.getSetPoint());
                } else {
                    Log.w(TAG, "set point empty");
                }
            } else {
                Log.w(TAG, "frag not found");
            }
        }
    }

    private void updateMode(DatasetViewModel controller){
        // Only dataset 14 is handled; setupUI and receiveDataSet already pass only that id here.
        if (controller.getDatasetId() == 14) {
            ModeStatus modeStatus = new ModeStatus(controller);
            // The field widget gets the mode initials and compact text, and the freshly looked-up
            // widget receives the full mode status.
            this.modeWidget.setCurrentValue(modeStatus.getModeInitials());
            this.modeWidget.setTargetValue(modeStatus.getCompactModeString());

            ModeStatusWidgetFragment modeWidget = getModeWidget();

            if (modeWidget != null){
                modeWidget.updateStatus(modeStatus);
            }

            ChamberConfiguration configuration = new ChamberConfiguration(this);

            // The defrost state is only updated when the dataset 1 temperature is below the
            // threshold, so once the temperature rises above it, the widget keeps its last defrost
            // flag.
            if (configuration.isDefrostEnabled()){
                // Defrost evaluation needs the cached defrost settings (28) and control data (8),
                // and is skipped if either has not arrived yet.
                DatasetViewModel defrost = getApp().getCachedDataset(28);
                DatasetViewModel main = getApp().getCachedDataset(8);

                if (defrost != null && main != null){
                    DefrostStatus defrostStatus = new DefrostStatus(defrost);
                    InputsStatus inputsStatus = new InputsStatus(main, configuration);
                    double temperature;
                    try {
                        temperature = Double.parseDouble(inputsStatus.getInput(1).getPresentValue());
                    } catch (NumberFormatException | NullPointerException e) {
                        // A missing, empty or non-numeric present value leaves the defrost flag as
                        // it was.
                        Log.w(TAG, "present value not a number", e);
                        return;
                    }

                    // The comparison is strict: with a threshold of 5.0, a temperature of 4.9
                    // re-evaluates the flag against the cached current time from dataset 13, while
                    // 5.0 leaves it unchanged. modeWidget here is the local lookup, not the field.
                    if (temperature < defrostStatus.getDefrostActiveThreshold()){
                        TimeUnit timeUnit = new TimeUnit(getApp().getCachedDataset(13), "SYS_Current_Time");
                        if (modeWidget != null){
                            modeWidget.setDefrostActive(defrostStatus.isDefrostActive(timeUnit));
                        }
                    }
                }
            }
        }
    }

    /**
     * A set alarm shows its two text lines on the alert widget; otherwise the widget is cleared.
     */
    private void updateAlarms(DatasetViewModel alarmData){

        AlarmStatus alarmStatus = new AlarmStatus(alarmData);

        if(alarmStatus.isAlarmSet()){
            alertWidget.setAlarm(alarmStatus.firstLine(), alarmStatus.secondLine());
        } else {
            alertWidget.clearAlarm();
        }
    }

    /**
     * The light state combines the lights dataset, the configured outputs and the cached dataset
     * 8. Enabling the widget here reverses the disabled state set in setupUI.
     */
    private void updateLights(DatasetViewModel lightsData) {
        ChamberConfiguration configuration = new ChamberConfiguration(this);
        Outputs outputs = configuration.getOutputs();
        LightsStatus lightsStatus = new LightsStatus(lightsData, outputs);

        LightsStatus.LightState lightsState = lightsStatus.getLightState(this, configuration, getApp().getCachedDataset(8));
        lightsWidget.setLights(lightsState);
        lightsWidget.setEnabled(true);

        LightStatusWidgetFragment lightWidget = (LightStatusWidgetFragment) getSupportFragmentManager().findFragmentById(R.id.activity_main_light_widget);
        if (lightWidget != null){
            lightWidget.updateStatus(lightsStatus);
        }
    }

    private void updateMisc(DatasetViewModel miscData){
        // The LIMIT 2 widget's whole argument bundle is rebuilt around the new reading. Nothing
        // happens without a valid Limit2_PV tag or when the "limit2" fragment is not a
        // StatusWidgetFragment.
        if (miscData.hasValidTag("Limit2_PV")){
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("limit2");

            if (fragment instanceof StatusWidgetFragment){
                ChamberConfiguration chamberConfiguration = new ChamberConfiguration(this);
                String pv = miscData.getParameter("Limit2_PV").getValue();
                Bundle bundle = makeLimit2Arguments(chamberConfiguration, pv);

                ((StatusWidgetFragment) fragment).setArgumentPostCreate(bundle);
            }
        }
    }

    /**
     * Dismissing an update result dialog needs no follow-up here, because checkForUpdateErrors has
     * already cleared its flags.
     */
    @Override
    public void onAcknowledged() {

    }
}
