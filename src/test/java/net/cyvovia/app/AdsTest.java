package net.cyvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyvovia.AppHost;
import net.cyvovia.audio.AudioStreamer;
import net.cyvovia.audio.IcyMetadataCallback;
import net.cyvovia.metadata.AdsWizzManager;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * J18: the LCWebViewWizz banner loads its url on a song change and the ad URL on a commercial
 * break, and a tap opens the ad in the browser. Robolectric's WebView runs no JavaScript, so the
 * AdsWizz script's calls into the app's JavaScript bridges are made here as the script makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * The banner is recognised only by this last-loaded URL.
	 */
	private static final String BANNER_URL = "http://127.0.0.1:8642/app/ad";

	@Test
	public void bannerFollowsSongChangesAndCommercialBreaksAndOpensTheAdOnATap() throws Exception {
		AppHost.start();
		assertTrue(AppJobs.waitForTabs());
		// Searches the root view, which may hold other WebViews.
		WebView banner = banner(RootStub.getInstance().getRootView());
		assertNotNull(banner);
		ShadowWebView bannerShadow = shadowOf(banner);

		// The AdsWizz page finished loading: the app asks the script for the listener id, which the
		// script hands back through the "callback" bridge.
		WebView adsWizz = (WebView) field(AdsWizzManager.class, "webView").get(null);
		// The page can call the bridge, so its scripts come over https only.
		assertFalse(shadowOf(adsWizz).getLastLoadData().data.contains("src='http:"));
		// Plays the page finishing; the app answers by loading a javascript: URL that asks for the
		// id.
		shadowOf(adsWizz).getWebViewClient().onPageFinished(adsWizz, "data:text/html,");
		assertTrue(shadowOf(adsWizz).getLastLoadedUrl().startsWith("javascript:callback.wizzId("));
		// This id reappears as the cb parameter of the ad URL below.
		call(shadowOf(adsWizz).getJavascriptInterface("callback"), "wizzId", "listener-42");

		// The stream's metadata: a commercial break, then a new song.
		IcyMetadataCallback stream = (IcyMetadataCallback) field(AudioStreamer.class, "icyMetadataCallback")
				.get(RootStub.getStreamer());
		// The break loads the ad URL, with the listener id appended as cb.
		stream.commercialBreakStart();
		assertTrue(AppHost.runUntil(() -> String.valueOf(bannerShadow.getLastLoadedUrl())
				.endsWith("afr.php?zoneid=YOUR_ZONE_ID&cb=listener-42"), 3000));
		// A song change returns the banner to BANNER_URL.
		stream.metadataUpdated(new URL("http://127.0.0.1:8642/stream"), "Song", "Album", "Artist", "M");
		assertTrue(AppHost.runUntil(() -> BANNER_URL.equals(bannerShadow.getLastLoadedUrl()), 3000));
		assertEquals(View.VISIBLE, banner.getVisibility());

		// A tap asks the page for its iframe's source; the script hands it to the bridge, which
		// opens it in the browser.
		long now = SystemClock.uptimeMillis();
		// Only ACTION_UP is sent, so the banner has to act on the release alone.
		banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(bannerShadow.getLastLoadedUrl().startsWith("javascript:var iFrame"));
		// The iframe source is read from the same page the server serves the banner.
		Matcher iframe = Pattern.compile("<iframe src='([^']+)'").matcher(AppJobs.fetch("/app/ad"));
		assertTrue(iframe.find());
		call(bannerShadow.getJavascriptInterface("callback"), "loadSrc", iframe.group(1));
		// The source opens as the data of the next started activity.
		assertEquals(iframe.group(1),
				AlertsBrowserSmsTest.nextStarted(shadowOf(RootStub.getInstance())).getDataString());

		// An ad whose iframe is still empty (about:blank) opens nothing.
		call(bannerShadow.getJavascriptInterface("callback"), "loadSrc", "about:blank");
		AppHost.run(500);
		assertNull(shadowOf(RootStub.getInstance()).peekNextStartedActivity());
	}

	private static WebView banner(View view) {
		// valueOf keeps a WebView that never loaded a URL from throwing.
		if (view instanceof WebView && String.valueOf(shadowOf((WebView) view).getLastLoadedUrl()).equals(BANNER_URL)) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = banner(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		// Gives null when no WebView has loaded the banner URL.
		return null;
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Calls a method of a JavaScript bridge object as the page's script does. */
	private static void call(Object bridge, String method, String argument) throws Exception {
		// getMethod finds public methods only; setAccessible is needed when the bridge's class is
		// not public.
		Method m = bridge.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		m.invoke(bridge, argument);
	}
}
