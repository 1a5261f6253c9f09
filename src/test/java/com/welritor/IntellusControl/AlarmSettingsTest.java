/*
 * Drives the alarm, calibration, light lifetime and time screens through the drawer, as a user
 * would, and checks the tag values the controller holds after each save. Every test runs against a
 * freshly started chamber on host. The user helper finds rows by their label, types into them and
 * saves. After each test, stop shuts the host down, so no controller or activity carries over into
 * the next test.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.welritor.IntellusControl.activities.MainActivity;
import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.AlarmConfigStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.LightsStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Alarm settings, calibration, light lifetime and the controller's time, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSpinner.class)
public class AlarmSettingsTest {
	/**
	 * One host per test instance; the user helper drives the screens through this same host.
	 */
	private final Host host = new Host();
	private final SettingsUser user = new SettingsUser(host);

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * A chamber is started only when none exists yet. Tests that first change controller tags,
	 * such as the low-only alarm test, start their own chamber, and this step then keeps those
	 * settings instead of starting a new one.
	 */
	private void open(String drawerLabel) throws Exception {
		if (host.controller == null) {
			host.startChamber("Stand-in chamber");
		}
		host.login();
		host.openFromDrawer(drawerLabel);
	}

	@Test
	public void alarmLimitsAndAlarmSoundsAreSaved() throws Exception {
		open("Alarms");
		user.waitForRow("Alarm High");
		assertEquals("Temperature, Humidity, Light Life, Options", user.tabs());
		user.type("Limit 2 High", "70.0");
		user.type("Alarm High", "40.0");
		// The deviation limit has no row until the deviation alarm is switched on.
		assertNull(user.row("Deviation High"));
		user.toggle("Deviation Alarm");
		user.type("Deviation High", "3.0");
		user.save();
		// The other tags are read directly only after this check of the first saved value.
		user.saved("ALM_Temp_Soft_Alarm_High", "40.0");
		assertEquals("70.0", host.controller.get("ALM_Temp_Limit2_Alarm_High"));
		assertEquals("Yes", host.controller.get("ALM_Deviation_Alarm_Activate"));
		assertEquals("3.0", host.controller.get("ALM_Deviation_Alarm_High"));

		// The alarm sounds option is stored in the application, not on the controller, so it is
		// read back from IntellusControlApplication.
		user.tab("Options");
		user.toggle("Alarm Sounds");
		user.save();
		assertTrue(((IntellusControlApplication) host.app).getAlarmSoundsEnabled());
	}

	/** With only the low alarm on, its edit is saved on its own. */
	@Test
	public void aLowOnlyAlarmIsSaved() throws Exception {
		host.startChamber("Stand-in chamber");
		// With only the low alarm enabled, the high row is absent, so only the low value can be
		// saved.
		host.controller.set("ALM_Temp_Alarm_Enable", "Low");
		open("Alarms");
		user.waitForRow("Alarm Low");
		assertNull(user.row("Alarm High"));
		user.type("Alarm Low", "12.0");
		user.save();
		user.saved("ALM_Temp_Soft_Alarm_Low", "12.0");
	}

	@Test
	public void calibrationInMultipleOffsetsIsSaved() throws Exception {
		open("Calibration");
		user.waitForRow("Day Offset");
		assertEquals("Temperature, Humidity", user.tabs());
		assertNull(user.row("Day Offset 1"));
		((Spinner) user.page().findViewById(R.id.spinner_calibration_method)).setSelection(1);
		// Pumping lets the page rebuild for the second method, which swaps the single offsets for
		// numbered day and night rows.
		host.pump();
		assertNull(user.row("Day Offset"));
		user.type("Day Offset 1", "1.5");
		user.type("Night Point 3", "32.0");
		user.save();
		user.saved("AI_Mult_Offset_Point_3_Night", "32.0");
		assertEquals("Yes", host.controller.get("AI_Multiple_Temp_Offsets"));
		assertEquals("1.5", host.controller.get("AI_Mult_Offset_Temp_1_Day"));
	}

	@Test
	public void resetLightLifetimeIsSaved() throws Exception {
		open("Light Lifetime");
		TextView hours = user.waitForRow("Light 2").findViewById(R.id.param_hours);
		assertEquals("1200", hours.getText().toString());
		Host.find(user.row("Light 1"), Button.class).performClick();
		// Cancelling in the screen that opens on top must leave Light 1 at 1200. After the later
		// save, EO_1_Life must still read 1200 while EO_2_Life reads 0.
		host.top().findViewById(R.id.cancel_button).performClick();
		host.pump();
		assertEquals("1200", ((TextView) user.row("Light 1").findViewById(R.id.param_hours)).getText().toString());
		Host.find(user.row("Light 2"), Button.class).performClick();
		assertEquals("0", hours.getText().toString());
		user.save();
		user.saved("EO_2_Life", "0");
		assertEquals("1200", host.controller.get("EO_1_Life"));
	}

	@Test
	public void controllerTimeIsSavedInSeconds() throws Exception {
		open("Time");
		user.waitForRow("Time").findViewById(R.id.param_picker).performClick();
		host.pump();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		NumberPicker hour = Host.find(dialog.getWindow().getDecorView(), NumberPicker.class);
		// The hour is moved to 7, or to 8 if it is already 7, so the saved value always differs
		// from the current one.
		hour.setValue(hour.getValue() == 7 ? 8 : 7);
		int expected = hour.getValue() * 3600;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		user.save();
		// Only whole hours are compared, because the minutes and seconds come from the clock. For
		// example, hour 8 gives 28800, and a saved 28935 becomes 28935 / 3600 * 3600 = 28800,
		// which matches.
		assertTrue(host.waitFor(() -> Integer.parseInt(host.controller.get("SYS_Current_Time")) / 3600 * 3600 == expected, 20000));
	}

	/** Generation 1 shows no limit 2, and its aux tab also comes from the aux safety alarm. */
	@Test
	public void generationOneTabs() throws Exception {
		host.startChamber("Stand-in chamber");
		host.controller.set("DO_Function_4", "Cooling");
		host.controller.set("DO_Function_30", "Cooling");
		host.controller.set("AI_Sensor_3", "Thermistor");
		open("Alarms");
		user.waitForRow("Limit 1 High");
		assertNull(user.row("Limit 2 High"));
		assertEquals("Temperature, Humidity, Light Life, Options", user.tabs());

		host.controller.set("ALM_Safety_Alarm_Source", "Auxiliary");
		// Tabs are only checked after leaving and reopening the screen, once the changed alarm
		// source has been set.
		host.top().onBackPressed();
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 10000));
		host.openFromDrawer("Alarms");
		assertTrue(host.waitFor(() -> user.tabs().contains("Auxiliary"), 10000));
		user.tab("Auxiliary");
		user.waitForRow("Limit 1 High");
	}

	/** Generation 2 takes the aux tab from the aux soft alarms only and hides the aux safety limits. */
	@Test
	public void generationTwoTabs() throws Exception {
		host.startChamber("Stand-in chamber");
		host.controller.set("AI_Sensor_3", "Thermistor");
		host.controller.set("ALM_Safety_Alarm_Source", "Auxiliary");
		open("Alarms");
		user.waitForRow("Alarm High");
		assertEquals("Temperature, Humidity, Light Life, Options", user.tabs());

		// Enabling the aux high alarm adds the Auxiliary tab, which the safety source alone did
		// not. Reopening the screen shows it with the soft rows but without the limit rows.
		host.controller.set("ALM_Aux_Alarm_Enable", "High");
		host.top().onBackPressed();
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 10000));
		host.openFromDrawer("Alarms");
		assertTrue(host.waitFor(() -> user.tabs().contains("Auxiliary"), 10000));
		user.tab("Auxiliary");
		user.waitForRow("Alarm High");
		assertNull(user.row("Limit 1 High"));
	}

	/** A high below its low is warned about; a value past the limits is put back. */
	@Test
	public void alarmHighBelowItsLowWarnsAndOutOfLimitsIsRestored() throws Exception {
		open("Alarms");
		user.type("Alarm High", "10.0");
		assertEquals(host.app.getString(R.string.out_of_range), ShadowToast.getTextOfLatestToast());
		// The 10.0 that was only warned about was kept, so it is the last good value that the
		// out-of-limits 200 is put back to.
		user.type("Alarm High", "200");
		assertEquals("Value was out of range, and has been restored to last known good value.", ShadowToast.getTextOfLatestToast());
		assertEquals("10.0", user.text("Alarm High"));
	}

	/** Light hours and the light-life alarm are the device values over the tag's multiplier. */
	@Test
	public void lightLifeIsTheDeviceValueOverItsMultiplier() {
		ChamberConfiguration config = new ChamberConfiguration(host.app);
		Bundle outputs = new Bundle();
		outputs.putParcelable("DO_Function_1", new DatasetParameter("DO_Function_1", "Light On/Off"));
		// Output 1 is given the light function, so the outputs passed to LightsStatus contain the
		// light that getLight(1) reads.
		config.processOutputsDataset(new DatasetViewModel(16, outputs));

		// 12005 over the multiplier 10 gives 1200.5; the lifetime read back is the whole number
		// 1200, while the alarm's 100000 comes back as 10000.0.
		assertEquals(1200, new LightsStatus(timesTen("EO_1_Life", "12005"), config.getOutputs()).getLight(1).getLifetime());
		assertEquals(10000.0, new AlarmConfigStatus(timesTen("EO_Light_Life_Alarm", "100000"), config).getLightLifetime().getCurrentValue(), 0);
	}

	private static DatasetViewModel timesTen(String tag, String value) {
		// The final argument 10 is the multiplier that the values above are divided by.
		DatasetParameter p = new DatasetParameter(tag, tag, "", "", "0", "99999", "", 10);
		p.setValue(value);
		Bundle b = new Bundle();
		b.putParcelable(tag, p);
		return new DatasetViewModel(1, b);
	}
}
