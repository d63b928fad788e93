package net.cyvovia.pages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.cyvovia.AppHost;
import net.cyvovia.image.ImageCacheManager;
import net.cyvovia.image.LCCachedImage;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The image cache's limits: past 4 MB the oldest expiring images are deleted, and an expiring
 * image older than two days is deleted; images kept from an earlier run never expire. A failed
 * download leaves no file open.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheLimitsTest {

	private static final String LOGO = "http://127.0.0.1:8642/pages/images/logo.png";

	/** An image the station does not have: its request only makes the download thread sweep */
	private static final String NONE = "http://127.0.0.1:8642/pages/images/none.png";

	@Test
	public void expiringImagesGoPastTheSizeLimitAndPastTheAgeLimit() throws Exception {
		// an image of 4 MB kept from an earlier run
		File big = new File(RuntimeEnvironment.getApplication().getFilesDir(), "img_earlier");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			file.setLength(4 * 1024 * 1024);
		}
		AppHost.start();
		AppHost.run(4500);
		LCCachedImage logo = (LCCachedImage) ManifestManager.getManifest().getDisplayable("pagesStationLogo");
		File logoFile = RootStub.getInstance().getFileStreamPath(fileName(LOGO));

		// size: the logo (expiring) is downloaded, the cache is then past 4 MB, so it goes at once
		// (art the app downloaded at start may have swept already: the next sweep is let through)
		sweepNow();
		ImageCacheManager.requestImage(logo, new URL(LOGO), true);
		assertTrue(AppHost.runUntil(() -> "1".equals(fetches()), 5000));
		AppHost.run(1000);
		assertFalse(logoFile.exists());
		assertTrue(big.exists());

		// age: without the big image the logo is downloaded again and stays, until it is older
		// than two days
		// (a sweep first lets go of the deleted files it still holds in memory)
		big.delete();
		sweepNow();
		ImageCacheManager.requestImage(logo, new URL(NONE), true);
		AppHost.run(1000);
		// the failed download has let go of the file it began
		File noneFile = RootStub.getInstance().getFileStreamPath(fileName(NONE));
		assertFalse(isOpen(noneFile));
		ImageCacheManager.requestImage(logo, new URL(LOGO), true);
		assertTrue(AppHost.runUntil(() -> logoFile.exists(), 5000));
		AppHost.run(1000);
		assertTrue(logoFile.exists());
		assertTrue(logoFile.setLastModified(System.currentTimeMillis() - 49L * 60 * 60 * 1000));
		sweepNow();
		ImageCacheManager.requestImage(logo, new URL(NONE), true);
		assertTrue(AppHost.runUntil(() -> !logoFile.exists(), 5000));
		assertFalse(logoFile.exists());
	}

	private static String fetches() {
		try (java.io.InputStream in = new URL("http://127.0.0.1:8642/pages/fetches?name=logo.png").openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
		catch (java.io.IOException e) {
			return e.toString();
		}
	}

	/** Whether this process holds the file open. */
	private static boolean isOpen(File file) throws Exception {
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).equals(file.getCanonicalFile().toPath())) {
						return true;
					}
				}
				catch (java.io.IOException e) {
					// closed meanwhile
				}
			}
		}
		return false;
	}

	/** Lets the next download pass sweep the cache (it sweeps at most every two minutes). */
	private static void sweepNow() throws Exception {
		Field lastExpired = ImageCacheManager.class.getDeclaredField("lastExpired");
		lastExpired.setAccessible(true);
		lastExpired.setLong(null, 0);
	}

	/** The cache's file name for a URL: img_ and the MD5 of the URL in unpadded hex. */
	private static String fileName(String url) throws Exception {
		StringBuilder name = new StringBuilder("img_");
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(url.getBytes())) {
			name.append(Integer.toHexString(b & 0xFF));
		}
		return name.toString();
	}
}
