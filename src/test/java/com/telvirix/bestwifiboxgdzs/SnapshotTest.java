/*
 * Checks the Photo button. When not connected it is refused with a toast and no file. Once
 * connected, it saves a 640-wide picture showing the box's two colours, first with the box in
 * MJPEG (2) and then in YUYV (1). newest decodes the last file by name.
 */
package com.telvirix.bestwifiboxgdzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import chird.st_VideoFrame;

/** Snapshot, through MainActivity. */
public class SnapshotTest extends BoxFixture {

	private static Bitmap newest(File folder) {
		File[] files = folder.listFiles();
		// The app names the files by date and time, so the last one after sorting is the newest.
		Arrays.sort(files);
		return BitmapFactory.decodeFile(files[files.length - 1].getPath());
	}

	@Test
	public void photoSavesTheBoxPictureInMjpegAndInYuyv() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		MainActivity main = startMain();
		File snap = new File(Environment.getExternalStorageDirectory(), "HtWifi/snap");
		main.findViewById(R.id.PhotoBtn).performClick();
		assertEquals(main.getString(R.string.dev_not_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(0, snap.list().length);
		connect(main, 1, 0);
		for (int format : new int[] {2, 1}) {
			setBoxFormat("127.0.0.2", format);
			waitFor("the format", 8000, () -> st_VideoFrame.format == format);
			int before = snap.list().length;
			main.findViewById(R.id.PhotoBtn).performClick();
			// Also waits until the newest file decodes, so a file that cannot be decoded yet is
			// not read.
			waitFor("the snapshot", 8000, () -> snap.list().length == before + 1 && newest(snap) != null);
			Bitmap saved = newest(snap);
			assertEquals(640, saved.getWidth());
			assertTrue(near(saved.getPixel(100, 240), RED) && near(saved.getPixel(540, 240), BLUE));
		}
	}
}
