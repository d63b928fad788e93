package net.cyvovia.pages;

import static net.cyvovia.pages.PagesStudioTest.find;
import static net.cyvovia.pages.PagesStudioTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.cyvovia.AppHost;
import net.cyvovia.display.LCAbsoluteLayout;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.manifest.ManifestUtils;
import net.cyvovia.root.RootStub;
import net.cyvovia.tabs.LCTabItem;
import net.cyvovia.TestViews;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * J21, the Station page (LCWebViewUrl with cookies) and the About page (LCWebViewHtml with prepend
 * and append, LCiAd placed by a MovePlacement), and the placement rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesWebTest {

	@Test
	public void stationPageGetsTheCookieAboutPageWrapsItsHtmlAndPlacementRulesHold() throws Exception {
		AppHost.start();
		AppHost.run(4500);

		// the station page is read through the app's HttpClient with the manifest's cookie, and
		// the station's answer names the cookie it got
		View station = open("SettingsTabItem", "Station", "pagesStationScreen");
		ShadowWebView web = shadowOf(find(station, WebView.class).get(0));
		assertTrue(AppHost.runUntil(() -> web.getLastLoadDataWithBaseURL() != null, 5000));
		assertTrue(web.getLastLoadDataWithBaseURL().data,
			web.getLastLoadDataWithBaseURL().data.contains("Cookies received: listener=kljt-app"));
		assertEquals("http://127.0.0.1/pages", web.getLastLoadDataWithBaseURL().baseUrl);
		// the WebView's own cookie store has the cookie for the page, and the page's white
		// background (0xFFFFFF) is opaque
		assertEquals("listener=kljt-app", CookieManager.getInstance().getCookie("http://127.0.0.1:8642/pages/station"));
		assertEquals(0xFFFFFFFF, web.getBackgroundColor());
		PagesStudioTest.click(PagesStudioTest.button(station, "Close"));
		AppHost.run(1500);

		// the about page wraps its html between its prepend and append; the ad slot gets the
		// size of its MovePlacement
		View about = open("SettingsTabItem", "About", "pagesAboutScreen");
		String html = shadowOf(find(about, WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.startsWith("<html><body") && html.contains("<h3>KLJT FM</h3><p>Your station")
			&& html.endsWith("</small></p></body></html>"));
		assertEquals(0xFFFFFFFF, shadowOf(find(about, WebView.class).get(0)).getBackgroundColor());
		View adSlot = adSlot(about);
		LCAbsoluteLayout.LayoutParams slot = (LCAbsoluteLayout.LayoutParams) adSlot.getLayoutParams();
		assertEquals(320, slot.lcWidth);
		assertEquals(32, slot.lcHeight);

		// the rules: two placements on the same aboveTag are rejected
		JSONObject twoOnZero = new JSONObject("{\"1\": {\"class\": \"CoordinatePlacement\", \"aboveTag\": 0, \"x\": 0, \"y\": 0, \"displayableId\": \"a\"},"
			+ "\"2\": {\"class\": \"CoordinatePlacement\", \"aboveTag\": 0, \"x\": 0, \"y\": 40, \"displayableId\": \"b\"}}");
		Map<Integer, View> views = new HashMap<Integer, View>();
		views.put(1, new TextView(RootStub.getInstance()));
		views.put(2, new TextView(RootStub.getInstance()));
		for (View view : views.values()) {
			view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(10, 10, 0, 0));
		}
		try {
			ManifestUtils.addPlacements(ManifestUtils.newSubPlacements(twoOnZero), views, new LCAbsoluteLayout(RootStub.getInstance()));
			fail("two placements on aboveTag 0 were accepted");
		}
		catch (ManifestException expected) {
			assertTrue(expected.getMessage().contains("same aboveTag"));
		}

		// a tab whose second placement names no displayable still shows its first
		LCTabItem tab = new LCTabItem();
		tab.initialize(new JSONObject("{\"tabTitle\": \"T\", \"tabImage\": \"listenTabOff\", \"tabSelectedImage\": \"listenTabOn\","
			+ "\"tabNotSelectedImage\": \"listenTabOff\", \"subPlacements\": {"
			+ "\"1\": {\"class\": \"CoordinatePlacement\", \"aboveTag\": 0, \"x\": 10, \"y\": 10, \"displayableId\": \"pagesAboutTitle\"},"
			+ "\"2\": {\"class\": \"CoordinatePlacement\", \"aboveTag\": 1, \"x\": 10, \"y\": 50, \"displayableId\": \"pagesNoSuchLabel\"}}}"), "T");
		tab.prepareTab(ManifestManager.getManifest());
		ViewGroup content = (ViewGroup) tab.createTabContent("T");
		assertEquals(1, content.getChildCount());
		assertEquals("About KLJT FM", ((TextView) content.getChildAt(0)).getText().toString());
	}

	/** The view of the About page's LCiAd: the plain View among its children. */
	private static View adSlot(View about) {
		for (View view : find(about, View.class)) {
			if (view.getClass() == View.class) {
				return view;
			}
		}
		throw new AssertionError("no ad slot");
	}
}
