/*
 * Seeds the app's favourites file before launch and then plays songs through SongFlow lookups with
 * no station server. The test toggles the Fav control and reads its background colour. It then
 * opens the Favourites screen and reads its texts in order through the tag lookup in screen().
 */
package net.cyvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.cyvovia.root.RootStub;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J8: the favourite toggle adds the song playing, then removes it; Favourites is sorted by track.
 * A stored favourite that lacks its liquidID is left out, and the ones after it still load.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/**
	 * These are RGB values without alpha, compared with what SongFlow.backgroundColour returns for
	 * the Fav control.
	 */
	static final int FAVOURITE = 0xFFC000, NOT_FAVOURITE = 0x606060;

	@Test
	public void toggleAddsThenRemovesAndTheListIsSortedByTrack() throws Exception {
		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		filesDir.mkdirs();
		// The id -1 entry is the one expected to be dropped on load. Aardvark Blues must still
		// appear later.
		JSONArray stored = new JSONArray().put(SongFlow.song(-1, "Station Jingle", "KLJT", 3))
				.put(SongFlow.song(2003, "Aardvark Blues", "Burrow", 3));
		// This is written before start so that the app reads it at launch.
		Files.write(new File(filesDir, "FavoritesManager.dat").toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
		AppHost.start(false);
		AppHost.run(4500);
		SongFlow.lookupAnswers(SongFlow.song(2001, "Zebra Crossing", "Stripes", 3));
		assertEquals(NOT_FAVOURITE, SongFlow.backgroundColour("Fav"));
		SongFlow.tap("Fav");
		assertEquals(FAVOURITE, SongFlow.backgroundColour("Fav"));
		SongFlow.lookupAnswers(SongFlow.song(2002, "Apple Tree", "Orchard", 3));
		assertEquals(NOT_FAVOURITE, SongFlow.backgroundColour("Fav"));
		SongFlow.tap("Fav");

		SongFlow.tap("Favourites");
		assertTrue(AppHost.runUntil(() -> screen().contains("Zebra Crossing"), 3000));
		List<String> texts = screen();
		assertTrue(texts.contains("Aardvark Blues"));
		// Apple Tree comes before Zebra Crossing and the list ends there, so the order is by track
		// and not by when each was added.
		assertEquals(Arrays.asList("NOW", "played", "Apple Tree", "Orchard", "", "", "played", "Zebra Crossing", "Stripes"),
				texts.subList(texts.indexOf("Apple Tree") - 2, texts.size()));

		SongFlow.tap("Close");
		// Apple Tree is still the current song, so this removes it.
		SongFlow.tap("Fav");
		assertEquals(NOT_FAVOURITE, SongFlow.backgroundColour("Fav"));
		SongFlow.tap("Favourites");
		// The null check covers the time before the Favourites screen is in the window again.
		assertTrue(AppHost.runUntil(() -> screen() != null && screen().contains("Zebra Crossing"), 3000));
		assertTrue(!screen().contains("Apple Tree"));
	}

	static List<String> screen() {
		return TestViews.texts(RootStub.getInstance().getWindow().getDecorView().findViewWithTag("favoriteSongsScreen"));
	}
}
