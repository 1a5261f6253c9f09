package com.welritor.IntellusControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.welritor.IntellusControl.activities.GraphActivity;
import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.activities.MainActivity;
import com.welritor.IntellusControl.datalog.DatalogDatabase;
import com.welritor.IntellusControl.datalog.DatalogRecord;
import com.welritor.IntellusControl.dialogs.GraphDataSelectionDialog;
import com.welritor.IntellusControl.graphing.GraphDataSeries;
import com.welritor.IntellusControl.graphing.GraphDataSet;
import com.welritor.IntellusControl.services.DatasetParameter;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drawer "Graph" (and the status screen's graph tile): the last 24 hours of the datalog records of
 * this chamber, one line per enabled input, drawn by the chart stand-in.
 * The records come from the stand-in's dataset 42: read in by the screens themselves in the first
 * test; stored with the datalog database's own insert in the others, which need a day of values
 * that change minute by minute (the stand-in keeps no history).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTest {
	private static final IntPredicate BLUE = c -> Color.blue(c) > 180 && Color.red(c) < 100 && Color.green(c) < 100;
	private static final IntPredicate RED = c -> Color.red(c) > 180 && Color.green(c) < 100 && Color.blue(c) < 100;
	private static final IntPredicate GREEN = c -> Color.green(c) > 180 && Color.red(c) < 100 && Color.blue(c) < 100;
	private static final IntPredicate ORANGE = c -> Color.red(c) > 200 && Math.abs(Color.green(c) - 0x99) < 40 && Color.blue(c) < 80;
	private final Host host = new Host();
	/** The next minute the stand-in records. */
	private Calendar slot;

	@Before
	public void start() throws Exception {
		host.startChamber("Stand-in chamber");
	}

	@After
	public void stop() {
		host.finishAll();
		host.stop();
	}

	@Test
	public void drawsTheLast24HoursOfTheTemperatureFromTheDrawer() throws IOException {
		DatalogDatabase.getWriteableDatabase(host.app).cleanTable(DatalogDatabase.TABLE_MINUTE_RECORDS);
		host.login();
		Activity graph = host.openFromDrawer("Graph");
		// Once a minute the screens ask the controller for up to 60 missing minutes of its datalog
		// (dataset 42), newest first. The stand-in keeps no history and answers with its present
		// values, so here they change from one such hour to the next: half a day back in 12 minutes.
		for (int hour = 1; hour <= 12; hour++) {
			host.controller.set("PV_1", String.format(Locale.US, "%.1f", 25 - 3 * Math.sin(hour / 2.0)));
			host.controller.set("PV_2", String.format(Locale.US, "%.1f", 55 - 5 * Math.cos(hour / 2.0)));
			graph.onUserInteraction();   // a touch now and then keeps the screen from logging out
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			int records = 60 * hour;
			assertTrue(host.waitFor(() -> storedRecords() >= records, 20000));
		}
		host.waitFor(() -> false, 1500);
		Bitmap shot = draw(graph.getWindow().getDecorView());
		try (FileOutputStream out = new FileOutputStream("target/graph.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Bitmap chart = draw(chart(graph));
		// process value (blue) stepping over most of the height, set point (red) one level line across
		int[] pv = extent(chart, BLUE), sp = extent(chart, RED);
		assertTrue(pv[1] > chart.getHeight() / 2 && pv[0] > chart.getWidth() * 3 / 4);
		assertTrue(sp[1] <= 4 && sp[0] > chart.getWidth() * 3 / 4);
		assertEquals(0, extent(chart, GREEN)[0]);

		GraphDataSet data = openSelection(graph).getDataSet();
		assertTrue(data.getSeries(GraphDataSet.TEMP_INPUT_PROCESS).size() >= 12 * 60 / 5);
		assertTrue(data.getSeries(GraphDataSet.RH_INPUT_SET_POINT).size() >= 12 * 60 / 5);
		assertTrue(data.getSeries(GraphDataSet.AUX_INPUT_PROCESS) == null);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dataSelectionPutsTheHumidityOnTheRightAxis() {
		host.login();
		recordDay(25, 3);
		Activity graph = host.openFromDrawer("Graph");
		GraphDataSelectionDialog selection = openSelection(graph);
		View dialog = selection.getView();
		Spinner right = dialog.findViewById(R.id.right_unit_spinner);
		right.setSelection(((ArrayAdapter<String>) right.getAdapter()).getPosition("Humidity"));
		host.pump();
		ViewGroup holder = dialog.findViewById(R.id.right_picker_holder);
		assertEquals(2, holder.getChildCount());
		for (int i = 0; i < 2; i++) {
			Host.find(holder.getChildAt(i), Switch.class).performClick();
		}
		dialog.findViewById(R.id.button_ok).performClick();
		host.waitFor(() -> false, 500);

		Bitmap chart = draw(chart(graph));
		// left axis: temperature process blue, set point red; right axis: humidity process green, set point orange
		assertTrue(extent(chart, BLUE)[1] > chart.getHeight() / 2);
		assertTrue(extent(chart, RED)[0] > chart.getWidth() * 3 / 4);
		assertTrue(extent(chart, GREEN)[1] > chart.getHeight() / 2);
		assertTrue(extent(chart, ORANGE)[0] > chart.getWidth() * 3 / 4);
	}

	@Test
	public void aZoomedViewIsKeptWhenNewRecordsArrive() {
		host.login();
		recordDay(25, 3);
		Activity graph = host.openFromDrawer("Graph");
		GraphicalView chart = chart(graph);
		Bitmap whole = draw(chart);
		pinch(chart, 200, 600);
		host.pump();
		Bitmap zoomed = draw(chart);
		assertFalse(whole.sameAs(zoomed));

		// five new minutes, then the datalog reading that refreshes the screen (at most once a second)
		long newest = slot.getTimeInMillis() - 60000;
		for (int i = 0; i < 5; i++) {
			record(25, 60);
		}
		sleepRealTime(1100);
		requestDatalogRecord();
		host.waitFor(() -> false, 500);
		Bitmap refreshed = draw(chart);
		GraphDataSeries temperature = openSelection(graph).getDataSet().getSeries(GraphDataSet.TEMP_INPUT_PROCESS);
		assertTrue(temperature.get(temperature.size() - 1).getXValue().getTime() > newest);
		assertTrue(zoomed.sameAs(refreshed));
	}

	@Test
	public void belowZeroPanningStopsAtTheData() {
		host.login();
		recordDay(-19, 1);
		Activity graph = host.openFromDrawer("Graph");
		GraphicalView chart = chart(graph);
		draw(chart);
		pinch(chart, 200, 600);
		drag(chart, 0, 3000);
		host.pump();
		Bitmap panned = draw(chart);
		assertTrue(extent(panned, BLUE)[0] > 0 || extent(panned, RED)[0] > 0);
	}

	@Test
	public void theStatusGraphTileOpensTheGraphButAtLevel3TheDrawer() {
		host.controller.set("PWD_Level_3", "3333");
		host.launch();
		login("1111");
		host.top().findViewById(R.id.activity_main_graph).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof GraphActivity, 5000));

		host.finishAll();
		host.launch();
		login("3333");
		Activity status = host.top();
		status.findViewById(R.id.activity_main_graph).performClick();
		DrawerLayout drawer = status.findViewById(R.id.drawer_layout_main);
		// no frames are drawn here: the drawer slides in on computeScroll, which drawing calls
		assertTrue(host.waitFor(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.START);
		}, 5000));
		assertTrue(host.top() == status);
	}

	private void login(String password) {
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && host.top().findViewById(R.id.button_login).isEnabled(), 20000));
		((EditText) host.top().findViewById(R.id.textPassword)).setText(password);
		host.top().findViewById(R.id.button_login).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 20000));
	}

	/**
	 * The stand-in's records of every minute from 24 hours ago to 10 minutes ahead (no minute is
	 * missing, so nothing asks for more while a test runs): temperature swinging around level,
	 * set point at level, humidity swinging around 55.
	 */
	private void recordDay(double level, double swing) {
		DatalogDatabase.getWriteableDatabase(host.app).cleanTable(DatalogDatabase.TABLE_MINUTE_RECORDS);
		slot = Calendar.getInstance();
		slot.add(Calendar.DAY_OF_MONTH, -1);
		for (int m = 0; m <= 1450; m++) {
			host.controller.set("SP_1", String.format(Locale.US, "%.1f", level));
			record(level + swing * Math.sin(m / 120.0), 55 + 5 * Math.cos(m / 90.0));
		}
	}

	/** Stores the stand-in's dataset 42 record of the next minute. */
	private void record(double temperature, double humidity) {
		host.controller.set("PV_1", String.format(Locale.US, "%.1f", temperature));
		host.controller.set("PV_2", String.format(Locale.US, "%.1f", humidity));
		String reply = host.controller.answer("datalog.xml", String.format(Locale.US, "Cmd=datalogsingle&Day=%tY%<tm%<td&Minute=%<tH:%<tM", slot));
		Matcher data = Pattern.compile("<Data>(.*)</Data>").matcher(reply);
		assertTrue(reply, data.find());
		DatalogDatabase.getWriteableDatabase(host.app).insertRecordIntoTable(DatalogDatabase.TABLE_MINUTE_RECORDS, DatalogRecord.getInstance(data.group(1), null));
		slot.add(Calendar.MINUTE, 1);
	}

	private int storedRecords() {
		return DatalogDatabase.getWriteableDatabase(host.app).getRecordsFromTable(DatalogDatabase.TABLE_MINUTE_RECORDS, null, DatalogDatabase.PERIOD_24_HOURS).size();
	}

	/** Asks the controller for a datalog record (dataset 42) through the app, as the screens do. */
	private void requestDatalogRecord() {
		Bundle request = new Bundle();
		request.putParcelable("Day", new DatasetParameter("Day", String.format(Locale.US, "%tY%<tm%<td", slot)));
		request.putParcelable("Minute", new DatasetParameter("Minute", String.format(Locale.US, "%tH:%<tM", slot)));
		((IntellusControlApplication) host.app).sendWriteMessage(request, 42, 16);
	}

	private GraphDataSelectionDialog openSelection(Activity graph) {
		FragmentActivity activity = (FragmentActivity) graph;
		GraphDataSelectionDialog shown = (GraphDataSelectionDialog) activity.getSupportFragmentManager().findFragmentByTag("mainGraphSelectionDialog");
		if (shown != null) {
			shown.dismiss();
			host.pump();
		}
		graph.findViewById(R.id.change_parameters_button).performClick();
		host.pump();
		return (GraphDataSelectionDialog) activity.getSupportFragmentManager().findFragmentByTag("mainGraphSelectionDialog");
	}

	private static GraphicalView chart(Activity graph) {
		return Host.find(graph.findViewById(R.id.main_graph_holder), GraphicalView.class);
	}

	private static Bitmap draw(View view) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	/** {columns, rows} holding pixels of the colour in the plot's part of the chart (above its labels and legend). */
	private static int[] extent(Bitmap chart, IntPredicate colour) {
		int plotHeight = chart.getHeight() * 8 / 10;
		boolean[] rows = new boolean[plotHeight];
		int columns = 0, rowCount = 0;
		for (int x = 0; x < chart.getWidth(); x++) {
			boolean found = false;
			for (int y = 0; y < plotHeight; y++) {
				if (colour.test(chart.getPixel(x, y))) {
					found = true;
					rows[y] = true;
				}
			}
			columns += found ? 1 : 0;
		}
		for (boolean r : rows) {
			rowCount += r ? 1 : 0;
		}
		return new int[]{columns, rowCount};
	}

	/** Two fingers moving apart from the given span to the other around the middle. */
	private static void pinch(View view, float fromSpan, float toSpan) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 3f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy, 0));
		view.dispatchTouchEvent(twoFingers(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, fromSpan));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(twoFingers(down, down + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, fromSpan + (toSpan - fromSpan) * i / 10));
		}
		view.dispatchTouchEvent(twoFingers(down, down + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, toSpan));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, cx - toSpan / 2, cy, 0));
	}

	private static MotionEvent twoFingers(long down, long time, int action, float cx, float cy, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int p = 0; p < 2; p++) {
			properties[p] = new MotionEvent.PointerProperties();
			properties[p].id = p;
			properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = cx + (p == 0 ? -span / 2 : span / 2);
			coords[p].y = cy;
			coords[p].pressure = 1;
			coords[p].size = 1;
		}
		return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** One finger dragged by (dx, dy) pixels. */
	private static void drag(View view, float dx, float dy) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 4f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private static void sleepRealTime(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
