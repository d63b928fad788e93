package net.cyvovia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.cyvovia.root.RootStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;

/**
 * Does the host's part for the app, as Android would on a device: starts the station stand-in
 * server and RootStub (HostApplication creates and binds AudioStreamer), and runs the main looper
 * in step with the real clock (the app's own threads sleep in real time).
 */
public final class AppHost {

	public ActivityController<RootStub> activity;

	private AppHost() {
	}

	/** Starts the server (unless told not to) and the app. */
	public static AppHost start(boolean withServer) throws IOException {
		if (withServer) {
			StationServer.start();
		}
		NewsMediaHost.registerStories();
		AppHost host = new AppHost();
		// setup() runs the activity through create, start and resume and makes its window visible.
		host.activity = Robolectric.buildActivity(RootStub.class).setup();
		return host;
	}

	public static AppHost start() throws IOException {
		return start(true);
	}

	/** Runs the main looper for the given real time. */
	public static void run(long millis) {
		// Real time rather than looper time, because the app's threads sleep on the wall clock.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Runs the main looper until the condition holds, for at most the given real time. */
	public static boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		// Checked once more, so a zero wait still reports the current state and a condition met
		// meanwhile by a background thread still counts.
		return condition.getAsBoolean();
	}

	private static void step() {
		// Runs the tasks due in the next 20 ms of looper time, then sleeps the same 20 ms, so the
		// two clocks stay in step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(20);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag so the test thread still sees it.
			Thread.currentThread().interrupt();
		}
	}

	/** Saves what the window shows as a PNG. */
	public void screenshot(File file) throws IOException {
		View decor = activity.get().getWindow().getDecorView();
		// The decor view must be laid out; a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
