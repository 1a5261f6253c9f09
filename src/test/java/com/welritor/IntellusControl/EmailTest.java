/*
 * Drives the E-mail screen against a LocalSmtp server and a MailServiceStandIn that forwards to
 * it; the default account reaches that service through a preference written before each test. Each
 * test adds addresses through the input dialog, sets the schedule or account, and then reads what
 * the SMTP server received. later jumps the clock that the instrumented e-mail classes use, so
 * scheduled and hourly mails come within seconds. until, waitForMail, assertMailCount and
 * dialogSays poll in real time, because mail goes out on another thread. Settings are checked
 * directly in the default shared preferences under the KEY prefix.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.opt.datetimepicker.time.RadialPickerLayout;
import com.welritor.IntellusControl.activities.EmailSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;

import standin.MailServiceStandIn;

/**
 * Drawer "E-mail": mailing list and schedule, account and test mail, scheduled and alarm mails, read
 * from what the local SMTP server received. The e-mail classes run on the test's clock
 * (instrumented), so hours of schedule pass in the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.welritor.IntellusControl.utilities.email")
public class EmailTest {
	/**
	 * Prefix of every e-mail setting in the default shared preferences; pref and the service URL
	 * setting add the setting's name to it.
	 */
	private static final String KEY = "com.welritor.IntellusControl.utilities.email.MailSender.";
	private final Host host = new Host();
	/**
	 * Receives every mail the app sends; waitForMail and assertMailCount count what reached it.
	 */
	private LocalSmtp smtp;
	/**
	 * Tests change its hourlyLimit to make sends fail.
	 */
	private MailServiceStandIn service;

	@Before
	public void start() throws Exception {
		// The SMTP server starts first, because the mail service is built with its port.
		smtp = new LocalSmtp();
		service = new MailServiceStandIn(0, smtp.port);
		service.start();
		// the default account's mail service is a setting pointing at this machine
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(KEY + "serviceUrl", service.getUrl()).commit();
		host.startChamber("Stand-in chamber");
		// Setup ends with the E-mail screen on top, so every test starts from there.
		host.login();
		host.openFromDrawer("E-mail");
		assertTrue(host.top() instanceof EmailSetup);
	}

	@After
	public void stop() throws Exception {
		// Stopped in reverse order of starting, the host before the services it sends through.
		host.stop();
		service.stop();
		smtp.stop();
	}

	@Test
	public void mailingListAndScheduleAreKept() {
		addAddress("a@example.test");
		addAddress("b@example.test");
		RecyclerView list = view(R.id.mailList);
		assertEquals(2, list.getAdapter().getItemCount());
		// A click on the first row opens the removal dialog; its yes button is pressed on the next
		// lines.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.pump();
		((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("EmailSetup").getView()
				.findViewById(R.id.finished).performClick();   // "Remove Address": yes
		host.pump();
		assertEquals(1, list.getAdapter().getItemCount());

		// One click hides the schedule box; the second shows it again, so alarmsOnly ends up
		// false.
		view(R.id.toggleSchedule).performClick();
		assertEquals(View.GONE, view(R.id.scheduleBox).getVisibility());
		view(R.id.toggleSchedule).performClick();
		setStartTime(7, 30);
		// The start time shows in the 12-hour form, with AM or PM.
		assertEquals("7:30 AM", this.<TextView>view(R.id.emailStartTimeText).getText().toString());
		this.<Spinner>view(R.id.spinnerFrequency).setSelection(2);   // 12 hours
		host.pump();

		// The mailing list is kept as a JSON array string.
		assertEquals("[\"b@example.test\"]", pref("mailList"));
		// getAll returns the stored types, so 7, 30 and 12 compare as Integers and false as a
		// Boolean; frequency 12 comes from spinner item 2.
		assertEquals(Arrays.asList(7, 30, 12, false), Arrays.asList(pref("startTimeHours"), pref("startTimeMinutes"), pref("frequency"), pref("alarmsOnly")));
	}

	@Test
	public void testMailGoesThroughTheCustomAccount() throws Exception {
		addAddress("a@example.test");
		addAddress("b@example.test");
		click("Account Configuration");
		// This switch turns e-mail on, and the toggle after it leaves the default account, which
		// shows the custom fields.
		view(R.id.emailDisableSwitch).performClick();
		view(R.id.defaultToggle).performClick();
		assertEquals(View.VISIBLE, view(R.id.customLayout).getVisibility());
		enter(R.id.addressHolder, LocalSmtp.USER);
		enter(R.id.emailPasswordHolder, LocalSmtp.PASSWORD);
		enter(R.id.portHolder, Integer.toString(smtp.port));
		// The custom account points at the local SMTP server on this machine.
		enter(R.id.smtpHolder, "127.0.0.1");
		// The password field shows masks instead of the typed password.
		assertEquals("********", this.<TextView>view(R.id.password).getText().toString());

		view(R.id.testButton).performClick();
		host.pump();
		// The "Test Sent" notice is on the platform fragment manager, not the support one.
		assertTrue(host.top().getFragmentManager().findFragmentByTag("Test Sent").isVisible());
		MimeMessage mail = waitForMail(1).get(0);
		assertEquals("Chamber E-mail Test", mail.getSubject());
		// The sender is the custom account's user, not the default service's address.
		assertEquals(LocalSmtp.USER, mail.getFrom()[0].toString());
		// Both list addresses go on one mail, and getHeader joins the To values with ", ".
		assertEquals("a@example.test, b@example.test", mail.getHeader("To", ", "));
	}

	@Test
	public void scheduledMailGoesOutAtTheStartTimeThenEveryPeriod() throws Exception {
		addAddress("a@example.test");
		Calendar start = Calendar.getInstance();
		// The start time is set two minutes ahead on the uptime clock. Trace: start at +2 min;
		// later(1) gives +1 and no mail; later(2) gives +3 and the first mail; later(57) gives +60
		// with none; later(2) gives +62 and the hourly second.
		start.setTimeInMillis(SystemClock.uptimeMillis() + 2 * 60000);   // the e-mail classes' clock
		setStartTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
		this.<Spinner>view(R.id.spinnerFrequency).setSelection(0);   // every hour
		click("Account Configuration");
		// The default account stays selected, so the mail goes out through the service.
		view(R.id.emailDisableSwitch).performClick();   // on, default account

		later(1);
		assertMailCount(0);
		later(2);
		MimeMessage mail = waitForMail(1).get(0);
		assertEquals("Current Conditions, Controller: STANDIN01", mail.getSubject());
		assertEquals("mail-service@mail-service.invalid", mail.getFrom()[0].toString());   // the default account's service
		assertTrue(mail.getContent().toString().contains("Temperature PV: 23.4, SP: 25.0"));
		later(57);
		assertMailCount(1);
		later(2);
		waitForMail(2);
	}

	@Test
	public void alarmMailsOnANewAlarmHourlySixTimesAndWhenCleared() throws Exception {
		addAddress("a@example.test");
		// Turning the schedule off leaves only the alarm mails.
		view(R.id.toggleSchedule).performClick();   // only alarm mails
		click("Account Configuration");
		view(R.id.emailDisableSwitch).performClick();

		// The new alarm is mailed within the next polled minute.
		host.controller.set("Temp_Soft_High", "Alarm On");
		later(1);
		MimeMessage alarm = waitForMail(1).get(0);
		assertEquals("Current Alarms / Errors, Controller: STANDIN01", alarm.getSubject());
		assertTrue(alarm.getContent().toString().contains("Alarm: HIGH TEMP"));
		// Each loop moves on 61 minutes and expects one more mail, so the first mail plus 6 hourly
		// repeats make 7.
		for (int hour = 1; hour <= 6; hour++) {
			later(61);
			waitForMail(1 + hour);
		}
		// A seventh hour adds nothing, because the repeats stop after six.
		later(61);
		assertMailCount(7);

		host.controller.set("Temp_Soft_High", "Off");
		later(1);
		// Clearing the alarm sends an eighth mail, which starts with the cleared text.
		assertTrue(waitForMail(8).get(7).getContent().toString().startsWith("All alarms have been cleared."));
	}

	// ---- rules --------------------------------------------------------------------------------------

	@Test
	public void sendFailuresAreShownOnTheAccountPage() throws Exception {
		// With e-mail still off, the test send is refused before any other check.
		click("Account Configuration");
		view(R.id.testButton).performClick();
		assertTrue(dialogSays("E-mail is turned off"));
		view(R.id.emailDisableSwitch).performClick();
		view(R.id.testButton).performClick();
		// Once e-mail is on, an empty mailing list is the next refusal.
		assertTrue(dialogSays("The mailing list is empty"));

		click("Mailing List Setup");
		addAddress("a@example.test");
		click("Account Configuration");
		// With a limit of 1 per hour, the first test mail goes out and the second is refused with
		// the counts shown.
		service.hourlyLimit = 1;
		view(R.id.testButton).performClick();
		waitForMail(1);
		view(R.id.testButton).performClick();
		assertTrue(dialogSays("Sending limit reached: 1 of 1 this hour"));

		view(R.id.defaultToggle).performClick();
		enter(R.id.addressHolder, LocalSmtp.USER);
		enter(R.id.emailPasswordHolder, "wrong");
		enter(R.id.portHolder, Integer.toString(smtp.port));
		enter(R.id.smtpHolder, "127.0.0.1");
		view(R.id.testButton).performClick();
		// The wrong password brings the SMTP server's 535 reply into the dialog, and no mail is
		// added to the count.
		assertTrue(dialogSays("535"));
		assertMailCount(1);
	}

	@Test
	public void aNewSetOfAlarmsIsMailedAtOnceSilencedAlarmsAreNotRepeated() throws Exception {
		addAddress("a@example.test");
		view(R.id.toggleSchedule).performClick();
		click("Account Configuration");
		view(R.id.emailDisableSwitch).performClick();
		host.controller.set("Temp_Soft_High", "Alarm On");
		later(1);
		waitForMail(1);

		host.controller.set("RH_Soft_Low", "Alarm On");
		later(1);
		// The second alarm brings an immediate mail listing both alarms, one per line, high
		// temperature first.
		assertTrue(waitForMail(2).get(1).getContent().toString().contains("Alarm: HIGH TEMP\nAlarm: LOW RH"));
		host.controller.set("Temp_Soft_High", "Silenced");
		host.controller.set("RH_Soft_Low", "Silenced");
		// Silenced alarms get no hourly repeat, so two hours later the count is still 2.
		later(61);
		later(61);
		assertMailCount(2);
	}

	// ---- helpers ------------------------------------------------------------------------------------

	private void addAddress(String address) {
		view(R.id.listDialogAddButton).performClick();
		input(address);
	}

	private void enter(int holder, String text) {
		view(holder).performClick();
		input(text);
	}

	/** Types into the shown UserInputDialog and presses its OK button. */
	private void input(String text) {
		// Pumping first lets the input dialog attach before it is looked up by tag.
		host.pump();
		// Input dialogs are found on the platform fragment manager under "EmailSetup"; the removal
		// dialog above sits on the support one under the same tag.
		DialogFragment dialog = (DialogFragment) host.top().getFragmentManager().findFragmentByTag("EmailSetup");
		View root = dialog.getView();
		((EditText) root.findViewById(R.id.inputMessage)).setText(text);
		root.findViewById(R.id.positiveInputButton).performClick();
		host.pump();
	}

	private void setStartTime(int hour, int minute) {
		view(R.id.launch_time).performClick();
		host.pump();
		// The picker's first two children are taken as the hour and minute pickers, and OK on the
		// latest dialog applies them.
		RadialPickerLayout picker = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RadialPickerLayout.class);
		((NumberPicker) picker.getChildAt(0)).setValue(hour);
		((NumberPicker) picker.getChildAt(1)).setValue(minute);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	private void click(String text) {
		// Finds the first view whose text equals the label, searching the whole top window.
		findText(host.top().getWindow().getDecorView(), text).performClick();
		host.pump();
	}

	private static View findText(View v, String text) {
		// contentEquals compares the CharSequence itself, so styled text with the same characters
		// also matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		// Depth first, so the first match in tree order wins; null means no view has the text.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <V extends View> V view(int id) {
		return (V) host.top().findViewById(id);
	}

	private Object pref(String name) {
		return PreferenceManager.getDefaultSharedPreferences(host.app).getAll().get(KEY + name);
	}

	/**
	 * The clock moves on by these minutes, the last one minute polled as usual; the time before passes
	 * at once, as while the tablet sleeps, so the app's timers fire once for it.
	 */
	private void later(int minutes) {
		// The clock jumps minutes - 1 at once, and the looper then runs one polled minute. For
		// example, later(61) jumps 60 minutes and polls the 61st, while later(1) only polls one
		// minute.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + (minutes - 1) * 60000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		host.pump();
	}

	private List<MimeMessage> waitForMail(int count) throws Exception {
		// The failure message carries the count received so far.
		assertTrue("mails received: " + smtp.count(), until(() -> smtp.count() >= count, 10000));
		return smtp.received();
	}

	/** Exactly this many mails arrived and no other is on its way. */
	private void assertMailCount(int count) {
		// Waits up to 2 s for a mail beyond the count; the wait normally times out, and the
		// equality then proves none arrived.
		until(() -> smtp.count() > count, 2000);
		assertEquals(count, smtp.count());
	}

	private boolean dialogSays(String text) {
		// Checks only the latest alert dialog, which must be showing and contain the text anywhere
		// in its message.
		return until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text), 10000);
	}

	/** Waits for the mail thread, running the app's due work meanwhile. */
	private boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The app's due work runs between checks, and each 50 ms sleep gives the mail thread
			// time to deliver.
			host.pump();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with an exception instead of a false result.
				throw new IllegalStateException(e);
			}
		}
		return true;
	}
}
