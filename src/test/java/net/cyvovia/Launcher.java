package net.cyvovia;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app under Robolectric, its host, for launch.seconds
 * (default 20) and saves a screenshot of the window to launch.screenshot (default
 * target/screenshot.png). launch.server=false starts it without the station stand-in server.
 * After the splash, launch.tab selects a tab by its id as the tab bar does, and launch.events
 * (comma separated) posts events as the app's controls do, one a second; then launch.taps
 * (x:y points of the 320x460 design grid, comma separated) taps the window there, one a second.
 * launch.data=DIR keeps the app's data (files, cache, preferences) in DIR from one launch to the
 * next, as a device does: it is copied in before the start and, after the app is paused at the
 * end, copied back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		String data = System.getProperty("launch.data");
		File dataDir = RuntimeEnvironment.getApplication().getDataDir();
		if (data != null) {
			// Copied in before AppHost.start, so the app finds its kept data the first time it
			// reads it.
			copy(new File(data), dataDir);
		}
		AppHost host = AppHost.start(!"false".equals(System.getProperty("launch.server")));
		// The deadline is set before the splash, so launch.seconds covers splash, events and taps.
		// With the default 20 s, 2 events and 3 taps, about 10 s are left for the last wait.
		long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 20) * 1000;
		AppHost.run(5000);
		String tab = System.getProperty("launch.tab");
		if (tab != null) {
			RootStub.getInstance().getTabView().setCurrentTabByTag(tab);
		}
		String events = System.getProperty("launch.events", "");
		// An empty property splits into one empty string, which is skipped, as is an empty item
		// between two commas.
		for (String event : events.split(",")) {
			if (!event.isEmpty()) {
				LCNotificationCenter.getDefault().postNotification(event.trim(), null, Launcher.class);
				AppHost.run(1000);
			}
		}
		for (String tap : System.getProperty("launch.taps", "").split(",")) {
			if (!tap.isEmpty()) {
				// The wait comes before each tap, so the first tap also comes a second after the
				// last event.
				AppHost.run(1000);
				tap(tap.trim().split(":"));
			}
		}
		// This is never negative. If events and taps outlast launch.seconds, the screenshot is
		// taken at once.
		AppHost.run(Math.max(0, end - System.currentTimeMillis()));
		File shot = new File(System.getProperty("launch.screenshot", "target/screenshot.png"));
		host.screenshot(shot);
		System.out.println("Screenshot saved to " + shot.getAbsolutePath());
		if (data != null) {
			// The app is paused first, so what it saves on pause is in what is copied back.
			host.activity.pause();
			copy(dataDir, new File(data));
		}
	}

	/** Taps the window with a finger at x:y of the 320x460 design grid. */
	private static void tap(String[] xy) {
		View root = RootStub.getInstance().getRootView();
		int[] at = new int[2];
		root.getLocationInWindow(at);
		// Converts a design point to window pixels: x 160 on a 640-wide root at window x 0 gives
		// 320.
		float x = at[0] + Float.parseFloat(xy[0]) * root.getWidth() / 320f;
		float y = at[1] + Float.parseFloat(xy[1]) * root.getHeight() / 460f;
		long now = SystemClock.uptimeMillis();
		View decor = RootStub.getInstance().getWindow().getDecorView();
		// Sent through the decor view in window coordinates, as a real touch arrives. The UP 50 ms
		// later at the same point makes it a tap, not a drag.
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * A missing source is no error, so a first launch with a new DIR starts from the app's own
	 * data.
	 */
	private static void copy(File from, File to) throws IOException {
		if (!from.isDirectory()) {
			return;
		}
		// The walk yields the root first, with an empty relative path, so the target itself is
		// created, and each directory before its contents.
		try (Stream<Path> paths = Files.walk(from.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				}
				else {
					// Files are overwritten but never deleted, so a file gone from the source
					// stays in the target.
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
