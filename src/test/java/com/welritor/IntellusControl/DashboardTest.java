/*
 * Starts a chamber on the StandInController before each test, logs in, and checks the main status
 * screen and what the drawer, menu, alarms, maintenance reminders, idle timeout, datalog and
 * connection upkeep do. Time moves only through minutes(), which advances the main looper's clock
 * past the once-a-minute poll and then pumps. host.waitFor then polls for up to WAIT real
 * milliseconds until the replies' effects show. Setting a controller value and calling minutes()
 * is how a new reading reaches the screens. Menu state is read from a freshly built menu, and
 * dialog buttons are found by their text.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welritor.IntellusControl.activities.AlarmSettingActivity;
import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.activities.MainActivity;
import com.welritor.IntellusControl.datalog.DatalogDatabase;
import com.welritor.IntellusControl.datalog.DatalogRecord;
import com.welritor.IntellusControl.debug.PercivalUncaughtExceptionHandler;
import com.welritor.IntellusControl.dialogs.AlarmDialogFragment;
import com.welritor.IntellusControl.fragments.status.StatusWidgetFragment;
import com.welritor.IntellusControl.graphing.GraphDataSet;
import com.welritor.IntellusControl.graphing.GraphFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The status screen and what every screen does (drawer, menu, alarms, logout, datalog, connection), from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * Prefix of the shared-preference keys the maintenance reminders use; each key is this prefix
	 * plus a field name such as lastCleanedEvaporator.
	 */
	private static final String MAINTENANCE = "com.welritor.IntellusControl.viewmodels.chamber.ChamberMaintenance.";
	/** Real milliseconds to wait for what the stand-in's replies bring (the tests share the machine). */
	private static final long WAIT = 60000;
	private final Host host = new Host();

	@Before
	public void start() throws Exception {
		// Every test starts with the chamber running; each test calls host.login() itself, after
		// setting any controller values the first poll should read.
		host.startChamber("Stand-in chamber");
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void statusTilesShowTheChamberAndFollowItsChanges() {
		// a reading with fewer decimals than the input's precision is shown as it comes
		host.controller.set("AI_Decimal_1", "0.01");
		host.login();
		// Apart from AI_Decimal_1, these texts come from controller values this test does not set,
		// and all of them must be visible at the same time.
		assertTrue(host.waitFor(() -> host.visibleTexts().containsAll(Arrays.asList(
				"TEMPERATURE", "23.4", "SP: 25.0", "HUMIDITY", "55", "SP: 60", "M", "Manual", "PARTIAL", "NO", "ALARMS", "LIMIT 2", "23.5")), WAIT));
		host.controller.set("PV_1", "24.1");
		// After PV_1 changes, one minute of looper time brings the next poll, and the tile must
		// then show 24.1.
		minutes(1);
		assertTrue(host.waitFor(() -> host.visibleTexts().contains("24.1"), WAIT));

		// a long press on the mode tile shows the set points
		Fragment mode = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.activity_main_mode_widget);
		mode.getView().performLongClick();
		// The set-point grid is a child fragment of the mode tile, found by its tag.
		assertTrue(host.waitFor(() -> mode.getChildFragmentManager().findFragmentByTag("modeGrid") != null, WAIT));
	}

	/** With defrost on, a temperature that is no number, logged too, leaves the status screen whole when it opens again. */
	@Test
	public void aTemperatureThatIsNoNumberLeavesTheStatusScreenWhole() {
		// Emptying the minute table first means any record found with ---- was logged by this
		// test.
		DatalogDatabase.getWriteableDatabase(host.app).cleanTable(DatalogDatabase.TABLE_MINUTE_RECORDS);
		host.controller.set("DFS_Enable", "Yes");
		host.controller.set("PV_1", "----");
		Activity main = host.login();
		// String.valueOf turns a missing value into the text null instead of throwing, and
		// startsWith accepts ---- followed by anything.
		assertTrue(host.waitFor(() -> records().stream().anyMatch(r -> String.valueOf(r.getValue("PV_1")).startsWith("----")), WAIT));
		// Logging out and back in opens the status screen again while the non-numeric reading is
		// already logged; the humidity tile must still fill in.
		shadowOf(main).clickMenuItem(R.id.action_authentication);
		host.logIn();
		assertTrue(host.waitFor(() -> host.visibleTexts().containsAll(Arrays.asList("HUMIDITY", "55", "SP: 60")), WAIT));
	}

	@Test
	public void aTileOpensTheDrawerWhoseEntryOpensItsScreen() {
		Activity main = host.login();
		DrawerLayout drawer = Host.find(main.getWindow().getDecorView(), DrawerLayout.class);
		// A click on a status tile is what opens the drawer.
		main.findViewById(R.id.status_widget_main_layout).performClick();
		// no frames are drawn here: the drawer slides in on computeScroll, which drawing calls
		assertTrue(host.waitFor(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.START);
		}, WAIT));
		ExpandableListAdapter entries = Host.find(drawer, ExpandableListView.class).getExpandableListAdapter();
		// Programs is group 1, whose children are counted next.
		assertEquals(Arrays.asList("Status", "Programs", "Settings"), Arrays.asList(entries.getGroup(0), entries.getGroup(1), entries.getGroup(2)));
		assertEquals(7, entries.getChildrenCount(1));   // no DLI entry: DLI is off
		// openFromDrawer returns the activity that the entry opens.
		assertTrue(host.openFromDrawer("Alarms") instanceof AlarmSettingActivity);
	}

	@Test
	public void menuOpensTheDrawerAndLogsOutAndTheLoginScreenHidesStatusAndLogout() {
		Activity main = host.login();
		DrawerLayout drawer = Host.find(main.getWindow().getDecorView(), DrawerLayout.class);
		// The home button opens the drawer, just as a tile click does.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(host.waitFor(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.START);
		}, WAIT));
		// menu() rebuilds the options menu from the activity, so these checks see what
		// onPrepareOptionsMenu sets at this moment.
		assertTrue(visible(main, R.id.action_status) && visible(main, R.id.action_authentication));
		shadowOf(main).clickMenuItem(R.id.action_authentication);
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, WAIT));
		assertFalse(visible(host.top(), R.id.action_status) || visible(host.top(), R.id.action_authentication));
	}

	@Test
	public void alarmShowsItsDialogAndDismissSilencesIt() {
		host.login();
		host.controller.set("Temp_Soft_High", "Alarm On");
		minutes(1);
		// The dialog fragment appears only after a poll has read Alarm On.
		assertTrue(host.waitFor(() -> alarmDialog() != null, WAIT));
		assertEquals("HIGH TEMP", alertTile());
		// The latest dialog is the alarm dialog; its Dismiss button is found by its label.
		find(ShadowDialog.getLatestDialog(), "Dismiss").performClick();
		assertTrue(host.waitFor(() -> "Silenced".equals(host.controller.get("Temp_Soft_High")), WAIT));
		// Silencing also removes the dialog fragment.
		assertTrue(alarmDialog() == null);

		host.controller.set("Temp_Soft_High", "Off");
		minutes(1);
		assertTrue(host.waitFor(() -> "NO ALARMS".equals(alertTile()), WAIT));

		// a long press on the alert tile silences an alarm too
		host.controller.set("Temp_Soft_High", "Alarm On");
		minutes(1);
		assertTrue(host.waitFor(() -> "HIGH TEMP".equals(alertTile()), WAIT));
		((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.activity_main_alert).getView().performLongClick();
		assertTrue(host.waitFor(() -> "Silenced".equals(host.controller.get("Temp_Soft_High")), WAIT));
	}

	@Test
	public void dueMaintenanceIsShownItemByItemAndFinishedStoresTheDate() {
		long now = System.currentTimeMillis();
		// 400L and 200L keep the arithmetic in long, since 400 days is 34,560,000,000 ms, beyond
		// the int range. Only the chamber interior and the evaporator are old; the other three
		// dates are now, so the dialog has two due items.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean("com.welritor.IntellusControl.IntellusControlApplication.maintenanceRemindersFlag", true)
				.putBoolean(MAINTENANCE + "timerStarted", true)
				.putLong(MAINTENANCE + "lastCleanedChamberInterior", now - 400L * 24 * 3600 * 1000)
				.putLong(MAINTENANCE + "lastCheckedCondensateDrainLine", now)
				.putLong(MAINTENANCE + "lastCleanedEvaporator", now - 200L * 24 * 3600 * 1000)
				.putLong(MAINTENANCE + "lastCleanedAirCooledCondenser", now)
				.putLong(MAINTENANCE + "lastRecalibrated", now).commit();
		host.login();
		// The reminder dialog is already showing right after login, before any clock advance.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(" CLEAN CHAMBER INTERIOR", shadowOf(dialog).getTitle());
		// Remind Me Later moves to the next due item in the same dialog without storing a date.
		find(dialog, "Remind Me Later").performClick();
		assertEquals("CLEAN EVAPORATOR (UNIT COOLER)", shadowOf(dialog).getTitle());
		// Maintenance Finished closes the dialog and stores the current time only for the item
		// shown, so the interior keeps its old date.
		find(dialog, "Maintenance Finished").performClick();
		host.pump();
		assertFalse(dialog.isShowing());
		assertTrue(prefs().getLong(MAINTENANCE + "lastCleanedChamberInterior", 0) < now);
		assertTrue(prefs().getLong(MAINTENANCE + "lastCleanedEvaporator", 0) >= now);
	}

	@Test
	public void tenMinutesWithoutATouchReturnToTheLoginScreen() {
		host.login();
		// Nine minutes and one second with no touch keep the main screen; two more minutes bring
		// the total past ten, and the login screen returns.
		minutes(9);
		assertTrue(host.top() instanceof MainActivity);
		minutes(2);
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, WAIT));
	}

	@Test
	public void datalogRecordsAreStoredNewestFirstAndGraphed() {
		DatalogDatabase.getWriteableDatabase(host.app).cleanTable(DatalogDatabase.TABLE_MINUTE_RECORDS);
		host.login();
		// Every record counted comes from this run, because the table was emptied first.
		assertTrue(host.waitFor(() -> records().size() >= 60, WAIT));
		List<DatalogRecord> records = records();
		// The last record in the list is the newest and the first is the oldest.
		DatalogRecord newest = records.get(records.size() - 1);
		assertTrue(newest.isValid());
		assertEquals("23.4", newest.getValue("PV_1"));
		long newestMillis = newest.getTimestamp().getTimeInMillis();
		assertTrue(System.currentTimeMillis() - newestMillis < 5 * 60000);   // the latest minutes, not the oldest
		// asked for newest first: the stored minutes run up to the newest without a gap
		assertEquals(records.size() - 1, (newestMillis - records.get(0).getTimestamp().getTimeInMillis()) / 60000);
		minutes(1);
		// One more poll must bring the six-hour graph tile to at least 60 temperature points.
		assertTrue(host.waitFor(() -> graphPoints() >= 60, WAIT));
	}

	@Test
	public void connectionUpkeepFollowsTheReplies() {
		long before = System.currentTimeMillis();
		Activity main = host.login();
		// The successful login stores the time of its reply, so the saved millis can be no earlier
		// than before.
		assertTrue(prefs().getLong("com.welritor.IntellusControl.IntellusControlApplication.lastSuccessfulCommandMillis", 0) >= before);
		assertEquals("Status", title(main));
		// After the controller stops, every later request fails.
		host.controller.stop();
		minutes(2);   // two polls: more than 10 failed replies
		assertTrue(host.waitFor(() -> "Waiting to connect".equals(title(main)), WAIT));
	}

	@Test
	public void crashHandlerIsInstalled() {
		host.login();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof PercivalUncaughtExceptionHandler);
	}

	/** Lets the clock run (the chamber is polled once a minute) and runs what came due. */
	private void minutes(int n) {
		// The extra second puts the clock just past each n-minute mark, so minutes(1) advances 61
		// s; pump then runs the work that came due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n).plusSeconds(1));
		host.pump();
	}

	private AlarmDialogFragment alarmDialog() {
		return (AlarmDialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("alarmDialog");
	}

	private String alertTile() {
		StatusWidgetFragment tile = (StatusWidgetFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.activity_main_alert);
		// Value text, a space, then the units label: HIGH and TEMP read HIGH TEMP, and NO and
		// ALARMS read NO ALARMS.
		return tile.getCurrentValue().getText() + " " + ((TextView) tile.getView().findViewById(R.id.status_widget_units_label)).getText();
	}

	private List<DatalogRecord> records() {
		// Reads only PV_1 from the minute table over the six-hour period, passing a new mutable
		// list for the tag names.
		return DatalogDatabase.getWriteableDatabase(host.app).getRecordsFromTable(DatalogDatabase.TABLE_MINUTE_RECORDS, new ArrayList<>(Arrays.asList("PV_1")), DatalogDatabase.PERIOD_6_HOURS);
	}

	/** Points of the status screen's graph tile. */
	private int graphPoints() {
		Fragment tile = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.activity_main_graph);
		Fragment graph = tile.getChildFragmentManager().findFragmentByTag("sixHourGraph");
		GraphDataSet data = graph.getArguments().getParcelable(GraphFragment.KEY_DATA);
		// Counts the temperature process points in the data handed to the graph fragment as
		// arguments, not in what it draws.
		return data.getSeries(GraphDataSet.TEMP_INPUT_PROCESS).size();
	}

	private android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	/** The action bar menu as the screen builds it. */
	private static Menu menu(Activity activity) {
		// Each call makes a new RoboMenu and runs both menu callbacks, so repeated calls reflect
		// the activity's current state without touching any menu on screen.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static boolean visible(Activity activity, int id) {
		return menu(activity).findItem(id).isVisible();
	}

	private static String title(Activity activity) {
		return String.valueOf(menu(activity).findItem(R.id.action_title).getTitle());
	}

	/**
	 * Returns the first Button, in depth-first order from the dialog's decor view, whose text
	 * equals the given label; contentEquals compares against the CharSequence from getText. When
	 * none matches, the AssertionError fails the test and names the missing label.
	 */
	private static Button find(Dialog dialog, String text) {
		List<Button> buttons = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), buttons);
		for (Button b : buttons) {
			if (text.contentEquals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static void collect(android.view.View v, List<Button> buttons) {
		// A Button is added before its children are visited, so the list is in pre-order.
		if (v instanceof Button) {
			buttons.add((Button) v);
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collect(((android.view.ViewGroup) v).getChildAt(i), buttons);
			}
		}
	}
}
