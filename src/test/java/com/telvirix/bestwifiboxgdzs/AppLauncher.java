/*
 * Runs the app on the Robolectric host instead of testing it. start() prepares the host, launches
 * the activity named by the package's launcher intent, pumps the main looper in real time and
 * saves a PNG of the window. prepareHost, launch and run are static and package-visible, so
 * BoxFixture reuses them and every test starts the app the same way. prepareHost has to come first
 * so the host state is in place before the activity is built.
 */
package com.telvirix.bestwifiboxgdzs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (README's start command), not a test: surefire's default includes skip it. Android is
 * the host here, so this does its part: mounts external storage, lets MediaPlayer play the shutter
 * sound, starts the activity the launcher intent names, keeps its main looper running for
 * launcher.seconds seconds and writes a PNG of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppLauncher {

	static void prepareHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source gets a 150 ms duration and no preparation delay. Without a provider,
		// Robolectric has no media info for the source, and MediaPlayer's setDataSource fails.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage gives null when the manifest has no launcher activity, and the
		// next line then throws NullPointerException.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is loaded by name, so this works whichever activity the manifest names;
		// asSubclass throws ClassCastException if that class is not an Activity.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives create, start, postCreate, resume and visible, so the window is laid out
		// before anything draws it.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Lets real time pass while the main looper runs what the app's threads and timers post. */
	static void run(long millis) throws InterruptedException {
		// Each round sleeps 50 ms of wall time so the app's own threads get to run, then advances
		// the paused main looper by the same 50 ms to handle what they posted and what has come
		// due. A 10 s run is at most about 200 rounds.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void start() throws Exception {
		prepareHost();
		Activity activity = launch().get();
		// launcher.seconds is a system property and defaults to 10 when unset;
		// -Dlauncher.seconds=3 gives 3000 ms.
		run(Long.getLong("launcher.seconds", 10) * 1000);
		View root = activity.getWindow().getDecorView();
		// The decor view's size comes from the w640dp-h360dp-land qualifiers in @Config.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and FileOutputStream fails if no target
		// folder exists there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/screen.png");
	}
}
