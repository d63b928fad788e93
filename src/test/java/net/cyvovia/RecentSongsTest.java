/*
 * Checks the Recent screen without the station server: two songs are fed in through SongFlow's
 * lookup answers, the newer must head the list with the NOW mark, and feeding the top song again
 * must not add a row.
 */
package net.cyvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: the Recent screen lists the songs played, newest first, and does not repeat the top one. */
@RunWith(RobolectricTestRunner.class)
public class RecentSongsTest {

	@Test
	public void recentListsSongsNewestFirstWithoutRepeatingTheTop() throws Exception {
		AppHost.start(false);
		AppHost.run(4500);
		SongFlow.lookupAnswers(SongFlow.song(1001, "Four Forty", "The Sine Waves", 4));
		SongFlow.lookupAnswers(SongFlow.song(1002, "Six Sixty", "Harmonic Drift", 3));

		SongFlow.tap("Recent");
		assertTrue(AppHost.runUntil(() -> screen().contains("Four Forty"), 3000));
		// The slice starts two texts before the newest title to take in its marks; the older row's
		// background and empty now mark show up as empty strings.
		List<String> texts = screen();
		// Each row: background, now mark, history mark, track, artist.
		assertEquals(java.util.Arrays.asList("NOW", "played", "Six Sixty", "Harmonic Drift", "", "", "played", "Four Forty",
				"The Sine Waves"), texts.subList(texts.indexOf("Six Sixty") - 2, texts.size()));

		SongFlow.lookupAnswers(SongFlow.song(1002, "Six Sixty", "Harmonic Drift", 3));
		AppHost.run(500);
		assertEquals(1, Collections.frequency(screen(), "Six Sixty"));
		assertEquals(1, Collections.frequency(screen(), "Four Forty"));
	}

	/**
	 * Only the texts under the view tagged recentSongsScreen, so titles shown elsewhere in the
	 * window are not counted.
	 */
	static List<String> screen() {
		return TestViews.texts(RootStub.getInstance().getWindow().getDecorView().findViewWithTag("recentSongsScreen"));
	}
}
