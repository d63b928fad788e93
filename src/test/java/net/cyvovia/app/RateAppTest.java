package net.cyvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import net.cyvovia.AppHost;
import net.cyvovia.metadata.RateAppManager;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14: the rate prompt comes on the fifth start only, and its Rate opens the rating page. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

	private static final String RATE = "Enjoying KLJT? Please rate the app.";

	@Test
	public void ratePromptComesOnTheFifthStartOnly() throws Exception {
		// Three earlier starts, as the activity's preferences keep them.
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("net.cyvovia.root.RootStub", Context.MODE_PRIVATE);
		prefs.edit().putInt("numberOfLoads", 3).commit();

		AppHost.start();
		assertTrue(AppJobs.waitForTabs());
		assertEquals(4, prefs.getInt("numberOfLoads", 0));
		assertNull(AppJobs.alert(RATE, 500));

		// The fifth start, as RootStub's onCreate loads the manager.
		RateAppManager.loadManager();
		AlertDialog rate = AppJobs.alert(RATE, 3000);
		assertEquals("Rate App", rate.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		AppJobs.click(rate, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://127.0.0.1:8642/app/pages/rate.html",
				AlertsBrowserSmsTest.nextStarted(shadowOf(RootStub.getInstance())).getDataString());

		// The sixth start does not ask again.
		RateAppManager.loadManager();
		assertNull(AppJobs.alert(RATE, 1000));
	}
}
