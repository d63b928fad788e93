package net.cyvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import net.cyvovia.AppHost;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J14 and J15: the Settings tab's alert, browser and SMS buttons. */
@RunWith(RobolectricTestRunner.class)
public class AlertsBrowserSmsTest {

	@Test
	public void alertsShowTheirTextsAndTheBrowserAndSmsButtonsStartTheirIntents() throws Exception {
		AppHost.start();
		assertTrue(AppJobs.waitForTabs());
		RootStub root = RootStub.getInstance();
		root.getTabView().setCurrentTabByTag("SettingsTabItem");
		AppHost.run(300);

		// A plain alert shows its text.
		AppJobs.tap(AppJobs.button("About us"));
		AlertDialog about = AppJobs.alert("KLJT FM 101.5, your hometown station.", 3000);
		AppJobs.click(about, AlertDialog.BUTTON_POSITIVE);

		// The Ok/Cancel alert's Cancel fills a label, its Ok opens the Listen tab.
		AppJobs.tap(AppJobs.button("Go to Listen"));
		AlertDialog go = AppJobs.alert("Go to the Listen tab now?", 3000);
		AppJobs.click(go, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(AppHost.runUntil(() -> AppJobs.shows("Staying in Settings"), 3000));
		AppJobs.tap(AppJobs.button("Go to Listen"));
		AlertDialog goAgain = AppJobs.alert("Go to the Listen tab now?", 3000);
		AppJobs.click(goAgain, AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppHost.runUntil(() -> "ListenTabItem".equals(root.getTabView().getCurrentTabTag()), 3000));

		// The visit button opens the station's site in the browser.
		root.getTabView().setCurrentTabByTag("SettingsTabItem");
		AppHost.run(300);
		ShadowActivity activity = shadowOf(root);
		AppJobs.tap(AppJobs.button("Visit our site"));
		Intent visit = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals("http://127.0.0.1:8642/app/pages/station.html", visit.getDataString());

		// SMS: the capability answer shows, and sending opens a text to the studio's number.
		AppJobs.tap(AppJobs.button("Text the studio?"));
		assertTrue(AppHost.runUntil(() -> AppJobs.shows("Yes: text the studio below"), 3000));
		AppJobs.tap(AppJobs.button("Send a text"));
		assertEquals("sms:15550101015", nextStarted(activity).getDataString());

		// Without a phone, texting is not offered.
		TelephonyManager phone = (TelephonyManager) root.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		AppJobs.tap(AppJobs.button("Text the studio?"));
		assertTrue(AppHost.runUntil(() -> AppJobs.shows("No texting on this device"), 3000));
	}

	static Intent nextStarted(ShadowActivity activity) {
		AppHost.runUntil(() -> activity.peekNextStartedActivity() != null, 3000);
		Intent intent = activity.getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}
}
