/*
 * Robolectric tests that start a chamber, log in through the shared Host, set tags on
 * host.controller and advance the main looper so the once-a-minute poll picks up the change. Each
 * test then checks the top activity, the alarm dialog, the media player or the menu title. The
 * helper minutes always advances the clock and then calls host.pump, so work posted by the poll
 * has run before any check. alarmDialog and title read the current top activity on each call,
 * which lets host.waitFor poll them until the expected state appears.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.dialogs.AlarmDialogFragment;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules under the status screen and the screens' common duties: drawer entries, alarms and their tone, logout, connection. */
@RunWith(RobolectricTestRunner.class)
public class DashboardRulesTest {
	/**
	 * Upper bound in milliseconds that host.waitFor may spend on each condition; polling replies
	 * arrive asynchronously, so a fixed idle alone is not enough.
	 */
	private static final long WAIT = 60000;
	/**
	 * Prefix of the application's preference keys; the tone test writes alarmSoundsEnabled and
	 * alarmTonePath with it before host.login, so they are in place when the app starts reading
	 * them.
	 */
	private static final String APP_KEY = "com.welritor.IntellusControl.IntellusControlApplication.";
	/**
	 * JUnit builds a new test instance per test method, so every test gets its own Host.
	 */
	private final Host host = new Host();

	@Before
	public void start() throws Exception {
		// Runs before every test, so host.login always has a controller to poll.
		host.startChamber("Stand-in chamber");
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void drawerListsDliWhenOnKeepsOneGroupOpenAndRefusesAnUnknownPage() {
		// Set before login so the drawer, built when the main screen opens, already has the DLI
		// entry.
		host.controller.set("CM_DLI_Enabled", "Yes");
		Activity main = host.login();
		ExpandableListView list = Host.find(main.getWindow().getDecorView(), ExpandableListView.class);
		ExpandableListAdapter entries = list.getExpandableListAdapter();
		// With DLI on it is the third child of group 1; with it off, that group holds seven
		// children and no DLI.
		assertEquals("DLI", entries.getChild(1, 2));
		// Every label the drawer shows must map to an Intent; a null here names the label that has
		// no screen behind it.
		for (int g = 0; g < entries.getGroupCount(); g++) {
			for (int c = 0; c < entries.getChildrenCount(g); c++) {
				assertNotNull(entries.getChild(g, c).toString(), NavDrawerListClickListener.getIntentForNavString(main, entries.getChild(g, c).toString()));
			}
		}
		// Opening group 2 must collapse group 1, so only one group is ever expanded.
		clickGroup(list, 1);
		assertTrue(list.isGroupExpanded(1));
		clickGroup(list, 2);
		assertTrue(list.isGroupExpanded(2) && !list.isGroupExpanded(1));

		((BaseActivity) main).launchActivityByName("Weather");
		host.pump();
		assertEquals("This page is not available", ShadowToast.getTextOfLatestToast());
		assertSame(main, host.top());
	}

	@Test
	public void alarmDialogOpensOncePerNewAlarmSetAndClosesWhenTheAlarmsClear() {
		host.login();
		// The alarm is seen only at the next poll, hence minutes(1) before waiting for the dialog.
		host.controller.set("Temp_Soft_High", "Alarm On");
		minutes(1);
		assertTrue(host.waitFor(() -> alarmDialog() != null, WAIT));
		AlarmDialogFragment shown = alarmDialog();
		assertEquals(R.drawable.alarms_icon_active, app().getAlarmIcon());

		// A second alarm while the dialog is open updates the same dialog instance to two rows and
		// shows MULTI as its value, rather than opening a second dialog.
		host.controller.set("RH_Soft_Low", "Alarm On");
		minutes(1);
		assertTrue(host.waitFor(() -> ((ListView) shown.getView().findViewById(R.id.alarm_texts)).getCount() == 2, WAIT));
		assertSame(shown, alarmDialog());
		assertEquals("MULTI", ((TextView) shown.getView().findViewById(R.id.status_widget_current_value)).getText().toString());

		// Dismiss silences the alarms on the controller; RH_Soft_Low reading Silenced shows that
		// the command reached it.
		button(shown.getDialog(), "Dismiss").performClick();
		minutes(1);
		assertTrue(host.waitFor(() -> "Silenced".equals(host.controller.get("RH_Soft_Low")), WAIT));
		assertNull(alarmDialog());   // the same alarms, silenced: no second dialog
		// The alerts menu item reopens the dialog on demand even though the alarm set has not
		// changed.
		shadowOf(host.top()).clickMenuItem(R.id.action_alerts);
		host.pump();
		assertTrue(alarmDialog() != null);   // until the user asks for them
		button(alarmDialog().getDialog(), "Dismiss").performClick();
		host.pump();

		// A newly raised alarm makes a new set, so the dialog opens again without being asked for.
		host.controller.set("Temp_Soft_Low", "Alarm On");
		minutes(1);
		assertTrue(host.waitFor(() -> alarmDialog() != null, WAIT));
		// Clearing all three alarms closes the dialog at the next poll and puts the check icon
		// back.
		for (String tag : new String[] { "Temp_Soft_High", "Temp_Soft_Low", "RH_Soft_Low" }) {
			host.controller.set(tag, "Off");
		}
		minutes(1);
		assertTrue(host.waitFor(() -> alarmDialog() == null, WAIT));
		assertEquals(R.drawable.check, app().getAlarmIcon());
	}

	@Test
	public void alarmTonePlaysOnlyWithSoundsOnUntilDismissed() {
		String tone = "content://media/internal/audio/media/7";
		// MediaInfo(5000, 0) gives the shadow player a 5000 ms tone with no preparation delay for
		// this URI, so the app can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer the app creates; the final size of 1 proves the second alarm,
		// with sounds off, created none.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(APP_KEY + "alarmSoundsEnabled", true).putString(APP_KEY + "alarmTonePath", tone).commit();
		host.login();
		host.controller.set("Temp_Soft_High", "Alarm On");
		minutes(1);
		assertTrue(host.waitFor(() -> alarmDialog() != null, WAIT));
		ShadowMediaPlayer playing = shadowOf(players.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
		assertEquals(Uri.parse(tone), playing.getSourceUri());
		// The tone loops until Dismiss, which releases the player and so puts it in END.
		assertTrue(players.get(0).isLooping());
		button(alarmDialog().getDialog(), "Dismiss").performClick();
		assertEquals(ShadowMediaPlayer.State.END, playing.getState());

		// Sounds are turned off through the app itself; the next alarm still opens the dialog but
		// plays nothing.
		app().setAlarmSoundsEnabled(false);
		host.controller.set("RH_Soft_High", "Alarm On");
		minutes(1);
		assertTrue(host.waitFor(() -> alarmDialog() != null, WAIT));
		assertEquals(1, players.size());
	}

	@Test
	public void aTouchPutsTheLogoutOffAndTheLoginScreenNeverLogsOut() {
		Activity main = host.login();
		// Worked timing: 6 idle minutes, a touch, then 6 more is 12 in all but only 6 since the
		// touch, so main stays; 5 more makes 11 since the touch, which returns to login.
		minutes(6);
		long now = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		minutes(6);
		assertSame(main, host.top());

		minutes(5);
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, WAIT));
		Activity login = host.top();
		// Eleven idle minutes on the login screen neither replace it nor finish it.
		minutes(11);
		assertSame(login, host.top());
		assertFalse(login.isFinishing());
	}

