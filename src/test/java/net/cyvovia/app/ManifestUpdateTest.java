package net.cyvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.cyvovia.AppHost;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.manifest.ManifestReader;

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

		// A manifest naming a font the package lacks is not valid, each time it is read, so a
		// cached one falls back as well.
		JSONObject withFont = read(cached);
		withFont.getJSONObject("pagesStateEmpty").put("font", "Courier");
		for (int i = 0; i < 2; i++) {
			try {
				ManifestReader.readManifest(withFont.toString());
				fail("read a manifest with a missing font");
			}
			catch (ManifestException expected) {
			}
		}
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
