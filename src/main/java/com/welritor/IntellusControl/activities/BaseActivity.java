/*
 * Gives every screen its shared frame and its part in the data flow. A subclass sets its layout
 * and title ids and then calls onCreate, which builds the content and, when a drawer id is set,
 * the navigation drawer. While resumed, the screen is the application's DatasetReceiver. Every
 * reply updates the connection indicator, alarm readings (dataset 10) drive the alarm dialog and
 * tone, and each realtime reading (43) sends a batch of datalog requests (42) whose replies are
 * stored. A main-thread handler checks for inactivity once a second. The alarm set and the tone
 * are static, so they carry over from one screen to the next.
 */
package com.welritor.IntellusControl.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.welritor.IntellusControl.BuildConfig;
import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.NavDrawerListClickListener;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.ExpandableListAdapter;
import com.welritor.IntellusControl.datalog.DatalogDatabase;
import com.welritor.IntellusControl.datalog.DatalogRecord;
import com.welritor.IntellusControl.debug.PercivalUncaughtExceptionHandler;
import com.welritor.IntellusControl.dialogs.AlarmDialogFragment;
import com.welritor.IntellusControl.dialogs.SwitchChamberDialogFragment;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.AlarmStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Base of every screen: content layout, title, navigation drawer, action bar menu, the replies
 * of the application (this screen is its DatasetReceiver while resumed), alarms and the
 * inactivity logout.
 */
public class BaseActivity extends FragmentActivity implements DatasetReceiver, AlarmDialogFragment.SilenceAlarmListener {

	/**
	 * Prefix of the intent extra keys below. EXPANDED_GROUP names the drawer group to open, and
	 * RESTRICT_NAVIGATION makes the menu hide the status and logout buttons.
	 */
	protected static final String KEY_PREFIX = "com.welritor.Intellus.BaseActivity.";
	public static final String REQUESTED_PAGE = KEY_PREFIX + "REQUESTED_PAGE";
	public static final String EXPANDED_GROUP = KEY_PREFIX + "EXPANDED_GROUP";
	public static final String SHOW_CONFIG_DIALOG = KEY_PREFIX + "SHOW_CONFIG_DIALOG";
	public static final String RESTRICT_NAVIGATION = KEY_PREFIX + "RESTRICT_NAVIGATION";

	/** Without a touch for this long a screen returns to the login screen. */
	protected static final long USER_ACTIVITY_TIMEOUT = 600000L;
	/**
	 * Period of timeoutCheck. The logout therefore comes at most about one second after the 600000
	 * ms (ten minute) timeout runs out.
	 */
	private static final long TIMEOUT_CHECK_PERIOD = 1000L;
	/**
	 * Tag the alarm dialog is shown under, so processAlarms can find an open one and update or
	 * dismiss it.
	 */
	private static final String ALARM_DIALOG_TAG = "alarmDialog";
	/** Datalog records asked for at one time, so the status readings queued behind them keep coming. */
	private static final int DATALOG_REQUESTS_AT_ONCE = 60;

	// Set by the subclasses before super.onCreate
	protected int layout_id;
	/**
	 * Zero means the screen has no drawer: onCreate skips setupDrawer and mDrawerLayout stays
	 * null.
	 */
	protected int drawer_layout_id;
	/**
	 * Id of the ExpandableListView inside the drawer; it is read only when drawer_layout_id is
	 * set.
	 */
	protected int nav_menu_id;
	/**
	 * Zero leaves the title alone in onCreate and makes updateChamberTitle start from an empty
	 * string.
	 */
	protected int title_string_id;

	/** The alarm set last shown, shared by the screens. */
	protected static AlarmStatus lastAlarm;
	/** The alarm tone, playing until the alarm is silenced or clears; shared by the screens. */
	private static MediaPlayer alarmTone;

	/**
	 * A subclass clears this to turn the inactivity logout off; processTimeout checks it on every
	 * tick.
	 */
	protected boolean enableUserActivityTimeout = true;
	/**
	 * Taken from the RESTRICT_NAVIGATION extra in onCreate and read by onPrepareOptionsMenu.
	 */
	protected boolean restrictNavigation;

	/**
	 * Null on screens without a drawer, which passToDrawerToggle and openNavigationDrawer check
	 * for.
	 */
	protected DrawerLayout mDrawerLayout;
	/**
	 * The switch-chamber dialog last opened from the menu, kept so configurationUpdated can end
	 * its progress display. It is null until that menu item is used.
	 */
	private SwitchChamberDialogFragment switchChamberDialog;

