/*
 * Checks the folder screen reached from MainActivity's Folder button, and that leaving
 * MainActivity stops its background work. The first test creates files under HtWifi/snap and
 * HtWifi/record on the shadow external storage. It builds FolderActivity from the intent
 * MainActivity started and follows each list item to the ACTION_VIEW intent it starts. The second
 * test connects to one box, destroys the controller itself, then uses running and adapter identity
 * to show that the threads ended and the scan timer no longer refills the list.
 */
package com.telvirix.bestwifiboxgdzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Folder screen and leaving the app. */
public class FolderTest extends BoxFixture {

	@Test
	public void folderListsAndOpensTheSavedFiles() throws Exception {
		MainActivity main = startMain();
		File root = new File(Environment.getExternalStorageDirectory(), "HtWifi");
		// createNewFile needs the snap and record folders to exist, so this relies on MainActivity
		// having made them when it started.
		assertTrue(new File(root, "snap/2026-12-16_10-00-00-123.jpg").createNewFile());
		assertTrue(new File(root, "record/2026-12-16_10-01-00.avi").createNewFile());
		main.findViewById(R.id.FolderBtn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Robolectric only records the started intent, so the test builds FolderActivity itself
		// from that intent.
		FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, intent).setup().get();
		ListView list = folder.findViewById(R.id.VideoListView);
		assertTrue(folder.findViewById(R.id.SnapImageButton).isShown() && folder.findViewById(R.id.RecordImageButton).isShown());
		assertFalse(list.isShown());

		// For each button: the folder name, the one file in that folder, and the MIME type the
		// open intent must carry.
		String[][] expected = {{"snap", "2026-12-16_10-00-00-123.jpg", "image/*"}, {"record", "2026-12-16_10-01-00.avi", "video/*"}};
		int[] buttons = {R.id.SnapImageButton, R.id.RecordImageButton};
		for (int i = 0; i < 2; i++) {
			folder.findViewById(buttons[i]).performClick();
			// The path label ends with a slash.
			assertEquals(root.getPath() + "/" + expected[i][0] + "/", ((TextView) folder.findViewById(R.id.filepath)).getText().toString());
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(expected[i][1], list.getAdapter().getItem(0));
			list.performItemClick(null, 0, 0);
			Intent view = shadowOf(folder).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(expected[i][2], view.getType());
			assertEquals(new File(root, expected[i][0] + "/" + expected[i][1]).getPath(), view.getData().getPath());
			// Back returns to the two folder buttons and hides the list, so the next round starts
			// from the same state.
			folder.findViewById(R.id.BackBtn).performClick();
			assertTrue(folder.findViewById(R.id.SnapImageButton).isShown());
			assertFalse(list.isShown());
		}
	}

	@Test
	public void leavingEndsThePollAndVideoThreadsAndTheScanTimer() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		ActivityController<? extends Activity> controller = mainController();
		MainActivity main = (MainActivity) controller.get();
		connect(main, 1, 0);
		// The poll thread may start a little after the connect, hence the wait; the video thread
		// is checked at once.
		waitFor("the poll thread", 2000, () -> running(MainActivity.chd_wmpbox_poll_thread.class) == 1);
		assertEquals(1, running(wmpbox_video.video_process_thread.class));
		ListView list = main.findViewById(R.id.DevScanListView);
		ListAdapter adapter = list.getAdapter();
		// A scan tick refills the list with a new adapter object, so a changed identity after this
		// run shows that a tick happened.
		run(3500);
		assertNotSame(adapter, list.getAdapter()); // a scan tick refilled the list
		// Destroyed here, not in stopAll, which skips controllers that are already destroyed.
		controller.pause().stop().destroy();
		assertEquals(0, running(wmpbox_video.video_process_thread.class));
		// A tick posted before destroy is handled first, so it is not mistaken for the timer still
		// running.
		run(100); // a tick posted before the end is still handled
		adapter = list.getAdapter();
		run(3500);
		// The same adapter after another 3500 ms means no tick refilled the list after destroy.
		assertSame(adapter, list.getAdapter());
		assertEquals(0, running(MainActivity.chd_wmpbox_poll_thread.class));
	}
}
