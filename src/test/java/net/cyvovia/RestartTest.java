package net.cyvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.cyvovia.root.RootStub;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * What is kept comes back after a restart: the first run plays two songs and marks one favourite;
 * the second runs in a new sandbox (fresh classes and statics, as a new process) on the files the
 * first one left, and its Recent and Favourites screens show them again.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {

	private static final String SAVED = "songflow.saved";

	/**
	 * The a_ and b_ prefixes fix the order. Different graphics modes give b a fresh sandbox.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void a_firstRunPlaysAndMarksAFavourite() throws Exception {
		AppHost host = AppHost.start(false);
		AppHost.run(4500);
		SongFlow.lookupAnswers(SongFlow.song(1001, "Four Forty", "The Sine Waves", 4));
		SongFlow.lookupAnswers(SongFlow.song(1002, "Six Sixty", "Harmonic Drift", 3));
		SongFlow.tap("Fav");
		// Stopped first, so what the app keeps is written before the copy.
		host.activity.pause().stop();
		File saved = Files.createTempDirectory("songflow").toFile();
		// Only the top level of the files directory is carried over.
		for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
			Files.copy(file.toPath(), new File(saved, file.getName()).toPath());
		}
		// The path reaches the second run through a system property, as that run's statics start
		// fresh.
		System.setProperty(SAVED, saved.getPath());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void b_restartShowsThemAgain() throws Exception {
		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		// In the new sandbox the files directory may not exist before the app starts.
		filesDir.mkdirs();
		// Copied before the start, so the app reads them at launch.
		for (File file : new File(System.getProperty(SAVED)).listFiles()) {
			Files.copy(file.toPath(), new File(filesDir, file.getName()).toPath());
		}
		AppHost.start(false);
		AppHost.run(4500);

		SongFlow.tap("Recent");
		assertTrue(AppHost.runUntil(() -> screen("recentSongsScreen").contains("Four Forty"), 3000));
		List<String> recent = screen("recentSongsScreen");
		// Newest first, as played.
		assertTrue(recent.indexOf("Six Sixty") < recent.indexOf("Four Forty"));
		SongFlow.tap("Close");

		SongFlow.tap("Favourites");
		assertTrue(AppHost.runUntil(() -> screen("favoriteSongsScreen").contains("Six Sixty"), 3000));
		// Only Six Sixty was current when Fav was tapped, so exactly one of the two is listed.
		assertEquals(1, screen("favoriteSongsScreen").stream().filter(t -> t.startsWith("Four") || t.startsWith("Six")).count());
	}

	private static List<String> screen(String tag) {
		return TestViews.texts(RootStub.getInstance().getWindow().getDecorView().findViewWithTag(tag));
	}
}
