/*
 * Drives the app with Robolectric from its first screen to a chamber connection over Bluetooth or
 * a USB accessory. Host holds the running app, the top activity and the StandInController that
 * answers reads and writes. Each test first sets up the device side (a bonded device, an attached
 * accessory or a stored chamber entry), then clicks through the screens, pumping posted work after
 * each step and polling with host.waitFor until the expected screen or value appears. The last
 * test skips the screens: it starts the two transport services directly with Intents and collects
 * their replies through one ResultReceiver.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welritor.IntellusControl.activities.ChamberManagementActivity;
import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.services.IntellusBluetoothConfig;
import com.welritor.IntellusControl.services.IntellusBluetoothService;
import com.welritor.IntellusControl.services.IntellusUsbConfig;
import com.welritor.IntellusControl.services.IntellusUsbService;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConnectionInformation;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberManagementStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInController;

/** Connecting over Bluetooth and over the USB accessory, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AccessoryPort.class)
public class ConnectionTest {
	/**
	 * Bluetooth address shared by every bonded device, stored chamber entry and Bluetooth config
	 * in these tests.
	 */
	private static final String DEVICE = "00:11:22:AA:BB:CC";
	/**
	 * Toast text expected both when the stored device's bond state is none and when switching from
	 * USB with no stored address.
	 */
	private static final String NOT_PAIRED = "Tablet is not paired with Intellus. Please pair with Intellus using Settings.";
	private final Host host = new Host();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void bluetoothChamberAddedInTheWizardAndSetActiveServesTheScreensAndTakesWrites() throws Exception {
		// Values are set before bonding, so the first poll after connecting already reads them:
		// PV_1 shows as 19.5°C on the login screen and a high temperature alarm is on.
		StandInController device = new StandInController(0);
		device.set("PV_1", "19.5");
		device.set("Temp_Soft_High", "Alarm On");
		host.bondDevice(DEVICE, "Stand-in controller", device);
		host.startChamber("Ethernet chamber");
		host.login();
		openChambers();
		click(R.id.button_add_chamber);
		((EditText) host.top().findViewById(R.id.text_chamber_name)).setText("Bluetooth chamber");
		click(R.id.button_next);
		Spinner type = host.top().findViewById(R.id.spinner_type);
		// Picks the type by its label rather than by a fixed index; if no entry reads Bluetooth,
		// the spinner keeps its default.
		for (int i = 0; i < type.getCount(); i++) {
			if ("Bluetooth".equals(type.getItemAtPosition(i))) {
				type.setSelection(i);
			}
		}
		click(R.id.button_next);
		((ListView) host.top().findViewById(R.id.potentialChambers)).performItemClick(null, 0, 0);   // the one bonded device
		click(R.id.button_next);
		// Making the new chamber active connects to it and returns to the login screen, which
		// shows the polled temperature; the wait allows 20 s for the connect and the first poll.
		click(R.id.button_set_active);
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && "19.5°C".equals(text(R.id.textTemperature)), 20000));
		host.logIn();
		assertTrue(host.waitFor(() -> host.visibleTexts().containsAll(List.of("19.5", "HIGH", "TEMP")), 10000));
		shadowOf(host.top()).clickMenuItem(R.id.action_alerts);
		// The dialog fragment can exist before its view does, so the wait checks both before the
		// dismiss button is looked up.
		assertTrue(host.waitFor(() -> dialog("alarmDialog") != null && dialog("alarmDialog").getView() != null, 5000));
		dialog("alarmDialog").getView().findViewById(R.id.button_dismss).performClick();
		assertTrue(host.waitFor(() -> "Silenced".equals(device.get("Temp_Soft_High")), 10000));

		// a reply too long for the reader's buffer is a failed read: the last good status stays
		device.set("PV_1", "19.5" + "0".repeat(5000));
		// Lets a minute of main-looper time pass so the next poll gets the 5004-character PV_1
		// reply ("19.5" plus 5000 zeros).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		host.pump();
		// PV_1 is still in cached dataset 8, so the earlier good status was kept rather than
		// cleared.
		assertTrue(((IntellusControlApplication) host.app).getCachedDataset(8).hasTag("PV_1"));
	}

	@Test
	public void usbAccessoryAttachServesTheScreensAndDetachDisconnects() throws Exception {
		host.controller = new StandInController(0);
		host.controller.set("PV_1", "19.5");
		// Attaching the accessory is enough to connect, with no wizard: the app reaches the login
		// screen showing 19.5°C.
		host.attachAccessory(host.controller);
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && "19.5°C".equals(text(R.id.textTemperature)), 20000));
		host.logIn();
		assertTrue(host.waitFor(() -> host.visibleTexts().contains("19.5"), 5000));
		openChambers();
		assertEquals("USB Direct", text(R.id.usb_display_name));
		// Detaching must close the accessory within 5 s.
		host.detachAccessory();
		assertTrue(host.waitFor(() -> !host.accessoryOpen(), 5000));
	}

	@Test
	public void setActiveRefusesBluetoothOffAndAnUnpairedDevice() throws Exception {
		BluetoothDevice device = host.bondDevice(DEVICE, "Stand-in controller", new StandInController(0));
		storeBluetoothChamber("Bluetooth chamber");
		host.startChamber("Ethernet chamber");
		host.login();
		openChambers();
		// Bluetooth off is refused first and changes nothing, so the second click tests only the
		// unpaired case.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		click(R.id.button_set_active);
		assertEquals("Bluetooth is not on. Please enable bluetooth.", ShadowToast.getTextOfLatestToast());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
		click(R.id.button_set_active);
		assertEquals(NOT_PAIRED, ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof ChamberManagementActivity);
		// Both refusals leave the screen in place and the active configuration on the Ethernet
		// chamber.
		assertEquals("Ethernet chamber", new ChamberConfiguration(host.app).getParameter(ChamberConfiguration.NAME));
	}

	/** start.md 5.9: on USB with no stored address nothing is sent, which must not pass for a connect. */
	@Test
	public void switchingToBluetoothFromUsbWithoutAStoredAddressIsRefused() throws Exception {
		host.bondDevice(DEVICE, "Stand-in controller", new StandInController(0));
		storeBluetoothChamber("Bluetooth chamber");
		host.controller = new StandInController(0);
		// The active configuration comes from the accessory and holds no address; the last
		// assertion checks that it stays null after the refused switch.
		host.attachAccessory(host.controller);
		host.logIn();
		shadowOf(host.top()).clickMenuItem(R.id.action_switch);
		assertTrue(host.waitFor(() -> dialog("switchChamber") != null && dialog("switchChamber").getView() != null, 5000));
		dialog("switchChamber").getView().findViewById(R.id.button_ok).performClick();
		assertEquals(NOT_PAIRED, ShadowToast.getTextOfLatestToast());
		assertNull(new ChamberConfiguration(host.app).getParameter(ChamberConfiguration.ADDRESS));
	}

	/** protocol.md 6.3: IntellusDataService routes a transport's reply by idReplyTo, the client reads idResponse. */
	@Test
	public void connectAndDisconnectRepliesCarryTheIdsThatRouteThemBack() {
		List<Bundle> replies = new ArrayList<>();
		// With a null Handler, ResultReceiver calls onReceiveResult on the thread that sends the
		// result, so replies fills in the order the services answer.
		ResultReceiver receiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				replies.add(resultData);
			}
		};
		// The USB pair goes first (3 with a tagData config, then 4), then the Bluetooth pair in
		// the reverse order.
		host.app.startService(request(IntellusUsbService.class, 3, receiver).putExtra("tagData", new IntellusUsbConfig("StandIn", "STANDIN", "1.0")));
		host.app.startService(request(IntellusUsbService.class, 4, receiver));
		host.app.startService(request(IntellusBluetoothService.class, 4, receiver));
		// No bondDevice call is made in this test, so DEVICE is unpaired when this request runs.
		host.app.startService(request(IntellusBluetoothService.class, 3, receiver)
				.putExtra("tagData", new IntellusBluetoothConfig(DEVICE, "00001101-0000-1000-8000-00805F9B34FB")));
		host.pump();
		assertEquals(4, replies.size());
		int[] expected = { 3, 4, 4, 3 };
		for (int i = 0; i < 4; i++) {
			// Each reply brings back idReplyTo 77 from request(), and idResponse holds the
			// request's idMessage instead of the 8 it was sent with: the first reply, for 3, must
			// read 3.
			assertEquals(77, replies.get(i).getInt("idReplyTo"));
			assertEquals(expected[i], replies.get(i).getInt("idResponse"));
		}
		// a device that is not paired is no connection
		assertFalse(replies.get(3).getBoolean("success"));
	}

	/**
	 * Every request carries idReplyTo 77 and idResponse 8, so the checks can tell the values sent
	 * from the values echoed back.
	 */
	private Intent request(Class<?> transport, int what, ResultReceiver receiver) {
		return new Intent(host.app, transport).putExtra("idMessage", what).putExtra("idReplyTo", 77).putExtra("idResponse", 8)
				.putExtra("tagReceiver", receiver);
	}

	/**
	 * Saves a Bluetooth chamber entry at DEVICE straight to the chamber list, without the wizard,
	 * and closes the storage once it has been written.
	 */
	private void storeBluetoothChamber(String name) {
		ChamberConnectionInformation info = new ChamberConnectionInformation();
		info.setName(name);
		info.setType("Bluetooth");
		info.setAddress(DEVICE);
		ChamberManagementStorage storage = new ChamberManagementStorage(host.app);
		storage.setChamberInformation(info);
		storage.close();
	}

	private void openChambers() {
		shadowOf(host.top()).clickMenuItem(R.id.action_chambers);
		assertTrue(host.waitFor(() -> host.top() instanceof ChamberManagementActivity, 5000));
	}

	/**
	 * Returns null while no fragment has the tag; the cast requires the top activity to be a
	 * FragmentActivity.
	 */
	private DialogFragment dialog(String tag) {
		return (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Pumping after the click means work the click posts has run before the caller looks up views
	 * on host.top().
	 */
	private void click(int id) {
		host.top().findViewById(id).performClick();
		host.pump();
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}
}