	@Test
	public void lostUsbLinkSaysUsbNotConnected() {
		Activity main = host.login();
		// The stored connection type chooses the message: after the controller stops, the title
		// names USB.
		new ChamberConfiguration(host.app).setParameter(ChamberConfiguration.CONNECTION_TYPE, "USB");
		host.controller.stop();
		minutes(2);
		assertTrue(host.waitFor(() -> "USB not connected".equals(title(main)), WAIT));
	}

	/** Lets the clock run (the chamber is polled once a minute) and runs what came due. */
	private void minutes(int n) {
		// The extra second lets a task due exactly on the minute mark run; pump then handles what
		// the poll posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n).plusSeconds(1));
		host.pump();
	}

	private void clickGroup(ExpandableListView list, int group) {
		// performItemClick needs the group's view, its flat position and its id; the flat position
		// shifts as groups open, so with group 0 closed and group 1 open holding eight children,
		// group 2 sits at flat position 10.
		list.performItemClick(list.getExpandableListAdapter().getGroupView(group, false, null, list),
				list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		host.pump();
	}

	private IntellusControlApplication app() {
		return (IntellusControlApplication) host.app;
	}

	private AlarmDialogFragment alarmDialog() {
		// The dialog is shown under the tag "alarmDialog"; null means it is not showing on the top
		// screen.
		return (AlarmDialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("alarmDialog");
	}

	private static String title(Activity activity) {
		// The menu is rebuilt through the activity's own callbacks on each call, so the title
		// reflects the connection state at that moment.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return String.valueOf(menu.findItem(R.id.action_title).getTitle());
	}

	/**
	 * Searches the dialog's whole view tree and returns the first button whose text matches
	 * exactly; the AssertionError fails the test with the missing label instead of a null pointer.
	 */
	private static Button button(Dialog dialog, String text) {
		List<Button> buttons = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), buttons);
		for (Button b : buttons) {
			if (text.contentEquals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Depth-first walk that adds a parent before its children, so buttons are kept in layout
	 * order.
	 */
	private static void collect(View v, List<Button> buttons) {
		if (v instanceof Button) {
			buttons.add((Button) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), buttons);
			}
		}
	}
}
