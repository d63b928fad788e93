package net.cyvovia.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cyvovia.AppHost;
import net.cyvovia.TestViews;
import net.cyvovia.display.LCTextField;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.picker.WheelView;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J21, the Studio screen (Settings > Studio): the topic picker on the WheelView, the message field
 * and the message state view with their selectors.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesStudioTest {

	/** Contents of the events the test listens to, by event name */
	static final Map<String, Object> seen = new ConcurrentHashMap<String, Object>();

	@Test
	public void pickerTopicFillsTheMessageFieldAndTheStateViewFollowsTheText() throws Exception {
		AppHost host = AppHost.start();
		AppHost.run(4500); // the splash
		JSONArray topics = ManifestManager.getManifest().getConfig().getJSONArray("rssTopics");
		String second = topics.getString(1);
		listen("pagesTopicPicked", "eventRssRequestStoriesForTopic", "eventRequestStoriesForTopic." + second);

		View studio = open("SettingsTabItem", "Studio", "pagesStudioScreen");
		WheelView wheel = find(studio, WheelView.class).get(0);
		assertEquals(View.INVISIBLE, wheel.getVisibility());

		click(button(studio, "Topics"));
		assertTrue(AppHost.runUntil(() -> wheel.getVisibility() == View.VISIBLE, 3000));
		// frames of the screen draw the wheel again with the item views it keeps
		File shot = new File("target/studio-wheel.png");
		host.screenshot(shot);
		host.screenshot(shot);

		// drag the wheel up by one item and let go: the second topic is picked
		drag(wheel, 1);
		assertTrue(AppHost.runUntil(() -> seen.size() == 3, 3000));
		assertEquals(second, seen.get("pagesTopicPicked"));
		assertEquals(second, seen.get("eventRssRequestStoriesForTopic"));
		assertEquals(second, seen.get("eventRequestStoriesForTopic." + second));
		assertEquals(View.INVISIBLE, wheel.getVisibility());

		// the pick fills the field (IsEqualSelector: a new topic), and the state view shows it
		EditText field = find(studio, EditText.class).get(0);
		assertTrue(AppHost.runUntil(() -> second.equals(field.getText().toString()), 3000));
		// the field's text sits on its bottom left, a right-aligned field's on its bottom right
		assertEquals(Gravity.LEFT | Gravity.BOTTOM, field.getGravity());
		LCTextField right = new LCTextField();
		right.initialize(new JSONObject("{\"w\": 300, \"h\": 36, \"textAlignment\": \"UITextAlignmentRight\"}"), "rightField");
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((EditText) right.loadUIViewForManifest(ManifestManager.getManifest())).getGravity());
		assertTrue(AppHost.runUntil(() -> TestViews.texts(studio).contains(second), 3000));

		// typing posts the text, and the state view follows it
		field.setText("Play more jazz");
		assertTrue(AppHost.runUntil(() -> TestViews.texts(studio).contains("Play more jazz"), 3000));

		// picking the same topic again keeps what was typed (IsEqualSelector: equal gives nil)
		// (the RSS manager answers one topics request per two minutes without its server, so the
		// topics are posted here as it posts them)
		seen.clear();
		LCNotificationCenter.getDefault().postNotification("eventRssUpdateReady", topics, PagesStudioTest.class);
		assertTrue(AppHost.runUntil(() -> wheel.getVisibility() == View.VISIBLE, 3000));
		drag(wheel, 1, -1); // up one and back: the wheel stays on the same topic
		assertTrue(AppHost.runUntil(() -> seen.containsKey("pagesTopicPicked"), 3000));
		assertEquals(second, seen.get("pagesTopicPicked"));
		AppHost.run(300);
		assertEquals("Play more jazz", field.getText().toString());

		// no text empties the state view (NewObjectSelector, SwitchStateSelector), also once
		// another NewObjectSelector is set up, as a second manifest entry would
		SelectorUtils.getSelector("NewObjectSelector").initialize(new JSONObject().put("subSelector", "pagesNothing"), "pagesOtherSel");
		LCNotificationCenter.getDefault().postNotification("pagesMessageTyped", null, PagesStudioTest.class);
		assertTrue(AppHost.runUntil(() -> TestViews.texts(studio).contains("Nothing typed yet"), 3000));
	}

	/** Opens a tab, taps its button with the given title, and waits for the full screen. */
	static View open(String tab, String title, String fullScreenId) {
		RootStub.getInstance().getTabView().setCurrentTabByTag(tab);
		AppHost.run(300);
		View decor = RootStub.getInstance().getWindow().getDecorView();
		click(button(decor, title));
		View[] screen = new View[1];
		assertTrue(AppHost.runUntil(() -> (screen[0] = decor.findViewWithTag(fullScreenId)) != null
			&& screen[0].isShown() && !TestViews.texts(screen[0]).isEmpty(), 5000));
		AppHost.run(1000);
		return screen[0];
	}

	static void listen(String... eventNames) {
		for (String eventName : eventNames) {
			LCNotificationCenter.getDefault().addMessageFunction(eventName, new NotificationFunction() {
				public void handleNotification(LCNotification notification) {
					seen.put(notification.eventName, notification.eventContents);
				}

				public String getDestinationId() {
					return "test";
				}

				public String getDestinationClass() {
					return "test";
				}
			});
		}
	}

	/** Drags the wheel up by each given number of items in turn, as a finger would, and lets go. */
	static void drag(View wheel, int... items) {
		int itemHeight = wheel.getHeight() / 5;
		float y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, MotionEvent.ACTION_DOWN, y);
		for (int n : items) {
			y -= n * itemHeight;
			touch(wheel, t, MotionEvent.ACTION_MOVE, y);
		}
		touch(wheel, t, MotionEvent.ACTION_UP, y);
		AppHost.run(200);
	}

	static void touch(View view, long downTime, int action, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps a button as a finger would: the app's buttons post their events on touch up. */
	static void click(View button) {
		TestViews.touch(button);
		AppHost.run(200);
	}

	static Button button(View root, String title) {
		for (Button button : find(root, Button.class)) {
			if (button.isShown() && title.equals(button.getText().toString())) {
				return button;
			}
		}
		throw new AssertionError("no button " + title);
	}

	static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(find(group.getChildAt(i), type));
			}
		}
		return found;
	}
}
