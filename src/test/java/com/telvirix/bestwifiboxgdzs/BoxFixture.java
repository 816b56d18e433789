/*
 * Base class for the app's tests. Before each test it prepares the host as AppLauncher does. Its
 * helpers start the app, launch CameraBox processes from a generated two-colour PNG, read the
 * device list, tap rows and wait on conditions while the main looper runs. Every controller and
 * process it starts goes into a list that stopAll walks after the test, so activities are torn
 * down before their boxes are killed. All waits go through AppLauncher.run, so the app's threads
 * get real time and what they post is handled in the same loop.
 */
package com.telvirix.bestwifiboxgdzs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import chird.chd_wmp_apis;

/**
 * What the app's tests share: the host prepared as the launcher does, camera box stand-ins
 * (stubs/box) started as processes streaming two-coloured pictures, and waits that let real time
 * pass while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxFixture {
	static final int RED = Color.RED, BLUE = Color.BLUE, GREEN = Color.GREEN, YELLOW = Color.YELLOW;

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards; the box pictures are
	 * written there.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Everything a test started, so stopAll can end it. A box the test already killed stays
	 * listed, and destroy and waitFor then find it already ended.
	 */
	private final List<Process> boxes = new ArrayList<Process>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void prepareHost() {
		AppLauncher.prepareHost();
	}

	@After
	public void stopAll() throws Exception {
		for (ActivityController<? extends Activity> a : activities) {
			// Skipped when the test has already destroyed its controller itself, as FolderTest
			// does.
			if (!a.get().isDestroyed()) {
				a.pause().stop().destroy(); // ends the poll thread and the scan timer
			}
		}
		for (Process p : boxes) {
			// waitFor makes sure the box has exited and released its address and port before the
			// next test binds the same ones.
			p.destroy();
			p.waitFor();
		}
	}

	ActivityController<? extends Activity> mainController() throws Exception {
		ActivityController<? extends Activity> main = AppLauncher.launch();
		activities.add(main);
		return main;
	}

	MainActivity startMain() throws Exception {
		return (MainActivity) mainController().get();
	}

	/** Starts a box at address whose picture is left half the colour left, right half right. */
	Process startBox(String address, String alias, int left, int right) throws Exception {
		// Builds a 64x48 picture. eraseColor paints all of it left, then setPixels writes a 32x48
		// block of right at x 32, y 0 with stride 32, which covers the right half.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(left);
		picture.setPixels(fill(32 * 48, right), 0, 32, 32, 0, 32, 48);
		File file = temp.newFile(alias + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The box runs in its own JVM from the classes named by the box.classes system property,
		// with this PNG as its only image. stderr is merged into stdout so one reader sees both.
		Process box = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("box.classes"), "CameraBox", address, alias, file.getPath())
				.redirectErrorStream(true).start();
		boxes.add(box);
		// Blocks until the box prints its first line, which it does after binding its sockets, so
		// the box already answers scans when the test goes on. A usage or bind error prints
		// something else and fails here; a box that exits silently gives null and a
		// NullPointerException.
		assertTrue(new BufferedReader(new InputStreamReader(box.getInputStream())).readLine().startsWith("camera box"));
		return box;
	}

	private static int[] fill(int n, int color) {
		int[] a = new int[n];
		Arrays.fill(a, color);
		return a;
	}

	/** Sets the box's format over a connection of its own, as another viewer would. */
	static void setBoxFormat(String address, int format) {
		// Uses its own SDK connection, so the format changes under the app's open stream.
		// CameraBox keeps the format in a static field, so every client's frames switch.
		chd_wmp_apis sdk = new chd_wmp_apis();
		long handle = sdk.CHD_WMP_ConnectDevice(address);
		sdk.CHD_WMP_Video_SetFormat(handle, format);
		sdk.CHD_WMP_Disconnect(handle);
	}

	static void run(long millis) throws InterruptedException {
		AppLauncher.run(millis);
	}

	static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
		// Each round tests the condition, fails if time is up, then runs the looper for 50 ms.
		// With 8000 ms the condition is checked about 160 times. A condition that holds when
		// checked passes even just past the deadline.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); run(50)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	static void tapRow(MainActivity main, int row) {
		ListView list = main.findViewById(R.id.DevScanListView);
		// With a null view, performItemClick calls the list's item click listener with both
		// position and id equal to row.
		list.performItemClick(null, row, row);
	}

	/** One cell (Id, Alias or IpAddress) of the device list. */
	static String cell(ListView list, int row, String key) {
		// Each row is a map from the adapter. A missing key gives null, and the cast fails if a
		// cell is not a String.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(row)).get(key);
	}

	/** Scans until rows boxes are listed, then taps row. */
	static void connect(MainActivity main, int rows, int row) throws InterruptedException {
		ListView list = main.findViewById(R.id.DevScanListView);
		// Blank padding rows have an empty IpAddress, so the scan has listed enough boxes once row
		// rows-1 has an address; for rows = 2 that is row 1.
		waitFor("the scan", 8000, () -> !"".equals(cell(list, rows - 1, "IpAddress")));
		tapRow(main, row);
	}

	/** How many threads of type are alive. */
	static long running(Class<? extends Thread> type) {
		// Counts live threads across the whole JVM by class, subclasses included.
		return Thread.getAllStackTraces().keySet().stream().filter(type::isInstance).count();
	}

	/** True when the view shows left on its left half and right on its right half. */
	static boolean shows(View view, int left, int right) {
		// Draws the view into a bitmap of its own size and samples one pixel at mid-height in each
		// half, at a quarter and at three quarters of the width.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return near(shot.getPixel(view.getWidth() / 4, view.getHeight() / 2), left)
				&& near(shot.getPixel(view.getWidth() * 3 / 4, view.getHeight() / 2), right);
	}

	static boolean near(int color, int expected) {
		// Each channel may be off by up to 47, which allows for JPEG and YUYV loss. For example
		// 0xFF1010 is near red, but 0xC00000 is not, being 63 off in red.
		return Math.abs(Color.red(color) - Color.red(expected)) < 48
				&& Math.abs(Color.green(color) - Color.green(expected)) < 48
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 48;
	}
}
