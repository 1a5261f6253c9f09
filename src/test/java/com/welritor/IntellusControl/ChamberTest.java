/*
 * Exercises stored chambers from end to end: adding, editing and deleting them in the chamber
 * management wizard, making one active from the login or status screen, switching chambers through
 * the switch dialog, naming the USB chamber, the address screen, and Bluetooth chambers. Each test
 * stores chambers through ChamberManagementStorage or the wizard and starts one or more
 * StandInController instances. It then drives the top activity through menus and clicks, pumping
 * after each action, and waits for the reconnect that follows, which is seen as the reconfiguring
 * dialog closing and a reading appearing. The private helpers wrap menu selection, storage access
 * and view lookup on whichever activity is on top.
 */
package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.view.MenuItem;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welritor.IntellusControl.activities.ChamberManagementActivity;
import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.activities.MainActivity;
import com.welritor.IntellusControl.activities.SettingsActivity;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConnectionInformation;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberManagementStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

import standin.StandInController;

/** Stored chambers: the chamber management screen with its wizard and set active, the switch dialog, the USB page. */
@RunWith(RobolectricTestRunner.class)
public class ChamberTest {
	/**
	 * This is the message of the progress dialog shown while a different chamber is being
	 * connected; it is used to tell a reconfigure apart from a plain return to the login screen.
	 */
	private static final String RECONFIGURING = "Reconfiguring for new controller, please wait";
	private final Host host = new Host();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void aNewUsersFirstChamberIsAddedAndSetActiveFromTheLoginScreen() throws Exception {
		host.controller = new StandInController(0);   // nothing stored yet
		host.controller.start();
		host.launch();
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
		openChambers();
		menu(android.R.id.home);
		// From the login path, Up must not open the navigation drawer; the app only shows the
		// toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Navigation Menu is unavailable"));
		assertFalse(((DrawerLayout) find(R.id.save_cancel_drawer_layout)).isDrawerOpen(find(R.id.save_cancel_nav_drawer_list)));
		Menu menu = new RoboMenu(host.top());
		host.top().onCreateOptionsMenu(menu);
		host.top().onPrepareOptionsMenu(menu);
		// The status item is checked on a menu built here, because the menu helper would fail on a
		// hidden item.
		assertFalse(menu.findItem(R.id.action_status).isVisible());   // no way past the login from here

		addChamber("Lab chamber", "127.0.0.1:" + host.controller.getPort());
		assertEquals("Lab chamber", ((Spinner) find(R.id.spinner_chamber_names)).getSelectedItem());
		assertEquals("127.0.0.1:" + host.controller.getPort(), text(R.id.chamber_detail));
		// The wizard panel must be back to one child page after saving.
		assertEquals(1, ((ViewGroup) find(R.id.layout_wizard_panel)).getChildCount());
		click(R.id.button_set_active);

		assertTrue(host.top() instanceof LoginActivity);
		assertEquals(RECONFIGURING, message(ShadowDialog.getLatestDialog()));
		// The reconnect is done only when the dialog has closed, a temperature is shown and login
		// is enabled; any one of these alone could come too early.
		assertTrue(host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && "23.4°C".equals(text(R.id.textTemperature))
				&& find(R.id.button_login).isEnabled(), 20000));
		assertEquals("http://127.0.0.1:" + host.controller.getPort() + "/", new ChamberConfiguration(host.app).getParameter(ChamberConfiguration.ADDRESS));
		((EditText) find(R.id.textPassword)).setText("");
		click(R.id.button_login);
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 20000));
	}

	@Test
	public void aStoredChamberIsEditedThenDeleted() throws Exception {
		host.startChamber("Lab");
		store("Lab", host.controller.getPort());
		host.login();
		openChambers();
		assertEquals("Lab", text(R.id.chamber_name));

		click(R.id.button_edit_chamber);
		((EditText) find(R.id.text_chamber_name)).setText("Lab 2");
		// The first two Next presses pass the name and type pages, and the third one saves from
		// the host page.
		click(R.id.button_next);
		click(R.id.button_next);
		assertEquals("127.0.0.1:" + host.controller.getPort(), text(R.id.chamber_host));
		((EditText) find(R.id.chamber_host)).setText("10.0.0.5");
		click(R.id.button_next);
		assertEquals("Lab 2", text(R.id.chamber_name));
		assertEquals("10.0.0.5", stored("Lab 2").getAddress());

		click(R.id.button_delete_chamber);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete chamber", shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(0, ((Spinner) find(R.id.spinner_chamber_names)).getCount());
		// Deleting must clear the chamber from both tables, so their counts are added and must
		// come to 0.
		assertEquals(0, rows("Chambers") + rows("NetworkInfo"));
		// with nothing left to set active, Set active does nothing
		click(R.id.button_set_active);
		assertTrue(host.top() instanceof ChamberManagementActivity);
	}

	@Test
	public void switchChamberReconnectsToTheChosenChamber() throws Exception {
		host.startChamber("First");
		StandInController second = new StandInController(0);
		second.set("PV_1", "18.2");
		second.start();
		try {
			store("First", host.controller.getPort());
			store("Second", second.getPort());
			host.login();
			menu(R.id.action_switch);
			DialogFragment dialog = (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("switchChamber");
			((Spinner) dialog.getView().findViewById(R.id.spinner_chamber)).setSelection(1);
			dialog.getView().findViewById(R.id.button_ok).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals(RECONFIGURING, message(progress));

			// 18.2 is the second controller's reading, so seeing it proves the app connected to
			// the chosen chamber and not to the first.
			assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && "18.2°C".equals(text(R.id.textTemperature)), 20000));
			assertEquals("Second", new ChamberConfiguration(host.app).getParameter(ChamberConfiguration.NAME));
			((EditText) find(R.id.textPassword)).setText("");
			click(R.id.button_login);
			assertTrue(host.waitFor(() -> host.top() instanceof MainActivity && host.visibleTexts().contains("18.2"), 20000));
			assertFalse(progress.isShowing());
		} finally {
			// The second controller is stopped here because host.stop only reaches
			// host.controller.
			second.stop();
		}
	}

	@Test
	@Config(application = UsbDockedApplication.class)
	public void withAUsbAccessoryTheChamberManagementPageNamesTheUsbChamber() throws Exception {
		host.launch();
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
		openChambers();
		// With the accessory attached, the page shows a USB name box instead of the chamber list.
		assertNull(find(R.id.spinner_chamber_names));
		EditText name = find(R.id.usb_display_name);
		assertEquals("USB Direct", name.getText().toString());

		name.setText("Docked chamber");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Docked chamber", new ChamberConfiguration(host.app).getParameter(ChamberConfiguration.USB_CHAMBER_NAME));
		// A name that is only blank is refused: the box goes back to the last name and the stored
		// name stays the same.
		name.setText(" ");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Docked chamber", name.getText().toString());
		assertEquals("Docked chamber", new ChamberConfiguration(host.app).getParameter(ChamberConfiguration.USB_CHAMBER_NAME));
	}

	@Test
	public void aBlankNameOrHostIsNotStored() throws Exception {
		host.startChamber("Lab");
		store("Lab", host.controller.getPort());
		host.launch();
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
		openChambers();

		// Three attempts, each of which must be refused: a blank name, a blank host, and an edit
		// that empties Lab's name. Only Lab must remain, with its address unchanged.
		addChamber(" ", "10.0.0.5");
		addChamber("Office", "");
		click(R.id.button_edit_chamber);
		((EditText) find(R.id.text_chamber_name)).setText("");
		click(R.id.button_next);
		click(R.id.button_next);
		click(R.id.button_next);

		assertEquals(List.of("Lab"), names());
		assertEquals("127.0.0.1:" + host.controller.getPort(), stored("Lab").getAddress());
	}

	@Test
	public void setActiveFromTheStatusScreenReconfiguresOnlyForAnotherChamber() throws Exception {
		host.startChamber("Lab");
		StandInController second = new StandInController(0);
		second.set("PV_1", "18.2");
		second.start();
		try {
			store("Lab", host.controller.getPort());
			store("Second", second.getPort());
			host.login();
			openChambers();
			Dialog before = ShadowDialog.getLatestDialog();
			// Setting active the chamber that is already connected returns to login without a new
			// dialog, which the identity check of the latest dialog shows.
			click(R.id.button_set_active);
			assertTrue(host.top() instanceof LoginActivity);
			assertTrue(ShadowDialog.getLatestDialog() == before);

			// host.logIn is used for this second login, where the first one used host.login.
			host.logIn();
			openChambers();
			((Spinner) find(R.id.spinner_chamber_names)).setSelection(1);
			host.pump();
			click(R.id.button_set_active);
			assertTrue(host.top() instanceof LoginActivity);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals(RECONFIGURING, message(progress));
			assertTrue(host.waitFor(() -> !progress.isShowing() && "18.2°C".equals(text(R.id.textTemperature)), 20000));
		} finally {
			second.stop();
		}
	}

	/** The chamber address screen, which nothing in the app opens: Done connects and stores the address for the next start. */
	@Test
	public void theAddressScreenConnectsAndStoresTheAddressForTheNextStart() throws Exception {
		host.controller = new StandInController(0);   // nothing stored yet
		host.controller.start();
		host.launch();
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && find(R.id.button_login).isEnabled(), 10000));
		typeAddress("127.0.0.1:" + host.controller.getPort());
		assertTrue(host.waitFor(() -> ShadowToast.showedToast("Successfully connected"), 20000));
		// stored in the form the start connects with (Host.storeChamber's), shown as the host part
		assertEquals("http://127.0.0.1:" + host.controller.getPort() + "/", new ChamberConfiguration(host.app).getParameter(ChamberConfiguration.ADDRESS));
		assertEquals("127.0.0.1:" + host.controller.getPort(), typeAddress("127.0.0.1:1"));
		assertTrue(host.waitFor(() -> ShadowToast.showedToast("Failed to connect to Intellus. Check IP address"), 20000));
	}

	/** Opens the address screen as its intent does, types the address and Done; returns what the box showed before. */
	private String typeAddress(String address) {
		// The screen is opened with an explicit intent, because no menu in the app leads to it.
		host.start(new Intent(host.app, SettingsActivity.class));
		host.pump();
		EditText box = find(R.id.ip_address_box);
		String shown = box.getText().toString();
		box.setText(address);
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return shown;
	}

	@Test
	public void aBluetoothChamberIsPickedFromThePairedDevicesAndNeedsBluetoothOn() throws Exception {
		host.startChamber("Lab");
		// Without BLUETOOTH_CONNECT the app could not read the paired device's name and list.
		shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Controller BT");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Set.of(device));
		// Bluetooth is switched off before launch, so the wizard can still list the paired device
		// while setting it active must fail.
		shadowOf(adapter).setEnabled(false);
		host.launch();
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
		openChambers();

		click(R.id.button_add_chamber);
		((EditText) find(R.id.text_chamber_name)).setText("Greenhouse");
		click(R.id.button_next);
		((Spinner) find(R.id.spinner_type)).setSelection(1);
		host.pump();
		click(R.id.button_next);
		ListView devices = find(R.id.potentialChambers);
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		click(R.id.button_next);
		ChamberConnectionInformation info = stored("Greenhouse");
		assertEquals("00:11:22:33:44:55", info.getAddress());
		assertEquals("Controller BT", info.getHardwareName());

		click(R.id.button_set_active);
		assertEquals("Bluetooth is not on. Please enable bluetooth.", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof ChamberManagementActivity);
		// The refusal leaves the Lab chamber active.
		assertEquals("Lab", new ChamberConfiguration(host.app).getParameter(ChamberConfiguration.NAME));
	}

	/** The tablet is on the chamber's USB cable when the app starts: the OS lists the accessory and the app may use it. */
	public static class UsbDockedApplication extends IntellusControlApplication {
		@Override
		public void onCreate() {
			// The accessory is attached and permitted before super.onCreate, so the app sees it
			// from its first start.
			UsbAccessory accessory = new UsbAccessory("StandIn", "STANDIN", "Stand-in controller", "1.0", null, "STANDIN01");
			shadowOf(getSystemService(UsbManager.class)).setAttachedUsbAccessory(accessory);
			shadowOf(getSystemService(UsbManager.class)).grantPermission(accessory);
			super.onCreate();
		}
	}

	private void openChambers() {
		menu(R.id.action_chambers);
		assertTrue(host.waitFor(() -> host.top() instanceof ChamberManagementActivity, 10000));
	}

	/** Add, then the wizard's pages: name, type (the first, Ethernet), host, Save. */
	private void addChamber(String name, String address) {
		click(R.id.button_add_chamber);
		((EditText) find(R.id.text_chamber_name)).setText(name);
		click(R.id.button_next);
		assertEquals("Ethernet", ((Spinner) find(R.id.spinner_type)).getSelectedItem());
		click(R.id.button_next);
		((EditText) find(R.id.chamber_host)).setText(address);
		assertEquals("Save", text(R.id.button_next));
		click(R.id.button_next);
	}

	/** Picks the action bar's item as a user does: the item of the screen's own menu, which must be shown. */
	private void menu(int id) {
		// Each call builds a fresh menu from the top activity, so it reflects that screen's
		// current visibility rules.
		Activity a = host.top();
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		// Home is not part of the options menu, so an item with the home id is added to stand for
		// the Up button.
		MenuItem item = id == android.R.id.home ? m.add(0, id, 0, "home") : m.findItem(id);
		// Fails the test if the item is hidden, because a user could not pick it.
		assertTrue(item.isVisible());
		a.onOptionsItemSelected(item);
		host.pump();
	}

	private void store(String name, int port) {
		ChamberConnectionInformation info = new ChamberConnectionInformation();
		info.setName(name);
		info.setType("Ethernet");
		// The address is stored without a scheme, the same way the wizard's host box takes it.
		info.setAddress("127.0.0.1:" + port);
		ChamberManagementStorage storage = new ChamberManagementStorage(host.app);
		storage.setChamberInformation(info);
		storage.close();
	}

	private ChamberConnectionInformation stored(String name) {
		ChamberManagementStorage storage = new ChamberManagementStorage(host.app);
		try {
			// The storage is closed even when the lookup throws.
			return storage.getChamberInformation(name);
		} finally {
			storage.close();
		}
	}

	private List<String> names() {
		ChamberManagementStorage storage = new ChamberManagementStorage(host.app);
		try {
			return storage.getChamberNames();
		} finally {
			storage.close();
		}
	}

	private long rows(String table) {
		// The database file is opened read-only to count rows directly, independent of the app's
		// storage class.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("chamberConnections").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			return DatabaseUtils.queryNumEntries(db, table);
		}
	}

	private static CharSequence message(Dialog dialog) {
		// A dialog that is not an AlertDialog gives null, so a comparison against it fails instead
		// of throwing a cast error.
		return dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
	}

	/**
	 * The view type is inferred from the caller's variable, so a wrong type fails with a cast
	 * error at the caller.
	 */
	private <V extends View> V find(int id) {
		return host.top().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	private void click(int id) {
		find(id).performClick();
		// Pumping after the click runs the work the click posted before the next check.
		host.pump();
	}
}
