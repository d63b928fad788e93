package net.cyvovia;

import static net.cyvovia.NewsTest.back;
import static net.cyvovia.NewsTest.find;
import static net.cyvovia.NewsTest.screen;
import static net.cyvovia.NewsTest.tap;
import static net.cyvovia.NewsTest.waitFor;
import static net.cyvovia.NewsTest.waitForFullScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * J3: a story's type opens the matching full screen over the tabs (html, audio, video), each with
 * its own transition and the story as its data; a full screen opened from another stacks on it,
 * and Back closes them one by one with their close transitions.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {

	@Test
	public void storiesOpenTheirFullScreensWithTransitionsAndBackClosesThem() throws Exception {
		NewsTest.openNewsTab();
		ViewGroup root = RootStub.getInstance().getRootView();

		tap("Sports");
		tap("Home team wins in extra innings");
		View html = opened("rssHtmlFullScreen");
		assertTrue(screen().contains("Home team wins in extra innings"));
		// The story body reaches the WebView through loadDataWithBaseURL, so it is checked there
		// rather than in screen().
		assertTrue(shadowOf(find(html, WebView.class)).getLastLoadDataWithBaseURL().data.contains("walk-off single"));
		// While a full screen is open, the tabs are hidden but not removed.
		assertEquals(View.INVISIBLE, RootStub.getInstance().getTabView().getVisibility());
		back();
		closed(html, "rssHtmlFullScreen");
		assertEquals(View.VISIBLE, RootStub.getInstance().getTabView().getVisibility());
		// Closing returns to the tab the story was opened from.
		assertEquals("NewsTabItem", RootStub.getInstance().getTabView().getCurrentTabTag());

		tap("Podcasts");
		tap("Morning Show podcast");
		View podcast = opened("rssPodcastFullScreen");
		tap("Info");
		View info = opened("rssPodcastInfoFullScreen");
		assertTrue(shadowOf(find(info, WebView.class)).getLastLoadDataWithBaseURL().data.contains("tuning tone"));
		// A full screen under another one is hidden while the other is stacked on it.
		assertEquals(View.INVISIBLE, podcast.getVisibility());
		back();
		closed(info, "rssPodcastInfoFullScreen");
		// Back closes only the top screen; the podcast screen shown again is the same view, not a
		// new one.
		assertSame(podcast, waitForFullScreen("rssPodcastFullScreen"));
		back();
		closed(podcast, "rssPodcastFullScreen");

		tap("Video");
		tap("Studio session video");
		View video = opened("rssVideoFullScreen");
		// The video screen's own Close button closes it the same way Back does.
		tap("Close");
		closed(video, "rssVideoFullScreen");
		assertTrue(waitFor("Studio session video"));
		// A closed full screen is removed from the root, not just hidden.
		assertNull(root.findViewWithTag("rssVideoFullScreen"));
	}

	/** The full screen is shown, running the open transition its manifest entry names. */
	private static View opened(String id) {
		View view = waitForFullScreen(id);
		assertNotNull(id + " did not open", view);
		// assertSame: the view must run the very Animation object held in the manifest entry, read
		// by reflection from its openTransition field.
		assertSame(transition(id, "openTransition"), view.getAnimation());
		return view;
	}

	/** The full screen has left the window, running its close transition. */
	private static void closed(View view, String id) {
		// runUntil's result is ignored because the assertion below reports the failure; the
		// removed view still holds its close animation.
		AppHost.runUntil(() -> view.getParent() == null, 5000);
		assertNull(view.getParent());
		assertSame(transition(id, "closeTransition"), view.getAnimation());
	}

	private static Object transition(String id, String which) {
		return ReflectionHelpers.getField(ManifestManager.getManifest().getFullScreen(id), which);
	}

}
