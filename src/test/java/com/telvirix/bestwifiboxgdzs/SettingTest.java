/*
 * Checks the settings screen reached from MainActivity's Setting button against a running box.
 * open clicks Setting, keeps the intent MainActivity started for a result in request and builds
 * SettingActivity from it. close taps the given views, expects the screen to finish and feeds its
 * result code and intent back to MainActivity, so open must come before close. The tests then wait
 * on the static format, width and height of st_VideoFrame to see what the box now streams.
 */
package com.telvirix.bestwifiboxgdzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import chird.st_VideoFrame;

/** Settings, through MainActivity and SettingActivity. */
public class SettingTest extends BoxFixture {

	/**
	 * Set by open and read by close, so only one settings screen is handled at a time.
	 */
	private ShadowActivity.IntentForResult request;

	/** Presses Setting and opens the SettingActivity that MainActivity asked for. */
	private SettingActivity open(MainActivity main) {
		main.findViewById(R.id.SettingBtn).performClick();
		request = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(SettingActivity.class, request.intent).setup().get();
	}

	/** Taps the given views of the settings screen and hands its result back to MainActivity. */
	private void close(MainActivity main, SettingActivity setting, int... taps) {
		for (int id : taps) {
			setting.findViewById(id).performClick();
		}
		assertTrue(setting.isFinishing());
		// The two activities were built separately, so the test hands the result back to
		// MainActivity by hand.
		shadowOf(main).receiveResult(request.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
	}

	/**
	 * Gives the format label and the resolution label, then one letter for each visible check: M
	 * or Y for the format, and 0 to 2 for the resolution rows.
	 */
	private static String checked(SettingActivity s) {
		return ((TextView) s.findViewById(R.id.tvCurrentFormat)).getText() + " " + ((TextView) s.findViewById(R.id.tvCurrentRes)).getText()
				+ (s.findViewById(R.id.ivMjpegCheck).getVisibility() == View.VISIBLE ? " M" : "")
				+ (s.findViewById(R.id.ivYuyvCheck).getVisibility() == View.VISIBLE ? " Y" : "")
				+ (s.findViewById(R.id.ivRes0Check).getVisibility() == View.VISIBLE ? " 0" : "")
				+ (s.findViewById(R.id.ivRes1Check).getVisibility() == View.VISIBLE ? " 1" : "")
				+ (s.findViewById(R.id.ivRes2Check).getVisibility() == View.VISIBLE ? " 2" : "");
	}

	@Test
	public void settingShowsTheBoxParametersAndFinishSetsThem() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		MainActivity main = startMain();
		main.findViewById(R.id.SettingBtn).performClick();
		assertEquals(main.getString(R.string.dev_not_connected), ShadowToast.getTextOfLatestToast());
		// With no box connected, Setting only toasts and starts no activity.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		connect(main, 1, 0);
		View video = main.findViewById(R.id.Video_StreamView);
		waitFor("the picture", 8000, () -> shows(video, RED, BLUE));
		SettingActivity setting = open(main);
		assertEquals("MJPEG 640 x 480 M 0", checked(setting));
		// Picks YUYV in the format chooser, the second row in the resolution chooser, then Finish;
		// the screen is read again afterwards to see the choices it now shows.
		close(main, setting, R.id.rlFormatSetting, R.id.rlYuyv, R.id.rlResolutionSetting, R.id.rlRes1, R.id.llFinish);
		assertEquals("YUYV 320 x 240 Y 1", checked(setting));
		// Format 1 at 320x240 with the picture still shown means the box took both settings and
		// the app draws YUYV frames.
		waitFor("320x240 YUYV frames", 8000, () -> st_VideoFrame.format == 1 && st_VideoFrame.width == 320
				&& st_VideoFrame.height == 240 && shows(video, RED, BLUE));
	}

	@Test
	public void aBoxAt1280x720OpensCheckedAndBackLeavesIt() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		MainActivity main = startMain();
		connect(main, 1, 0);
		// Sets 1280x720 with Finish first, so the second open finds a box already running at that
		// size.
		close(main, open(main), R.id.rlResolutionSetting, R.id.rlRes2, R.id.llFinish);
		waitFor("1280x720 frames", 8000, () -> st_VideoFrame.width == 1280);
		SettingActivity setting = open(main);
		assertEquals("MJPEG 1280 x 720 M 2", checked(setting));
		// The same choices as in the first test, but left with Go back, which must not send them.
		close(main, setting, R.id.rlFormatSetting, R.id.rlYuyv, R.id.rlResolutionSetting, R.id.rlRes1, R.id.llGoBack);
		// Gives the app and the box 1.5 s to apply any change, so unchanged fields show that Back
		// sent nothing.
		run(1500);
		assertEquals("2 1280x720", st_VideoFrame.format + " " + st_VideoFrame.width + "x" + st_VideoFrame.height);
	}
}
