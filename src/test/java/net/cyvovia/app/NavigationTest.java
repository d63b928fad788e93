package net.cyvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import net.cyvovia.AppHost;
import net.cyvovia.HostApplication;
import net.cyvovia.TestViews;
import net.cyvovia.root.RootStub;
import net.cyvovia.tabs.LCTabView;
import net.cyvovia.tracking.LCNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * J2: the options menu, Back through what was opened, the exit dialog at the root, tab events; a
 * rotation keeps the app.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void menuBackAndTabEventsNavigate() throws Exception {
		AppHost host = AppHost.start();
		assertTrue(AppJobs.waitForTabs());
		RootStub root = RootStub.getInstance();
		LCTabView tabs = root.getTabView();
		assertTrue(TestViews.texts(tabs.getChildAt(1)).contains("Live"));

		// Back with only the first tab on the stack offers Quit / Hide / Cancel.
		back();
		AlertDialog exit = AppJobs.alert("Quit the App or Hide in Background?", 1000);
		assertNotNull(exit);
		assertEquals("Quit", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Hide", exit.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Cancel", exit.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		AppJobs.click(exit, AlertDialog.BUTTON_NEGATIVE);

		// The options menu lists the tabs with their icons, then Quit; choosing one switches to it.
		RoboMenu menu = new RoboMenu(root);
		root.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		assertEquals(List.of("Listen", "Schedule", "News", "Social", "Settings", "Quit"), titles);
		assertNotNull(menu.getItem(2).getIcon());
		menu.findMenuItem("News").click();
		AppHost.run(200);
		assertEquals("NewsTabItem", tabs.getCurrentTabTag());

		// Settings chosen twice is stacked once: Back goes to News, then to Listen.
		tabs.setCurrentTabByTag("SettingsTabItem");
		tabs.setCurrentTabByTag("SettingsTabItem");
		back();
		assertEquals("NewsTabItem", tabs.getCurrentTabTag());
		back();
		assertEquals("ListenTabItem", tabs.getCurrentTabTag());

		// An openTabEventName switches tabs from an event.
		tabs.setCurrentTabByTag("SettingsTabItem");
		LCNotificationCenter.getDefault().postNotification("eventOkAlertResponse.goListen", null, NavigationTest.class);
		assertTrue(AppHost.runUntil(() -> "ListenTabItem".equals(tabs.getCurrentTabTag()), 3000));

		// A rotation with the stream stopped recreates the activity; the app keeps running.
		assertTrue(AppHost.runUntil(() -> AppJobs.button("Stop") != null, 8000));
		AppJobs.tap(AppJobs.button("Stop"));
		assertTrue(AppHost.runUntil(() -> AppJobs.button("Play") != null, 5000));
		Configuration landscape = new Configuration(root.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		host.activity.configurationChange(landscape);
		AppHost.run(2500);
		assertFalse(root.isFinishing());
		assertNotNull(HostApplication.streamer);
	}

	/** Presses and releases Back. */
	private static void back() {
		RootStub root = RootStub.getInstance();
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.run(300);
	}
}
