/*
 * Starts the app through AppHost, then checks that the manifest yields five tab items and that the
 * Listen tab is the current one. It clicks the third image button of the tab bar and checks that
 * News becomes current, with exactly one visible content child showing "News". tabButtons picks
 * out the bar's buttons and is also used by StreamPlaybackTest to reach Settings at index 4.
 */
package net.cyvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tabs.LCTabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the app comes up from assets/manifest.json with its tabs, and the tab bar switches them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsWithFiveTabsAndTheTabBarSwitchesThem() throws Exception {
		AppHost.start();
		AppHost.run(500);

		RootStub root = RootStub.getInstance();
		assertNotNull(ManifestManager.getManifest());
		assertEquals(5, ManifestManager.getManifest().getTabItems().size());
		LCTabView tabView = root.getTabView();
		assertEquals("ListenTabItem", tabView.getCurrentTabTag());

		List<ImageView> tabButtons = tabButtons(tabView);
		assertEquals(5, tabButtons.size());
		// Index 2, the third button, must map to NewsTabItem, as the next assertion checks.
		tabButtons.get(2).performClick();
		AppHost.run(200);

		assertEquals("NewsTabItem", tabView.getCurrentTabTag());
		// Child 0 of the tab view holds the tabs' content and child 1 holds the bar.
		ViewGroup content = (ViewGroup) tabView.getChildAt(0);
		int visible = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				visible++;
				assertTrue(TestViews.texts(content.getChildAt(i)).contains("News"));
			}
		}
		// Only one visible child means the switch hid the Listen content.
		assertEquals(1, visible);
	}

	/** The image buttons of the tab bar, the second child of the tab view. */
	static List<ImageView> tabButtons(LCTabView tabView) {
		ViewGroup bar = (ViewGroup) tabView.getChildAt(1);
		List<ImageView> buttons = new ArrayList<ImageView>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Compared by simple name, so bar children of other classes are skipped and not
			// counted.
			if (bar.getChildAt(i).getClass().getSimpleName().equals("IndexedImageView")) {
				buttons.add((ImageView) bar.getChildAt(i));
			}
		}
		return buttons;
	}
}
