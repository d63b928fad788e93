package net.cyvovia;

import static net.cyvovia.StreamTestSupport.backgroundColour;
import static net.cyvovia.TestViews.withText;
import static net.cyvovia.StreamTestSupport.screen;
import static net.cyvovia.StreamTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.cyvovia.audio.AudioStreamer;
import net.cyvovia.audio.BufferedFrameCreateThread;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import station.StreamStation;

/**
 * J4: the live stream plays from the start (Buffering, then Playing, decoded sound reaches
 * AudioTrack), the play/stop button stops and starts it, and the stream and bitrate chosen in
 * Settings reconnect to their own paths and are restored when the service comes up again. A
 * stream chosen just as the stream before it starts to play still plays.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPlaybackTest {

	/**
	 * A setting button's background when pressed down, as full ARGB.
	 */
	private static final int SETTING_DOWN = 0xFF2070D0;

	@Test
	public void playsStopsAndKeepsTheChosenStream() throws Exception {
		AtomicBoolean sound = new AtomicBoolean();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// Samples are 16-bit little-endian; a trailing odd byte is skipped. Bytes 0xA0, 0x0F
			// give 4000, which does not count.
			for (int i = 0; i + 1 < data.length; i += 2) {
				if (Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))) > 4000) {
					sound.set(true);
				}
			}
		});
		AppHost.start();
		StreamTestSupport.Events events = new StreamTestSupport.Events("eventStreamingStatus");
		// The paths the station served, in order; the last is the newest connection.
		List<String> listeners = StreamStation.listenerLog();

		// The app starts playing while it comes up, so the status is read from the screen here.
		assertTrue(AppHost.runUntil(() -> sound.get() && withText(screen(), "PLAYING") != null, 15000));
		// The stream played at start is stream 1 high.
		assertEquals("/stream/1/high", listeners.get(listeners.size() - 1));

		tap(withText(screen(), "Stop"));
		assertTrue(AppHost.runUntil(() -> withText(screen(), "STOPPED") != null && withText(screen(), "Play") != null, 5000));
		sound.set(false);
		tap(withText(screen(), "Play"));
		assertTrue(AppHost.runUntil(() -> sound.get() && withText(screen(), "PLAYING") != null && withText(screen(), "Stop") != null, 15000));
		List<Object> statuses = events.contents("eventStreamingStatus");
		// The recorder started after launch, so only this stop and play cycle shows.
		assertEquals("[STOPPED, BUFFERING, PLAYING]", statuses.toString());

		// A stop just as a stream starts to play: the next stream's first write to AudioTrack (on
		// its frame thread, before it reports playing) is held until the change to stream 2 has
		// begun to stop it, then let go; stream 2 then connects, and Low is chosen at once.
		tap(withText(screen(), "Stop"));
		assertTrue(AppHost.runUntil(() -> withText(screen(), "STOPPED") != null && withText(screen(), "Play") != null, 5000));
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// Only the first write is held; later ones pass. The 20 s cap keeps a failing run from
			// hanging the frame thread.
			if (held.getCount() > 0) {
				held.countDown();
				try {
					release.await(20, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared.
					Thread.currentThread().interrupt();
				}
			}
		});
		tap(withText(screen(), "Play"));
		assertTrue(AppHost.runUntil(() -> held.getCount() == 0, 15000));

		// The fifth tab button shows the stream and bitrate settings.
		StartTest.tabButtons(RootStub.getInstance().getTabView()).get(4).performClick();
		AppHost.run(300);
		tap(withText(screen(), "Stream 2"));
		// Releasing before the stop is blocked on the frame thread would not test the overlap.
		assertTrue(AppHost.runUntil(StreamPlaybackTest::stopWaitsForTheFrameThread, 5000));
		release.countDown();
		assertTrue(AppHost.runUntil(() -> listeners.get(listeners.size() - 1).equals("/stream/2/high"), 5000));
		tap(withText(screen(), "Low"));
		assertTrue(AppHost.runUntil(() -> listeners.get(listeners.size() - 1).equals("/stream/2/low")
				&& "PLAYING".equals(events.last("eventStreamingStatus")), 15000));
		assertEquals(SETTING_DOWN, backgroundColour(withText(screen(), "Low")));

		// The service goes away (saving the choice) and is created and bound again as at the next
		// start, which shows the saved choice and connects to it first.
		Context app = RootStub.getInstance().getApplicationContext();
		Intent service = new Intent().setClassName(app, AudioStreamer.class.getName());
		app.stopService(service);
		// Counting first means only connections made after the restart are checked.
		int connections = listeners.size();
		// The recorder is made before startService so that both restored-setting posts are caught.
		StreamTestSupport.Events shown = new StreamTestSupport.Events("fireSettingsStream2GoDown", "fireSettingsLowGoDown");
		app.startService(service);
		// RootStub is bound as the connection, as at a normal start.
		app.bindService(service, RootStub.getInstance(), Context.BIND_AUTO_CREATE);
		assertTrue(AppHost.runUntil(() -> listeners.size() > connections && shown.posts.size() == 2, 5000));
		// The first new connection uses the saved choice, stream 2 low.
		assertEquals("/stream/2/low", listeners.get(connections));
		assertEquals(SETTING_DOWN, backgroundColour(withText(screen(), "Stream 2")));
		assertTrue(backgroundColour(withText(screen(), "Stream 1")) != SETTING_DOWN);
	}

	/** Whether a thread waits in BufferedFrameCreateThread.requestStop for the frame thread to end. */
	private static boolean stopWaitsForTheFrameThread() {
		// True while any thread, on any stack level, is inside requestStop.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(BufferedFrameCreateThread.class.getName())
						&& frame.getMethodName().equals("requestStop")) {
					return true;
				}
			}
		}
		return false;
	}
}
