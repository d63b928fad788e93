package net.cyvovia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.cyvovia.AppHost;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;

/** J1: the splash covers the tabs, then gives way to them; the startup and on-load events take effect. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartupTest {

	@Test
	public void splashGivesWayToTheTabsAndTheStartupAndOnLoadEventsTakeEffect() throws Exception {
		// The host's steps of AppHost.start, with a look at the root view between create and the
		// rest: the slow first start under Robolectric may outlast the 4 s splash.
		StationServer.start();
		ActivityController<RootStub> activity = Robolectric.buildActivity(RootStub.class).create();
		RootStub root = activity.get();
		final boolean[] splash = {false};
		root.getRootView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				splash[0] |= child instanceof ImageView && root.getTabView().getVisibility() == View.INVISIBLE;
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		activity.start().postCreate(null).resume().visible();
		assertTrue(AppJobs.waitForTabs());
		assertTrue(splash[0]);

		// The startup event fills the welcome label.
		assertTrue(AppHost.runUntil(() -> AppJobs.shows("Welcome to KLJT FM 101.5"), 3000));

		// The on-load event shows the welcome alert 9 s after the splash.
		assertNotNull(AppJobs.alert("Welcome back to KLJT FM 101.5!", 14000));
	}
}
