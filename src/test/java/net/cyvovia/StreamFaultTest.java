package net.cyvovia;

import static net.cyvovia.TestViews.withText;
import static net.cyvovia.StreamTestSupport.screen;
import static net.cyvovia.StreamTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.cyvovia.metadata.SongDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Without the station's servers, Play ends in fireStatusError and the Listen tab shows ERROR and
 * Play again, and a song lookup ends in eventSongUpdateFailed with the song as the stream named it.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamFaultTest {

	@Test
	public void unreachableServersGiveErrors() throws Exception {
		AppHost.start(false);
		assertTrue(AppHost.runUntil(() -> withText(screen(), "ERROR") != null && withText(screen(), "Play") != null, 15000));
		StreamTestSupport.Events events = new StreamTestSupport.Events("fireStatusError", "eventSongUpdateFailed");

		tap(withText(screen(), "Play"));
		assertTrue(AppHost.runUntil(() -> events.contents("fireStatusError").size() == 1, 5000));
		assertTrue(withText(screen(), "Play") != null);

		SongDataManager.getInstance().requestSongMetadataForTitle("Four Forty", "Pure Tones", "The Sine Waves", "MUS");
		assertTrue(AppHost.runUntil(() -> events.contents("eventSongUpdateFailed").size() == 1, 10000));
		assertEquals("Four Forty", ((JSONObject) events.last("eventSongUpdateFailed")).getString("trackName"));
	}
}
