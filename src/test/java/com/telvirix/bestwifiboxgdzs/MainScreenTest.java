/*
 * Checks MainActivity's first screen with no box running: the video view, the control buttons and
 * the device list with eight blank rows are shown, and missing external storage does not stop the
 * screen from opening.
 */
package com.telvirix.bestwifiboxgdzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class MainScreenTest extends BoxFixture {

	@Test
	public void launcherOpensVideoScreenWithControlBarAndEightBlankRows() throws Exception {
		MainActivity main = startMain();
		for (int id : new int[] {R.id.Video_StreamView, R.id.DevScanBtn, R.id.SettingBtn, R.id.PhotoBtn,
				R.id.RecordBtn, R.id.FolderBtn}) {
			assertTrue(main.findViewById(id).isShown());
		}
		ListView list = main.findViewById(R.id.DevScanListView);
		assertTrue(list.isShown());
		assertEquals(8, list.getAdapter().getCount());
		for (int i = 0; i < 8; i++) {
			assertEquals("", cell(list, i, "IpAddress"));
		}
	}

	@Test
	public void withoutExternalStorageTheScreenStillOpensAndMakesNoFolder() throws Exception {
		// Set after prepareHost, which @Before runs, so it overrides the mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainActivity main = startMain();
		assertTrue(main.findViewById(R.id.DevScanListView).isShown());
		// These names are what joining a null storage path with "snap" or "record" would give, so
		// their absence shows no such folder was made in the working directory.
		assertFalse(new File("nullsnap").exists() || new File("nullrecord").exists());
	}
}
