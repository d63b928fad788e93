package net.cyvovia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import net.cyvovia.AppHost;
import net.cyvovia.HostApplication;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * J16: Home and a rotation with the stream stopped leave the app running; the exit button stops
 * the service, finishes the activity and ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void exitButtonStopsTheServiceAndFinishes() throws Exception {
		AppHost host = AppHost.start();
		assertTrue(AppJobs.waitForTabs());
		assertNotNull(HostApplication.streamer);
		assertTrue(AppHost.runUntil(() -> AppJobs.button("Stop") != null, 8000));
		AppJobs.tap(AppJobs.button("Stop"));
		assertTrue(AppHost.runUntil(() -> AppJobs.button("Play") != null, 5000));

		// Home, then back to the app, then a rotation: the app keeps running
		host.activity.pause().stop();
		AppHost.run(2500);
		assertFalse(host.activity.get().isFinishing());
		host.activity.restart().resume();
		host.activity.recreate();
		AppHost.run(2500);
		assertFalse(RootStub.getInstance().isFinishing());
		assertNotNull(HostApplication.streamer);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		RootStub root = RootStub.getInstance();
		root.getTabView().setCurrentTabByTag("SettingsTabItem");
		AppHost.run(300);
		AppJobs.tap(AppJobs.button("Exit app"));
		assertTrue(AppHost.runUntil(root::isFinishing, 3000));
		assertTrue(AppHost.runUntil(() -> HostApplication.streamer == null, 2000));
		// Robolectric's Process only records the kill the app asks for 2 s after finishing.
		assertTrue(AppHost.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 4000));
	}
}
