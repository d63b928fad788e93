package net.cyvovia;

import static net.cyvovia.TestViews.withText;
import static net.cyvovia.StreamTestSupport.screen;
import static net.cyvovia.StreamTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.metadata.SongDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/**
 * Without the station's servers, Play ends in fireStatusError and the Listen tab shows ERROR and
 * Play again, and a song lookup ends in eventSongUpdateFailed with the song as the stream named it.
 * A stream that breaks off ends in ERROR too, and Play connects again; a stream URL's query goes
 * to the server, and an answer whose headers do not end within 1024 bytes is an error.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamFaultTest {

	@Test
	public void unreachableServersGiveErrors() throws Exception {
		AppHost.start(false);
		assertTrue(AppHost.runUntil(() -> withText(screen(), "ERROR") != null && withText(screen(), "Play") != null, 15000));
		// The recorder starts after launch, so the error shown at launch is not counted.
		StreamTestSupport.Events events = new StreamTestSupport.Events("fireStatusError", "eventSongUpdateFailed");

		tap(withText(screen(), "Play"));
		assertTrue(AppHost.runUntil(() -> events.contents("fireStatusError").size() == 1, 5000));
		assertTrue(withText(screen(), "Play") != null);

		// With the servers down this lookup fails; the failure carries the song as named here.
		SongDataManager.getInstance().requestSongMetadataForTitle("Four Forty", "Pure Tones", "The Sine Waves", "MUS");
		assertTrue(AppHost.runUntil(() -> events.contents("eventSongUpdateFailed").size() == 1, 10000));
		assertEquals("Four Forty", ((JSONObject) events.last("eventSongUpdateFailed")).getString("trackName"));

		StationServer.start();
		tap(withText(screen(), "Play"));
		assertTrue(AppHost.runUntil(() -> withText(screen(), "PLAYING") != null, 15000));
		StationServer.stop();
		// The second error comes from stopping the server while the stream plays.
		assertTrue(AppHost.runUntil(() -> events.contents("fireStatusError").size() == 2 && withText(screen(), "Play") != null, 10000));
		StationServer.start();
		tap(withText(screen(), "Play"));
		assertTrue(AppHost.runUntil(() -> withText(screen(), "PLAYING") != null, 15000));

		List<String> asked = new CopyOnWriteArrayList<String>();
		// The handler is added to the running server on the port the stream URL names.
		StationServer.start().handle("/stream/long", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			// 1100 characters in one header already exceed 1024 bytes, so the headers cannot end
			// in time.
			exchange.getResponseHeaders().set("icy-notice1", "x".repeat(1100));
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		// The config change takes effect at the next Play, hence Stop first.
		ManifestManager.getManifest().getConfig().put("stream1High", "http://127.0.0.1:8642/stream/long?sid=1");
		tap(withText(screen(), "Stop"));
		assertTrue(AppHost.runUntil(() -> withText(screen(), "STOPPED") != null, 5000));
		tap(withText(screen(), "Play"));
		assertTrue(AppHost.runUntil(() -> events.contents("fireStatusError").size() == 3, 10000));
		// Exactly one request, with its query kept.
		assertEquals("[/stream/long?sid=1]", asked.toString());
	}
}
