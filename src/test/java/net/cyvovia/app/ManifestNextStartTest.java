/*
 * Fills the cache's manifest.json with what the local station server answers at /app/manifest,
 * then starts the app and checks that the loaded manifest's Config and the welcome label both come
 * from that saved copy.
 */
package net.cyvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.cyvovia.AppHost;
import net.cyvovia.manifest.ManifestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

/** J20: the start after one that fetched the new manifest uses its Config. */
@RunWith(RobolectricTestRunner.class)
public class ManifestNextStartTest {

	@Test
	public void nextStartUsesTheFetchedManifestsConfig() throws Exception {
		// What the previous start saved from newManifestUrl.
		StationServer.start();
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "manifest.json");
		Files.write(cached.toPath(), AppJobs.fetch("/app/manifest").getBytes(StandardCharsets.UTF_8));

		AppHost.start();
		assertTrue(AppJobs.waitForTabs());
		assertEquals("2", ManifestManager.getManifest().getConfig().getString("manifestVersion"));
		assertTrue(AppHost.runUntil(() -> AppJobs.shows("Welcome! Manifest 2 is in use"), 3000));
	}
}
