package net.cyvovia.app;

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

/** J16: the exit button stops the service, finishes the activity and ends the process. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void exitButtonStopsTheServiceAndFinishes() throws Exception {
		AppHost.start();
		assertTrue(AppJobs.waitForTabs());
		RootStub root = RootStub.getInstance();
		assertNotNull(HostApplication.streamer);
		root.getTabView().setCurrentTabByTag("SettingsTabItem");
		AppHost.run(300);

		AppJobs.tap(AppJobs.button("Exit app"));
		assertTrue(AppHost.runUntil(root::isFinishing, 3000));
		assertTrue(AppHost.runUntil(() -> HostApplication.streamer == null, 2000));
		// Robolectric's Process only records the kill the app asks for 2 s after finishing.
		assertTrue(AppHost.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 4000));
	}
}
