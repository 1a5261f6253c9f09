/*
 * Gives Robolectric tests the host work that Robolectric leaves undone, acting as an Android
 * device for the app under test. It runs the app's activities, started IntentServices and
 * main-looper tasks. It connects a chamber served by a StandInController over Ethernet, a USB
 * accessory or bonded Bluetooth. Tests drive the app through launch or login, openFromDrawer and
 * waitFor, and read what a user sees through top and visibleTexts. Each of these calls pump, which
 * keeps running due work until a pass changes nothing. The activity stack, the links and the
 * accessory's static channel are shared state. Because those statics outlive a test, each test
 * ends with stop, and finishAll is available to tear down the screens.
 */
package com.welritor.IntellusControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welritor.IntellusControl.activities.LaunchActivity;
import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.activities.MainActivity;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInController;

/**
 * The host's part that Robolectric leaves undone, for the start command and the tests: it runs the
 * IntentServices that IntellusDataService starts, and keeps the activity stack (launch modes,
 * CLEAR_TOP, CLEAR_TASK, finish). bindService is answered with the real IntellusDataService by Robolectric
 * itself (robolectric.bindRealServices, set in the pom).
 */
public final class Host {
	/**
	 * The activity stack, bottom at index 0 and top last; only start and pump change it, and each
	 * entry's controller drives that screen's lifecycle.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by startChamber and stopped by stop; tests read and seed the chamber's values through
	 * it.
	 */
	public StandInController controller;
	/**
	 * Threads serving Bluetooth links; stop interrupts them.
	 */
	private final List<Thread> links = new ArrayList<>();
	/**
	 * The accessory from the last attachAccessory; detachAccessory sends it in the detach
	 * broadcast.
	 */
	private UsbAccessory accessory;

	/** Starts a stand-in controller on a free port and stores it as the chamber, as the chamber screens do. */
	public StandInController startChamber(String name) throws Exception {
		controller = new StandInController(0);
		controller.start();
		storeChamber(name, controller.getPort());
		return controller;
	}

	/**
	 * Writes an Ethernet chamber with this name at the loopback address through
	 * ChamberConfiguration, for the app to connect to.
	 */
	public void storeChamber(String name, int port) {
		ChamberConfiguration config = new ChamberConfiguration(app);
		config.setParameter(ChamberConfiguration.CONNECTION_TYPE, "Ethernet");
		config.setParameter(ChamberConfiguration.ADDRESS, "http://127.0.0.1:" + port + "/");
		config.setParameter(ChamberConfiguration.NAME, name);
	}

	/** The user's start: the launcher opens LaunchActivity. */
	public void launch() {
		start(new Intent(app, LaunchActivity.class));
		// Pumping lets LaunchActivity's posted work, services and next screens run before the
		// caller looks at top.
		pump();
	}

	/** Starts the app, waits for the login screen, logs in with an empty password (security off) and waits for the status screen. */
	public Activity login() {
		launch();
		return logIn();
	}

	/** Waits for the login screen of an app already started, logs in with an empty password and waits for the status screen. */
	public Activity logIn() {
		// The button must also be enabled, not just the screen shown; the wait allows up to 20 s
		// on both the app's clock and the wall clock.
		if (!waitFor(() -> top() instanceof LoginActivity && top().findViewById(R.id.button_login).isEnabled(), 20000)) {
			throw new AssertionError("no login screen");
		}
		((EditText) top().findViewById(R.id.textPassword)).setText("");
		top().findViewById(R.id.button_login).performClick();
		if (!waitFor(() -> top() instanceof MainActivity, 20000)) {
			throw new AssertionError("no status screen");
		}
		return top();
	}

