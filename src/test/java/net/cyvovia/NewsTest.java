package net.cyvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.cyvovia.root.RootStub;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J11: the News tab lists the topics from Config and the server's stories for the Default topic,
 * a chosen topic and a topic group; opening a story marks it read, and its "Mark unread" button
 * takes the mark off again. Without the server every request is still answered, also those that
 * follow a failed fetch within its two minutes. That case runs first, before the server is
 * started, and in a sandbox of its own (another graphics mode), as a separate start.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewsTest {

	/**
	 * The "a" prefix sorts this first under NAME_ASCENDING. Its own graphics mode gives it a fresh
	 * sandbox, started without the server.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWithoutTheServerRequestsAfterAFailedFetchAreStillAnswered() throws Exception {
		AppHost.start(false);
		AppHost.run(500);
		// The third tab button is News.
		StartTest.tabButtons(RootStub.getInstance().getTabView()).get(2).performClick();
		assertTrue(waitFor("Top Stories"));
		// the startup's Default request and the tab's own have both come; a topic chosen after
		// them, still within two minutes of the failed fetch, is answered too: its name heads
		// the (empty) story list
		AppHost.run(4000);
		tap("Sports");
		// Counted twice: once as the topic button and once heading the story list. A single count
		// means the list has not come.
		assertTrue(AppHost.runUntil(() -> Collections.frequency(screen(), "Sports") == 2, 5000));
	}

	@Test
	public void listsTopicsAndStoriesAndMarksStoriesReadAndUnread() throws Exception {
		openNewsTab();
		assertTrue(screen().containsAll(Arrays.asList("Local", "Sports", "Podcasts", "Video", "Top Stories")));

		// The Default topic is the first of rssTopics; the server keeps only stories near latlng.
		assertTrue(waitFor("City council opens the new park"));
		assertTrue(screen().contains("Beach cleanup this weekend"));
		assertFalse(screen().contains("Bay Area ferry schedule changes"));

		tap("Sports");
		assertTrue(waitFor("Home team wins in extra innings"));
		assertFalse(screen().contains("City council opens the new park"));

		// A group lists the first story of each of its topics.
		tap("Top Stories");
		assertTrue(waitFor("Studio session video"));
		assertTrue(screen().containsAll(Arrays.asList("City council opens the new park",
				"Home team wins in extra innings", "Morning Show podcast")));
		// No story has been opened yet, so none carries the read mark.
		assertFalse(screen().contains("Read"));

		tap("Home team wins in extra innings");
		assertNotNull(waitForFullScreen("rssHtmlFullScreen"));
		back();
		// Coming back, the story just opened shows the mark.
		assertTrue(waitFor("Read"));

		tap("Home team wins in extra innings");
		waitForFullScreen("rssHtmlFullScreen");
		tap("Mark unread");
		back();
		assertTrue(waitFor("Top Stories"));
		// The absence would also hold before the list refreshes, so the check waits first.
		AppHost.run(500);
		assertFalse(screen().contains("Read"));
	}

	/** Starts the app and selects the News tab with the tab bar, as a user does. */
	static void openNewsTab() throws Exception {
		AppHost.start();
		AppHost.run(500);
		StartTest.tabButtons(RootStub.getInstance().getTabView()).get(2).performClick();
		assertTrue(waitFor("Top Stories"));
	}

	/** The visible texts of the window. */
	static List<String> screen() {
		return TestViews.texts(RootStub.getInstance().getRootView());
	}

	/**
	 * Returns runUntil's result, so each caller asserts it and a timeout fails there.
	 */
	static boolean waitFor(String text) {
		return AppHost.runUntil(() -> screen().contains(text), 10000);
	}

	/** The view of the open full screen with that id, once it is shown. */
	static View waitForFullScreen(String id) {
		ViewGroup root = RootStub.getInstance().getRootView();
		AppHost.runUntil(() -> {
			View view = root.findViewWithTag(id);
			// Only a visible view added directly to the root counts; the same tag deeper down does
			// not.
			return view != null && view.getParent() == root && view.getVisibility() == View.VISIBLE;
		}, 10000);
		// Lets the screen settle before it is handed back. Gives null if it never appeared.
		AppHost.run(300);
		View view = root.findViewWithTag(id);
		return view != null && view.getParent() == root ? view : null;
	}

	/** Taps, with a finger, the visible button titled text or the table row showing it. */
	static void tap(String text) {
		View target = find(RootStub.getInstance().getRootView(), text);
		assertNotNull("nothing to tap showing " + text, target);
		TestViews.touch(target);
		AppHost.run(500);
	}

	/** Presses and releases the Back key. */
	static void back() {
		RootStub root = RootStub.getInstance();
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.run(500);
	}

	/**
	 * Hidden subtrees are skipped. Children are tried last to first, so the topmost match wins,
	 * such as a full screen over the list.
	 */
	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A button must match its title exactly; a row matches if any text inside it does.
		if ((view instanceof Button && ((Button) view).getText().toString().equals(text))
				|| (view instanceof TableRow && TestViews.texts(view).contains(text))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view of that type at or below the view. */
	static <T> T find(View view, Class<T> type) {
		// Depth first with children in order, so the earliest view in layout order wins. Gives
		// null when there is none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
