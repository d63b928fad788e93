package net.cyvovia.pages;

import static net.cyvovia.pages.PagesStudioTest.find;
import static net.cyvovia.pages.PagesStudioTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.cyvovia.AppHost;
import net.cyvovia.image.ImageCacheManager;
import net.cyvovia.root.RootStub;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import station.StationServer;

/**
 * J21, LCCachedImage: the About page's station logo is downloaded once and kept in the files dir;
 * after a restart with the server stopped it is shown from there. The two starts run in two
 * sandboxes (two graphics modes), so the second has none of the first one's memory, as after a
 * device restart; only the files dir is carried over, as the device keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesCachedImageTest {

	private static final File KEPT = new File("target/pages-kept-files");

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void a_logoIsDownloadedOnceAndKeptInTheFilesDir() throws Exception {
		AppHost.start();
		AppHost.run(4500);
		ImageView logo = logo(open("SettingsTabItem", "About", "pagesAboutScreen"));
		assertTrue(AppHost.runUntil(() -> width(logo) == 96, 5000));
		assertEquals("1", fetches());

		// shown again: from the cache, not fetched again
		PagesStudioTest.click(PagesStudioTest.button(RootStub.getInstance().getWindow().getDecorView(), "Close"));
		AppHost.run(1500);
		logo(open("SettingsTabItem", "About", "pagesAboutScreen"));
		AppHost.run(1000);
		assertEquals("1", fetches());

		File[] files = RootStub.getInstance().getFilesDir().listFiles((dir, name) -> name.startsWith("img_"));
		// the logo, and any artwork other screens cached
		assertTrue(files.length >= 1);
		KEPT.mkdirs();
		for (File file : files) {
			Files.copy(file.toPath(), new File(KEPT, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("pages.firstCache", String.valueOf(System.identityHashCode(ImageCacheManager.class)));
		StationServer.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void b_afterARestartWithoutTheServerTheLogoComesFromTheFilesDir() throws Exception {
		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		for (File file : KEPT.listFiles()) {
			Files.copy(file.toPath(), new File(filesDir, file.getName()).toPath());
		}
		AppHost.start(false);
		AppHost.run(4500);
		ImageView logo = logo(open("SettingsTabItem", "About", "pagesAboutScreen"));
		assertTrue(AppHost.runUntil(() -> width(logo) == 96, 5000));
		// a fresh start: this image cache is not the first one
		assertNotEquals(System.getProperty("pages.firstCache"), String.valueOf(System.identityHashCode(ImageCacheManager.class)));
	}

	private static ImageView logo(android.view.View about) {
		return find(about, ImageView.class).get(0);
	}

	private static int width(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static String fetches() throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:8642/pages/fetches?name=logo.png").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
