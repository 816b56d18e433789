/*
 * Drives MainActivity against real CameraBox processes on loopback addresses. It checks the device
 * list, switching between boxes, a failed connect and the show/hide toggles. Each test starts its
 * boxes before the activity so the first scan can find them. It then waits in real time for the
 * scan, the picture or a list change, because these come from the app's threads.
 */
package com.telvirix.bestwifiboxgdzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Scan, connect, live video and show/hide, through MainActivity. */
public class DeviceTest extends BoxFixture {

	@Test
	public void scanListsTheBoxesThatAnswerPaddedToEightRows() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		Process porch = startBox("127.0.0.3", "Porch", GREEN, YELLOW);
		MainActivity main = startMain();
		ListView list = main.findViewById(R.id.DevScanListView);
		// An address in row 1 means both boxes answered. The Id column is the last byte of the
		// address, as the box sends it.
		waitFor("both boxes", 8000, () -> "127.0.0.3".equals(cell(list, 1, "IpAddress")));
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("2 Garage 127.0.0.2", cell(list, 0, "Id") + " " + cell(list, 0, "Alias") + " " + cell(list, 0, "IpAddress"));
		assertEquals("3 Porch", cell(list, 1, "Id") + " " + cell(list, 1, "Alias"));
		for (int i = 2; i < 8; i++) {
			// Unused rows hold empty strings in all three cells, not nulls; otherwise the
			// concatenation would read "null".
			assertEquals("", cell(list, i, "Id") + cell(list, i, "Alias") + cell(list, i, "IpAddress"));
		}
		porch.destroy();
		// The killed box stops answering, so a later scan refills the list without it while Garage
		// stays in row 0.
		waitFor("the stopped box to leave the list", 10000, () -> "".equals(cell(list, 1, "IpAddress")));
		assertEquals("127.0.0.2", cell(list, 0, "IpAddress"));
	}

	@Test
	public void tappingABoxShowsItsVideoAndTappingAnotherSwitches() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		startBox("127.0.0.3", "Porch", GREEN, YELLOW);
		MainActivity main = startMain();
		View video = main.findViewById(R.id.Video_StreamView);
		// Row 5 is blank, so tapping it must neither connect nor hide the list; the connect that
		// follows shows the list is still usable.
		tapRow(main, 5); // blank row: nothing happens
		connect(main, 2, 0);
		assertFalse(main.findViewById(R.id.DevScanListView).isShown());
		waitFor("Garage's picture", 8000, () -> shows(video, RED, BLUE));
		main.findViewById(R.id.DevScanBtn).performClick();
		// The scan button shows the list again. Row 1 is tapped without a wait because the earlier
		// scan already listed both boxes.
		tapRow(main, 1);
		// Exactly one video thread right after the tap means the switch ended Garage's thread and
		// did not leave it running next to Porch's.
		assertEquals(1, running(wmpbox_video.video_process_thread.class)); // Garage's has ended
		waitFor("Porch's picture", 8000, () -> shows(video, GREEN, YELLOW));
		// No toast at all means the switch gave no connect-failure message.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aBoxThatStoppedGivesConnectFailAndLeavesNoneConnected() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		Process porch = startBox("127.0.0.3", "Porch", GREEN, YELLOW);
		MainActivity main = startMain();
		ListView list = main.findViewById(R.id.DevScanListView);
		connect(main, 2, 0);
		porch.destroy();
		// Waiting for the process makes sure Porch has exited and closed its port before the tap,
		// so the connect fails at once.
		porch.waitFor();
		main.findViewById(R.id.DevScanBtn).performClick();
		tapRow(main, 1);
		// The toast is the address followed directly by the connect_fail string, with no
		// separator.
		assertEquals("127.0.0.3" + main.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(list.isShown());
		// After the failed switch no box is connected, so Setting only gives the not-connected
		// toast.
		main.findViewById(R.id.SettingBtn).performClick();
		assertEquals(main.getString(R.string.dev_not_connected), ShadowToast.getTextOfLatestToast());
		tapRow(main, 0); // Garage, left by the switch, connects again
		assertFalse(list.isShown());
	}

	@Test
	public void scanButtonTogglesTheListAndATapTogglesTheControlBar() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		MainActivity main = startMain();
		View list = main.findViewById(R.id.DevScanListView), bar = main.findViewById(R.id.ControlBtnLayout);
		View scan = main.findViewById(R.id.DevScanBtn);
		tapScreen(main); // not connected: the bar stays
		assertTrue(bar.isShown());
		scan.performClick();
		assertTrue(list.isShown());
		scan.performClick();
		assertFalse(list.isShown());
		// The third click shows the list again so connect can tap a row.
		scan.performClick();
		connect(main, 1, 0);
		tapScreen(main);
		assertFalse(bar.isShown());
		tapScreen(main);
		assertTrue(bar.isShown());
	}

	/**
	 * Sends a down and then an up at the same point, half the width across and a third of the
	 * height down, both stamped now, so the activity sees a tap.
	 */
	private static void tapScreen(MainActivity main) {
		View root = main.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, root.getWidth() / 2f, root.getHeight() / 3f, 0));
		}
	}
}