	/** Clicks the navigation drawer's entry with this label on the top screen, as a user does, and waits for a new screen. */
	public Activity openFromDrawer(String label) {
		// Kept so the final wait can tell a new screen by identity, not by class.
		Activity from = top();
		ExpandableListView list = find(from.getWindow().getDecorView(), ExpandableListView.class);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// A group with no children is itself the entry; groups with children are matched only
			// through their children.
			if (label.equals(adapter.getGroup(g)) && adapter.getChildrenCount(g) == 0) {
				list.performItemClick(adapter.getGroupView(g, false, null, list), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
			}
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (label.equals(adapter.getChild(g, c))) {
					// The group is expanded first so the child has a flat position in the list to
					// click at.
					list.expandGroup(g);
					list.performItemClick(adapter.getChildView(g, c, false, null, list), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
				}
			}
		}
		if (!waitFor(() -> top() != from, 10000)) {
			throw new AssertionError("drawer entry " + label + " opened nothing");
		}
		return top();
	}

	/**
	 * Depth-first, checking v itself before its children, so the outermost match in child order
	 * wins; null when the tree has none.
	 */
	public static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public Activity top() {
		// Null on an empty stack; callers that dereference it assume a screen is open.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs what is due: main looper tasks, started transport services, started and finished activities. */
	public void pump() {
		// Repeats until a whole pass runs nothing new, since each step can start more work for the
		// others.
		for (boolean busy = true; busy; ) {
			busy = false;
			// Runs the tasks already due without moving the clock; delayed tasks wait for waitFor
			// or idleFor.
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				// Intents for classes that are not IntentServices are taken off the queue and
				// dropped, and they do not count as work done.
				busy |= runIntentService(service);
			}
			// Robolectric hands the started activities out last first; they start in the order started
			List<Intent> started = new ArrayList<>();
			Intent activity;
			while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
				started.add(0, activity);
			}
			for (Intent a : started) {
				start(a);
				busy = true;
			}
			// Walks from the top down so removing an entry leaves the lower indices valid.
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					if (i == stack.size() - 1) {
						// A finished top screen goes through pause, stop and destroy, and the
						// screen beneath comes back with restart and resume; finished screens
						// lower down are only destroyed.
						stack.remove(i).pause().stop().destroy();
						if (!stack.isEmpty()) {
							stack.get(stack.size() - 1).restart().resume();
						}
					} else {
						stack.remove(i).destroy();
					}
					busy = true;
				}
			}
		}
	}

	/** Pumps until the condition holds, letting the clock run by steps of 100 ms. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// Gives up only when the timeout has passed on both clocks: the app's (steps of 100 ms, the
		// same number on a slow machine) and the wall's (for the work of background threads).
		long end = System.currentTimeMillis() + timeoutMs;
		// Example: with a 10000 ms timeout, at least 100 steps of 100 ms run, and it stops early
		// only if the condition holds.
		for (long waited = 0; ; waited += 100) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (waited >= timeoutMs && System.currentTimeMillis() > end) {
				return false;
			}
			// Moves the app's clock so delayed posts such as timers become due for the next pump.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/**
	 * Returns true when the service was run, so that pump makes another pass.
	 */
	private boolean runIntentService(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (!IntentService.class.isAssignableFrom(cls)) {
				return false;
			}
			// The service is created but never started; its onHandleIntent runs directly on the
			// test thread instead of a worker thread, so its effects are done when pump goes on.
			IntentService service = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
			// onHandleIntent is protected, so it is called through reflection with access turned
			// on.
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
			return true;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts an activity as the OS does for this intent. */
	@SuppressWarnings("unchecked")
	void start(Intent intent) {
		// An intent whose class is not an Activity fails here or when built, and a class that
		// cannot be loaded becomes an IllegalStateException.
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty()) {
			// With CLEAR_TASK the top screen goes through pause, stop and destroy while the rest
			// are only destroyed; the new screen then starts on an empty stack.
			stack.remove(stack.size() - 1).pause().stop().destroy();
			while (!stack.isEmpty()) {
				stack.remove(stack.size() - 1).destroy();
			}
		}
		// Keeps the highest index of a live screen of this class, and -1 when there is none.
		int at = -1;
		for (int i = 0; i < stack.size(); i++) {
			if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
				at = i;
			}
		}
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		boolean singleTop = launchMode(cls) == ActivityInfo.LAUNCH_SINGLE_TOP;
		// Reuse happens with CLEAR_TOP wherever the screen is, or for a singleTop screen only when
		// it is on top. Example: with stack [Launch, Main, Settings], starting Main with CLEAR_TOP
		// stops Settings and destroys it, then Main gets the intent and restarts and resumes.
		if (at >= 0 && (clearTop || (singleTop && at == stack.size() - 1))) {
			boolean wasTop = at == stack.size() - 1;
			if (!wasTop) {
				stack.get(stack.size() - 1).pause().stop();
			}
			while (stack.size() - 1 > at) {
				stack.remove(stack.size() - 1).destroy();
			}
			ActivityController<? extends Activity> existing = stack.get(at);
			// A screen already on top only gets onNewIntent, with no change to its lifecycle.
			existing.newIntent(intent);
			if (!wasTop) {
				existing.restart().resume();
			}
			return;
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		// setup takes the new screen through create to resume, after the one below was paused and
		// stopped.
		c.setup();
	}

	private int launchMode(Class<?> cls) {
		// Reads the launch mode from the manifest data that Robolectric loaded. A class missing
		// there counts as LAUNCH_MULTIPLE.
		for (ActivityInfo info : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).activities) {
			if (info.name.equals(cls.getName())) {
				return info.launchMode;
			}
		}
		return ActivityInfo.LAUNCH_MULTIPLE;
	}

	/** The texts a user sees on the top screen: its title and every shown TextView. */
	public List<String> visibleTexts() {
		// The title comes first, then the texts in depth-first view order.
		List<String> texts = new ArrayList<>();
		Activity a = top();
		texts.add(String.valueOf(a.getTitle()));
		collect(a.getWindow().getDecorView(), texts);
		return texts;
	}

	static void collect(View v, List<String> texts) {
		// A view that is not shown ends the walk for its whole subtree.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Finishes and destroys every screen, so their timers stop and no reply of this test reaches a
	 * later one (the transport's statics outlive the test).
	 */
	public void finishAll() {
		// At most 20 rounds; each finishes the top screen and pumps, which destroys it and resumes
		// the one below.
		for (int i = 0; i < 20 && !stack.isEmpty(); i++) {
			top().finish();
			pump();
		}
	}

	public void stop() {
		if (controller != null) {
			controller.stop();
		}
		// Interrupting ends a Bluetooth link thread that is waiting to write; an accessory link
		// ends when its channel is closed.
		links.forEach(Thread::interrupt);
		AccessoryPort.close();
	}

	// ---- the tablet's radios: a USB accessory and bonded Bluetooth devices, each served by a stand-in controller ----

	/**
	 * Plugs a controller in as a USB accessory, as the OS does: lists it, grants the permission (the user's OK in the
	 * attach dialog) and starts LaunchActivity with the attach intent. Needs {@code @Config(shadows = Host.AccessoryPort.class)}.
	 */
	public void attachAccessory(StandInController device) {
		accessory = new UsbAccessory("StandIn", "STANDIN", "Stand-in controller", "1.0", null, "STANDIN01");
		// Must be set before the app opens the accessory, since openAccessory serves this
		// controller.
		AccessoryPort.device = device;
		ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));
		usb.setAttachedUsbAccessory(accessory);
		usb.grantPermission(accessory);
		// Started directly, as the OS would, rather than through the activities the app started.
		start(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setClass(app, LaunchActivity.class).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
		pump();
	}

	/** Unplugs the accessory: the OS drops it from the list and broadcasts the detach. */
	public void detachAccessory() {
		shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(null);
		// Removing the accessory from the list first means the app no longer finds it attached
		// when it handles the broadcast.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
		pump();
	}

	/** True while the app holds the accessory open (openAccessory until it closes the descriptor). */
	public boolean accessoryOpen() {
		// False before any accessory was opened and after the app closed its descriptor.
		return AccessoryPort.appEnd != null && AccessoryPort.appEnd.isOpen();
	}

	/**
	 * The OS's USB accessory: openAccessory hands the app the descriptor of one end of a local socket, the attached
	 * stand-in serves the other end; closing the descriptor closes the link.
	 */
	@Implements(UsbManager.class)
	public static class AccessoryPort extends ShadowUsbManager {
		/**
		 * Static, because Robolectric makes the shadow instances; it is shared by every UsbManager
		 * in the test.
		 */
		static StandInController device;
		/**
		 * The app's end of the last link opened; a new open closes the old one first.
		 */
		static SocketChannel appEnd;

		@Implementation
		protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
			// Port 0 on the loopback address picks a free port. The listening socket is closed
			// when this block ends, and the accepted link stays open.
			try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
				close();
				// The connect completes into the listener's backlog, so the accept that follows
				// does not block.
				appEnd = SocketChannel.open(server.getLocalAddress());
				SocketChannel deviceEnd = server.accept();
				// The controller serves the device end on its own thread, which closes that end
				// when serving ends.
				serve(device, Channels.newInputStream(deviceEnd), Channels.newOutputStream(deviceEnd), deviceEnd);
				Method getFD = appEnd.getClass().getMethod("getFD");   // needs --add-opens java.base/sun.nio.ch (pom)
				getFD.setAccessible(true);
				// The descriptor keeps the channel it was made for, so a later open that replaces
				// appEnd does not change what this close closes.
				SocketChannel link = appEnd;
				return new ParcelFileDescriptor((FileDescriptor) getFD.invoke(link)) {
					@Override
					public void close() throws IOException {
						link.close();   // the framework's close would reach into java.io's FileDescriptor
					}
				};
			} catch (IOException | ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * A failure to close is ignored, so stop and a new open always go on.
		 */
		static void close() {
			try {
				if (appEnd != null) {
					appEnd.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Turns Bluetooth on and bonds a device as the tablet's Settings do (granting the app the Bluetooth permission);
	 * the stand-in serves the RFCOMM socket that the device hands out (one for all devices in Robolectric).
	 */
	public BluetoothDevice bondDevice(String address, String name, StandInController device) throws IOException {
		// The app is granted both Bluetooth permissions before the device is listed.
		shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice bt = adapter.getRemoteDevice(address);
		shadowOf(bt).setName(name);
		shadowOf(bt).setBondState(BluetoothDevice.BOND_BONDED);
		// The bonded set is copied so earlier devices are kept, and a null set counts as empty.
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices() == null ? Set.of() : adapter.getBondedDevices());
		bonded.add(bt);
		shadowOf(adapter).setBondedDevices(bonded);
		BluetoothSocket socket = bt.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Bytes written to the feeder are what the app reads from the socket.
		PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// the app reads each reply on a new thread, and a piped stream refuses writes while its last reader has ended:
		// a reply waits (up to the app's 5 s) until the app reads
		OutputStream replies = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Only the read-end-dead failure is retried, every 10 ms; other failures are
				// thrown at once. The 501st failed try is thrown, after 500 sleeps, which is 5000
				// ms.
				for (int tries = 0; ; tries++) {
					try {
						feeder.write(b, off, len);
						return;
					} catch (IOException e) {
						if (tries == 500 || !"Read end dead".equals(e.getMessage())) {
							throw e;
						}
						sleep(10);
					}
				}
			}

			@Override
			public void flush() throws IOException {
				feeder.flush();
			}
		};
		// The sink holds what the app writes to the socket, which makes it the controller's
		// requests. No link is passed, so the thread closes nothing when it ends.
		links.add(serve(device, shadowOf(socket).getOutputStreamSink(), replies, null));
		return bt;
	}

	/**
	 * Returns the started thread so that callers can interrupt it later.
	 */
	private static Thread serve(StandInController device, InputStream requests, OutputStream replies, AutoCloseable link) {
		Thread t = new Thread(() -> {
			// A null link is allowed: try-with-resources skips closing a null resource.
			try (AutoCloseable end = link) {
				device.serve(requests, replies);
			} catch (Exception ignored) {
				// the link is gone
			}
		}, "stand-in link");
		// A daemon thread, so a link that never ends does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void sleep(long ms) throws IOException {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt from stop becomes an IOException, so the retry loop in write gives up
			// and the link thread ends.
			throw new InterruptedIOException();
		}
	}
}