	/**
	 * Uses elapsedRealtime, so changes to the wall clock neither shorten nor stretch the timeout.
	 */
	private long lastInteraction;
	/** Whether the action bar shows the connection as working. */
	private boolean shownReading;
	/** Datalog records this screen asked for that have not come back yet. */
	private int datalogRequestsPending;
	/**
	 * Bound to the main looper, so timeoutCheck runs on the UI thread and can start the login
	 * screen directly.
	 */
	private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
	/**
	 * Posts itself again after each check, so the one posting in onResume keeps it running until
	 * onPause removes it.
	 */
	private final Runnable timeoutCheck = new Runnable() {
		@Override
		public void run() {
			processTimeout(SystemClock.elapsedRealtime());
			timeoutHandler.postDelayed(this, TIMEOUT_CHECK_PERIOD);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaced each time a screen is created; the default handler covers every thread in the
		// process that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new PercivalUncaughtExceptionHandler(getApplicationContext()));

		// layout_id must already be set by the subclass at this point.
		setContentView(layout_id);
		if (title_string_id != 0) {
			setTitle(title_string_id);
		}
		// Read before the menu is built, because onPrepareOptionsMenu depends on it.
		restrictNavigation = getIntent().getBooleanExtra(RESTRICT_NAVIGATION, false);

		if (drawer_layout_id != 0) {
			mDrawerLayout = (DrawerLayout) findViewById(drawer_layout_id);
			setupDrawer();
		}
	}

	private void setupDrawer() {
		ExpandableListView drawerList = (ExpandableListView) findViewById(nav_menu_id);
		String[] groups = getResources().getStringArray(R.array.navDrawerTopLevel);
		ChamberConfiguration config = new ChamberConfiguration(this);
		// The Program group lists the DLI entries only when the stored configuration enables DLI.
		// The choice is made once, at creation.
		String[] program = getResources().getStringArray(config.isDliEnabled() ? R.array.navDrawerChildren_Program : R.array.navDrawerChildrenNoDli_Program);
		String[] settings = getResources().getStringArray(R.array.navDrawerChildren_Settings);
		// Group 0 gets no children, and the children array is indexed by group, so
		// navDrawerTopLevel must have exactly three entries or the adapter goes out of bounds.
		drawerList.setAdapter(new ExpandableListAdapter(this, groups, new String[][] { {}, program, settings }));

		NavDrawerListClickListener listener = new NavDrawerListClickListener();
		drawerList.setOnChildClickListener(listener);
		drawerList.setOnGroupClickListener(listener);
		drawerList.setOnGroupExpandListener(listener);

		// A missing extra (-1) or an index outside the groups expands nothing.
		int group = getIntent().getIntExtra(EXPANDED_GROUP, -1);
		if (group >= 0 && group < groups.length) {
			drawerList.expandGroup(group);
		}

		// The home button is enabled so that passToDrawerToggle receives android.R.id.home.
		// getActionBar is null on a theme without an action bar.
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);
		}
	}

	/**
	 * The application holds the connection, the cached datasets and the flags that every screen
	 * reads.
	 */
	public IntellusControlApplication getApp() {
		return (IntellusControlApplication) getApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// From now on replies come to this screen instead of the one paused before it.
		getApp().setDatasetReceiver(this);
		// Replies to requests sent before the pause went to another screen
		datalogRequestsPending = 0;
		// Restarting the countdown on resume keeps time spent on other screens or in the
		// background from counting.
		resetInteractionTimeout();
		timeoutHandler.postDelayed(timeoutCheck, TIMEOUT_CHECK_PERIOD);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A paused screen never logs out; the next resume posts the check again.
		timeoutHandler.removeCallbacks(timeoutCheck);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch, key or trackball event restarts the countdown.
		resetInteractionTimeout();
	}

	protected void resetInteractionTimeout() {
		lastInteraction = SystemClock.elapsedRealtime();
	}

	/**
	 * Called every second while the screen is resumed, with SystemClock.elapsedRealtime().
	 */
	protected void processTimeout(long now) {
		// Strictly greater than the timeout: with a check every 1000 ms, the logout comes between
		// 600 and 601 seconds after the last touch.
		if (enableUserActivityTimeout && now - lastInteraction > USER_ACTIVITY_TIMEOUT) {
			openLoginActivity();
		}
	}

	@Override
	public void receiveDataSet(DatasetViewModel ds) {
		// Null replies are dropped before anything else, including the connection indicator.
		if (ds == null) {
			return;
		}
		// The application records the result and returns the reading state. The menu is rebuilt
		// only when that state differs from what it shows, not on every reply.
		boolean reading = getApp().setSuccessfullyReadData(ds.success());
		if (reading != shownReading) {
			shownReading = reading;
			invalidateOptionsMenu();
		}
		// Counted before the success check, so a failed datalog reply also frees its place. It is
		// floored at zero because onResume clears the count while replies to earlier requests may
		// still arrive.
		if (ds.getDatasetId() == 42 && datalogRequestsPending > 0) {
			datalogRequestsPending--;
		}
		// Failed replies stop here: they show the error toast and are neither timestamped nor
		// processed.
		if (!ds.success()) {
			doErrorToast(ds);
			return;
		}
		getApp().setLastSuccessfulCmdMillis(System.currentTimeMillis());
		switch (ds.getDatasetId()) {
			case 10:
				// processAlarms compares each alarm reading with the last one.
				processAlarms(new AlarmStatus(ds));
				break;
			case 42:
				storeDatalogRecord(ds);
				break;
			case 43:
				// A realtime reading is the trigger for catching up the datalog.
				requestDatalogRecords();
				break;
		}
	}

	/**
	 * Each realtime reading (dataset 43, once a minute) asks the controller for the datalog
	 * records (dataset 42) missing from the window getDatalogUpdatePeriod() names, newest first,
	 * one request a slot, unless records asked for before are still on their way.
	 */
	private void requestDatalogRecords() {
		// One batch at a time: until every reply of the last batch is in, later readings request
		// nothing.
		if (datalogRequestsPending > 0) {
			return;
		}
		DatalogDatabase db = DatalogDatabase.getWriteableDatabase(this);
		Calendar now = Calendar.getInstance();
		db.cleanTable(DatalogDatabase.TABLE_MINUTE_RECORDS, now);
		int command = new ChamberConfiguration(this).getGen2Variant() == 1 ? 17 : 16;
		Calendar[] slots = db.getTimesNeededToFillTable(DatalogDatabase.TABLE_MINUTE_RECORDS, now, getDatalogUpdatePeriod(), this);
		// Newest first, so when more than 60 slots are missing the most recent are asked for now
		// and the older ones on a later reading.
		Arrays.sort(slots, Collections.reverseOrder());
		// Example: 200 missing slots give 60 requests and datalogRequestsPending 60. The next
		// batch waits for all 60 replies, successful or not.
		for (int i = 0; i < slots.length && i < DATALOG_REQUESTS_AT_ONCE; i++) {
			Calendar slot = slots[i];
			Bundle request = new Bundle();
			// Day is a four-digit year followed by a two-digit month and day, with no separators.
			// %< reuses the same Calendar, and Locale.US keeps the digits ASCII whatever the
			// device locale.
			request.putParcelable("Day", new DatasetParameter("Day", String.format(Locale.US, "%tY%<tm%<td", slot)));
			// Minute uses the 24-hour clock, e.g. 14:05 for five past two in the afternoon.
			request.putParcelable("Minute", new DatasetParameter("Minute", String.format(Locale.US, "%tH:%<tM", slot)));
			getApp().sendWriteMessage(request, 42, command);
			// One increment per request sent, matching the one decrement per dataset 42 reply in
			// receiveDataSet.
			datalogRequestsPending++;
		}
	}

	/**
	 * Stores a datalog record; one without data points is kept as an invalid record of the slot
	 * the reply names.
	 */
	private void storeDatalogRecord(DatasetViewModel ds) {
		// A reply without a valid Data tag is dropped and no record is stored.
		if (!ds.hasValidTag("Data")) {
			return;
		}
		// slot stays null unless the reply names both Day and Minute.
		Bundle slot = null;
		if (ds.hasValidTag("Day") && ds.hasValidTag("Minute")) {
			slot = new Bundle();
			slot.putParcelable("Day", ds.getParameter("Day"));
			slot.putParcelable("Minute", ds.getParameter("Minute"));
		}
		DatalogRecord record = DatalogRecord.getInstance(ds.getParameter("Data").getValue(), slot);
		DatalogDatabase.getWriteableDatabase(this).insertRecordIntoTable(DatalogDatabase.TABLE_MINUTE_RECORDS, record);
	}

	/**
	 * Shows a new set of alarms once; a dialog already shown follows the changes.
	 */
	private void processAlarms(AlarmStatus status) {
		// lastAlarm is static, so a screen opened later does not show the same alarm set again.
		// equals decides what counts as a change.
		if (lastAlarm != null && status.equals(lastAlarm)) {
			return;
		}
		lastAlarm = status;
		// The lookup uses this screen's fragment manager, so only a dialog shown from this screen
		// is found.
		AlarmDialogFragment shown = (AlarmDialogFragment) getSupportFragmentManager().findFragmentByTag(ALARM_DIALOG_TAG);
		// Cleared alarms: check icon, tone off and any open dialog closed.
		// dismissAllowingStateLoss is used because replies can arrive after the screen's state is
		// saved.
		if (!status.isAlarmSet()) {
			getApp().setAlarmIcon(R.drawable.check);
			stopAlarmTone();
			if (shown != null) {
				shown.dismissAllowingStateLoss();
			}
		} else {
			getApp().setAlarmIcon(R.drawable.alarms_icon_active);
			// startAlarmTone returns early when a tone is already playing, so a changed alarm set
			// does not restart it.
			startAlarmTone();
			// A dialog whose view exists takes the new alarms in place; otherwise a new dialog is
			// shown.
			if (shown != null && shown.getView() != null) {
				shown.updateAlarms(AlarmDialogFragment.makeArgs(status));
			} else if (!isFinishing()) {
				// Nothing is shown on a finishing screen, e.g. after openLoginActivity has called
				// finish.
				AlarmDialogFragment.newInstance(status).show(getSupportFragmentManager(), ALARM_DIALOG_TAG);
			}
		}
		// The rebuilt menu picks up the new alarm icon in onPrepareOptionsMenu.
		invalidateOptionsMenu();
	}

	@Override
	public void onSilenceAlarm() {
		// Silencing resets only the icon and the tone. lastAlarm is kept, so the same alarm set
		// brings back neither dialog nor tone; only a changed set does.
		getApp().setAlarmIcon(R.drawable.check);
		stopAlarmTone();
		invalidateOptionsMenu();
	}

	/**
	 * With alarm sounds on, plays the tone chosen in the alarm settings (else the device's alarm
	 * sound) over and over until the alarm is silenced or clears.
	 */
	private void startAlarmTone() {
		// alarmTone is static, so only one tone plays across all screens.
		if (alarmTone != null || !getApp().getAlarmSoundsEnabled()) {
			return;
		}
		String path = getApp().getAlarmTonePath();
		// A null stored path means no tone was chosen, and the device's default alarm sound is
		// used.
		Uri tone = path != null ? Uri.parse(path) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		MediaPlayer player = new MediaPlayer();
		try {
			// Alarm usage is set before the data source and prepare, so playback uses the alarm
			// stream.
			player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
			player.setDataSource(getApplicationContext(), tone);
			player.setLooping(true);
			// prepare runs synchronously. The player is kept only after start succeeds.
			player.prepare();
			player.start();
			alarmTone = player;
		} catch (Exception e) {
			// On any failure the player is released and alarmTone stays null, so the next changed
			// alarm set tries again.
			Log.w("BaseActivity", "alarm tone " + tone + " does not play", e);
			player.release();
		}
	}

	/**
	 * Static, so a tone started on one screen can be stopped from any other. The player is
	 * released, and a new one is built next time.
	 */
	private static void stopAlarmTone() {
		if (alarmTone != null) {
			alarmTone.release();
			alarmTone = null;
		}
	}

	/**
	 * The default answer to a failed dataset: its error text as a toast.
	 */
	protected void doErrorToast(DatasetViewModel ds) {
		String message = ds.errorMessage();
		// A null or empty error text shows nothing.
		if (message != null && message.length() > 0) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void connectionReady() {
		// The rebuilt menu recomputes the connection icon and the title text.
		invalidateOptionsMenu();
	}

	@Override
	public void configurationUpdated() {
		// The title shows the new chamber name, and a switch-chamber dialog opened from this
		// screen ends its progress display.
		updateChamberTitle();
		if (switchChamberDialog != null) switchChamberDialog.dismissProgress();
	}

	/**
	 * Does nothing in this class.
	 */
	public void refresh() {
	}

	/**
	 * Package-private and overridable, so screens in this package can set the window of records
	 * that requestDatalogRecords fills.
	 */
	int getDatalogUpdatePeriod() {
		return DatalogDatabase.PERIOD_6_HOURS;
	}

	/**
	 * Shows the stored chamber's name beside the screen's title.
	 */
	protected void updateChamberTitle() {
		// Read from the stored configuration on every call.
		String name = new ChamberConfiguration(this).getParameter("com.welritor.IntellusControl.ChamberConfiguration.name");
		String title = title_string_id != 0 ? getString(title_string_id) : "";
		// Example: title Status with chamber A gives "Status - A"; a missing or empty name leaves
		// the plain title.
		setTitle(name == null || name.isEmpty() ? title : title + " - " + name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The icon comes from the application, so every screen shows the same alarm state.
		MenuItem alerts = menu.findItem(R.id.action_alerts);
		if (alerts != null) {
			alerts.setIcon(getApp().getAlarmIcon());
		}
		MenuItem title = menu.findItem(R.id.action_title);
		if (title != null) {
			// Resynced here, so receiveDataSet compares against what the menu actually shows.
			shownReading = getApp().getSuccessfullyReading();
			// True only for a USB connection type with no USB device attached. That case shows
			// usb_not_connected; every other non-reading case shows waiting_to_connect.
			boolean usbMissing = "USB".equals(new ChamberConfiguration(this).getParameter(ChamberConfiguration.CONNECTION_TYPE)) && !getApp().isConnectedViaUSB();
			title.setIcon(shownReading ? R.drawable.connected_indicator : R.drawable.disconnected_indicator);
			title.setTitle(shownReading ? getTitle() : getString(usbMissing ? R.string.usb_not_connected : R.string.waiting_to_connect));
		}
		// Opened from the login screen: no way past the login from here
		if (restrictNavigation) {
			hideStatusButton(menu);
			hideLogoutButton(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	protected void hideStatusButton(Menu menu) {
		hide(menu, R.id.action_status);
	}

	protected void hideLogoutButton(Menu menu) {
		hide(menu, R.id.action_authentication);
	}

	private void hide(Menu menu, int id) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item goes to the drawer first. On screens without a drawer it falls through the
		// other ids to super.
		if (passToDrawerToggle(item)) {
			return true;
		}
		int id = item.getItemId();
		if (id == R.id.action_status) {
			launchActivityByName(NavDrawerListClickListener.NAME_STATUS);
		} else if (id == R.id.action_authentication) {
			openLoginActivity();
		} else if (id == R.id.action_chambers) {
			Intent intent = new Intent(this, ChamberManagementActivity.class);
			// A chamber screen opened from the login screen inherits the restriction, so it also
			// hides status and logout.
			intent.putExtra(RESTRICT_NAVIGATION, this instanceof LoginActivity);
			startActivity(intent);
		} else if (id == R.id.action_switch) {
			(switchChamberDialog = new SwitchChamberDialogFragment()).show(getSupportFragmentManager(), "switchChamber");
		} else if (id == R.id.action_alerts) {
			// Uses the application's cached alarm reading. The dialog opens only if that reading
			// succeeded and has an alarm set; otherwise the tap does nothing.
			DatasetViewModel alarms = getApp().getCachedDataset(10);
			if (alarms != null && alarms.success() && new AlarmStatus(alarms).isAlarmSet()) {
				AlarmDialogFragment.newInstance(new AlarmStatus(alarms)).show(getSupportFragmentManager(), ALARM_DIALOG_TAG);
			}
		} else if (id == R.id.action_logging) {
			PercivalUncaughtExceptionHandler.exportLogcat();
		} else if (id == R.id.action_version) {
			Toast.makeText(this, BuildConfig.VERSION_NAME, Toast.LENGTH_LONG).show();
		} else {
			// Unknown ids go to the framework; every handled id returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The home button opens and closes the drawer; returns whether the item was used.
	 */
	protected boolean passToDrawerToggle(MenuItem item) {
		if (item.getItemId() != android.R.id.home || mDrawerLayout == null) {
			return false;
		}
		// Toggles the drawer on the start edge.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else {
			openNavigationDrawer();
		}
		return true;
	}

	public void openNavigationDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.START);
		}
	}

	public void launchActivityByName(String name) {
		// Goes through the drawer's listener, so the menu and the drawer open screens the same
		// way.
		new NavDrawerListClickListener().launchActivity(this, name, -1);
	}

	public void openLoginActivity() {
		// A new task with only the login screen: Back leads to no screen behind the login
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// This screen finishes right away, and its onPause stops the timeout check.
		finish();
	}
}
