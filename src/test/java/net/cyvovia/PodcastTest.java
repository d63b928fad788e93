/*
 * Drives the News tab's podcast and video stories from the screen, using NewsTest's helpers to
 * open the tab, tap rows and wait for full screens. Notifications named in listen() are appended
 * to a shared list, and the podcast player is checked through its labels, its slider and the
 * shadow MediaPlayer reached by reflection. The list is cleared before each action whose event is
 * awaited, so an earlier post cannot satisfy the wait. The test sets the default locale to German,
 * and restoreLocale puts back the value captured when the instance was built.
 */
package net.cyvovia;

import static net.cyvovia.NewsTest.find;
import static net.cyvovia.NewsTest.screen;
import static net.cyvovia.NewsTest.tap;
import static net.cyvovia.NewsTest.waitFor;
import static net.cyvovia.NewsTest.waitForFullScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cyvovia.audio.AudioStreamer;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * J12: the podcast story plays in place of the live stream; its time labels and slider advance,
 * the slider seeks, pause and rewind work, and closing it asks for the live stream again. A video
 * story hands its file to a video viewer; a podcast that cannot be prepared reports an error, and
 * one asked for without a type is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

	/**
	 * Event names heard by the handlers from listen(), in arrival order; a copy-on-write list, so
	 * contains() in a wait condition can run while a handler adds.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Captured at construction, before the test switches to German, so that restoreLocale can undo
	 * the switch.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void podcastPlaysSeeksPausesRewindsAndClosesAndVideoOpensAViewer() throws Exception {
		NewsTest.openNewsTab();
		listen("PlayPauseButtonGoUp", "fireStatusError");
		tap("Podcasts");
		tap("Morning Show podcast");
		View screen = waitForFullScreen("rssPodcastFullScreen");
		// The slider is searched for only within the podcast screen, taking the first SeekBar in a
		// depth-first walk.
		SeekBar slider = find(screen, SeekBar.class);

		// on a device set to German (decimal comma), progress and seek still pass their values on
		Locale.setDefault(Locale.GERMANY);
		tap("Play");
		assertTrue(waitFor("0:02"));
		assertTrue(screen().contains("0:20"));
		assertTrue(slider.getProgress() >= 5);
		AudioStreamer streamer = HostApplication.streamer.get();
		// While the podcast plays, the live stream's player field is null, so the podcast replaced
		// the stream rather than playing beside it.
		assertNull(ReflectionHelpers.getField(streamer, "fireflyPlayer"));
		// The reflection path is streamer, then podcastPlayer, then mediaplayer; the shadow gives
		// access to the player's state and raw position.
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(
				ReflectionHelpers.getField(streamer, "podcastPlayer"), "mediaplayer"));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// Three quarters of a 0:20 length is 0:15, so seeing 0:16 shows that playback went on from
		// the seek point.
		drag(slider, 0.75f);
		assertTrue(AppHost.runUntil(() -> screen().contains("0:16"), 5000));
		assertTrue(slider.getProgress() >= 75);

		tap("Pause");
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		// Positions read before and after 1.5 seconds of run time must be equal, so a paused
		// player does not advance.
		int paused = player.getCurrentPositionRaw();
		AppHost.run(1500);
		assertEquals(paused, player.getCurrentPositionRaw());

		tap("Rewind");
		assertTrue(AppHost.runUntil(() -> slider.getProgress() == 0, 3000));
		assertTrue(player.getCurrentPositionRaw() < 1000);

		// Cleared so that a PlayPauseButtonGoUp posted while the podcast started cannot satisfy
		// the wait below.
		events.clear();
		tap("Close");
		assertTrue(AppHost.runUntil(() -> screen.getParent() == null, 5000));
		// END means the player was released, not just stopped.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertNull(ReflectionHelpers.getField(streamer, "podcastPlayer"));
		assertTrue(AppHost.runUntil(() -> events.contains("PlayPauseButtonGoUp"), 5000));

		// No file exists at this URL, so register() turns its failed fetch into an IOException
		// from prepare().
		String missing = "http://127.0.0.1:8642/rss/files/rss_missing.mp3";
		NewsMediaHost.register(missing);
		// A request without a type is refused, and the live stream plays on.
		LCNotificationCenter.getDefault().postNotification("eventPlayRSSPodcast",
				new JSONObject().put("url", missing), PodcastTest.class);
		AppHost.run(500);
		assertNull(ReflectionHelpers.getField(streamer, "podcastPlayer"));
		// Cleared so that only an error from the typed request below can pass the wait.
		events.clear();
		LCNotificationCenter.getDefault().postNotification("eventPlayRSSPodcast",
				new JSONObject().put("url", missing).put("type", "audio/mpeg"), PodcastTest.class);
		assertTrue(AppHost.runUntil(() -> events.contains("fireStatusError"), 5000));
		assertNull(ReflectionHelpers.getField(streamer, "fireflyPlayer"));

		tap("Video");
		tap("Studio session video");
		waitForFullScreen("rssVideoFullScreen");
		tap("Play video");
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can take
		// it below; a timeout is caught by assertNotNull.
		AppHost.runUntil(() -> shadowOf(RootStub.getInstance()).peekNextStartedActivity() != null, 5000);
		Intent intent = shadowOf(RootStub.getInstance()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/*", intent.getType());
		assertEquals("http://127.0.0.1:8642/rss/files/rss_video.mp4", intent.getData().toString());
	}

	/**
	 * Each name gets its own handler; the destination id and class name this test as the receiver.
	 */
	private void listen(String... names) {
		for (String name : names) {
			LCNotificationCenter.getDefault().addMessageFunction(name, new NotificationFunction() {
				public void handleNotification(LCNotification notification) {
					events.add(notification.eventName);
				}

				public String getDestinationId() {
					return "PodcastTest";
				}

				public String getDestinationClass() {
					return "PodcastTest";
				}
			});
		}
	}

	/** Drags the slider's thumb with a finger to the given fraction of its track. */
	private static void drag(SeekBar slider, float fraction) {
		// x skips the left padding and takes the fraction of the track between paddings: for a
		// width of 200 with 10 on each side, 0.75 gives 10 + 0.75 * 180 = 145.
		float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
		float y = slider.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a tap on the track; the 300 ms run
		// afterwards lets the seek be handled.
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.run(300);
	}

}
