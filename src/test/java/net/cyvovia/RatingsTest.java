package net.cyvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.cyvovia.metadata.SongDataManager;
import net.cyvovia.tracking.LCNotificationCenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: a rating button reports to ratingReport and the star display follows the song's rating. */
@RunWith(RobolectricTestRunner.class)
public class RatingsTest {

	@Test
	public void ratingFourReachesTheServerAndTheStarsChange() throws Exception {
		AppHost.start();
		AppHost.run(4500);
		// Songs come from the tests here, not from the live stream.
		LCNotificationCenter.getDefault().postNotification("fireStopEvent", null, RatingsTest.class);
		SongFlow.lookupAnswers(SongFlow.song(1002, "Six Sixty", "Harmonic Drift", 3));
		// A rating of 3 shows three stars.
		assertTrue(AppHost.runUntil(() -> SongFlow.screenTexts().contains("Rating ***"), 3000));

		SongFlow.tap("4");
		assertTrue(AppHost.runUntil(() -> SongFlow.screenTexts().contains("Rating ****"), 3000));
		// One vote more than the song came with.
		assertEquals(8, SongDataManager.getInstance().getCurrentSong().getInt("starVoters"));
		// The exact body with both values as strings, awaited because it reaches the server later.
		assertTrue(AppHost.runUntil(() -> recorded().contains("{\"liquidID\":\"1002\",\"rating\":\"4\"}"), 5000));

		// A song without a liquidID: the rating is neither counted on the song nor sent on.
		SongFlow.lookupAnswers(SongFlow.song(-1, "Station Jingle", "KLJT", 3));
		SongFlow.tap("5");
		AppHost.run(2000);
		// Checked only after the wait, since the absence holds before any sending too.
		assertTrue(!recorded().contains("\"rating\":\"5\""));
		JSONObject jingle = SongDataManager.getInstance().getCurrentSong();
		// The jingle keeps its 3 stars and 7 voters.
		assertEquals(3, jingle.getInt("starRating"));
		assertEquals(7, jingle.getInt("starVoters"));
		assertTrue(SongFlow.screenTexts().contains("Rating ***"));
	}

	/**
	 * A failed fetch gives its exception text, so the contains checks fail instead of throwing
	 * inside the waits.
	 */
	private static String recorded() {
		try {
			return SongFlow.get("/ratings/recorded");
		}
		catch (Exception e) {
			return e.toString();
		}
	}
}
