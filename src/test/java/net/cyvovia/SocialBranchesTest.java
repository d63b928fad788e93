/*
 * Takes the Social tab through its branches in one sandbox, using SocialTest's helpers. With no
 * network chosen, the tab raises a dialog whose Ok moves to Settings. Twitter's compose field caps
 * its input, and a timeline fetch pointed at an unknown feed posts eventSocialListFailed with the
 * list already held. Facebook shows its Like prompt once across two visits and allows a longer
 * text. Each step builds on the state the previous one left, such as the chosen network and the
 * loaded timeline.
 */
package net.cyvovia;

import static net.cyvovia.SocialTest.choose;
import static net.cyvovia.SocialTest.composeField;
import static net.cyvovia.SocialTest.composeView;
import static net.cyvovia.SocialTest.shows;
import static net.cyvovia.SocialTest.showTab;
import static net.cyvovia.SocialTest.tap;
import static net.cyvovia.SocialTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicReference;

import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The branches J13 rests on: Off, the compose limits, a failed timeline, the Facebook prompt. */
@RunWith(RobolectricTestRunner.class)
public class SocialBranchesTest {

	@Test
	public void offLimitsFailedTimelineAndFacebookPromptOnce() throws Exception {
		AppHost.start();
		AppHost.run(500);

		// Off: the Social tab shows "No Social Network", and Ok switches to the Settings tab
		showTab("SocialTabItem");
		// The dialog appears only after the run loop has handled the tab change, so the test waits
		// for it.
		assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Social Network", String.valueOf(shadowOf(off).getTitle()));
		off.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.runUntil(() -> "SettingsTabItem".equals(RootStub.getInstance().getTabView().getCurrentTabTag()), 3000));

		// Twitter: compose takes at most 140 characters
		choose("Twitter");
		showTab("SocialTabItem");
		waitFor("Traffic update: the bridge is clear again.");
		tap("Compose");
		Dialog compose = composeView();
		// Of 200 characters typed, 140 are kept: the field cuts the text short rather than
		// refusing it.
		composeField(compose).setText("x".repeat(200));
		assertEquals(140, composeField(compose).getText().length());
		compose.dismiss();

		// A failed timeline posts the failed event with the old list, and the table keeps it
		AtomicReference<Object> failed = new AtomicReference<Object>();
		// Stores the contents of the failed event so the test can check the list that was kept.
		LCNotificationCenter.getDefault().addMessageFunction("eventSocialListFailed", new NotificationFunction() {
			public void handleNotification(LCNotification notification) {
				failed.set(notification.eventContents);
			}

			public String getDestinationId() {
				return "SocialBranchesTest";
			}

			public String getDestinationClass() {
				return "SocialBranchesTest";
			}
		});
		// Changes the live config in place to a feed the test expects the server to fail, so
		// tapping Station makes the fetch fail.
		ManifestManager.getManifest().getConfig().put("twitterFeed", "nosuchstation");
		tap("Station");
		assertTrue(AppHost.runUntil(() -> failed.get() != null, 10000));
		JSONArray kept = (JSONArray) failed.get();
		// The three stories loaded before the failure come back unchanged, newest-first story
		// included.
		assertEquals(3, kept.length());
		assertEquals("Traffic update: the bridge is clear again.", kept.getJSONObject(0).getString("story"));
		// Gives the table time to redraw, after which it must still show the old stories.
		AppHost.run(500);
		assertTrue(shows("Traffic update: the bridge is clear again."));

		// Facebook: the "Like the page" prompt comes on first use only; compose takes 2000
		choose("Facebook");
		showTab("SocialTabItem");
		waitFor("Please play more jazz in the evenings.");
		// Leaving the tab and coming back gives the prompt a second chance to appear; it must not
		// take it.
		showTab("SettingsTabItem");
		showTab("SocialTabItem");
		AppHost.run(1000);
		int prompts = 0;
		// getShownDialogs covers every dialog shown in this sandbox, so the count spans both
		// visits.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog
					&& String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith("You must \"Like\" the KLJT FM page")) {
				prompts++;
			}
		}
		assertEquals(1, prompts);
		tap("Compose");
		compose = composeView();
		// Of 2100 characters typed, Facebook compose keeps 2000.
		composeField(compose).setText("y".repeat(2100));
		assertEquals(2000, composeField(compose).getText().length());
	}
}
