package net.cyvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.cyvovia.AppHost;
import net.cyvovia.manifest.ManifestManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: a broken cached manifest falls back to the packed one; the start saves the new manifest. */
@RunWith(RobolectricTestRunner.class)
public class ManifestUpdateTest {

	@Test
	public void brokenCacheFallsBackAndTheStartSavesTheNewManifest() throws Exception {
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "manifest.json");
		Files.write(cached.toPath(), "{\"Config\": {\"manifestVersion\": \"9\"".getBytes(StandardCharsets.UTF_8));

		AppHost.start();
		assertTrue(AppJobs.waitForTabs());
		assertEquals("1", ManifestManager.getManifest().getConfig().getString("manifestVersion"));
		assertTrue(AppHost.runUntil(() -> AppJobs.shows("Welcome to KLJT FM 101.5"), 3000));

		// The start asked newManifestUrl and kept its answer for the next start.
		assertTrue(AppHost.runUntil(() -> "2".equals(configOf(cached).optString("manifestVersion")), 5000));
		assertEquals(new JSONObject(AppJobs.fetch("/app/manifest")).toString(), read(cached).toString());
	}

	private static JSONObject read(File file) {
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		catch (Exception e) {
			return new JSONObject();
		}
	}

	private static JSONObject configOf(File file) {
		JSONObject config = read(file).optJSONObject("Config");
		return config == null ? new JSONObject() : config;
	}
}
