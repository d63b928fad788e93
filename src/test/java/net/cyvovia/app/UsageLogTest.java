package net.cyvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.cyvovia.AppHost;
import net.cyvovia.display.LCButton;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction.LCNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: logged events go to logEventsUrl in a batch; those not yet sent are kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

	@Test
	public void loggedEventsReachTheServerInABatchAndUnsentOnesSurviveARestart() throws Exception {
		// What the previous run kept unsent, where LCNotificationCenter.saveState keeps it.
		File store = new File(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath()
				+ File.pathSeparatorChar + "NotificationCenter.ser");
		LCNotification earlier = new LCNotification();
		earlier.eventTime = System.currentTimeMillis() - 60000;
		earlier.eventName = "eventSendSms";
		earlier.sourceClass = LCButton.class;
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store))) {
			out.writeObject(new ArrayList<LCNotification>(List.of(earlier)));
		}

		AppHost host = AppHost.start();
		assertTrue(AppJobs.waitForTabs());
		LCNotificationCenter center = LCNotificationCenter.getDefault();
		center.postNotification("eventCapableOfSmsResponse", null, UsageLogTest.class);
		// Over 100 waiting events send a batch.
		for (int i = 0; i < 100; i++) {
			center.postNotification("appStartupEvent", null, UsageLogTest.class);
		}
		assertTrue(AppHost.runUntil(() -> held().optInt("batches") > 0, 10000));
		JSONArray events = held().getJSONArray("events");
		assertTrue(events.toString().contains("\"eventSendSms\""));
		assertTrue(events.toString().contains("\"appStartupEvent\""));
		assertFalse(events.toString().contains("eventCapableOfSmsResponse"));

		// Leaving the app keeps what is not sent yet.
		center.postNotification("eventCancelAlertResponse.goListen", null, UsageLogTest.class);
		host.activity.pause();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
			@SuppressWarnings("unchecked")
			List<LCNotification> kept = (List<LCNotification>) in.readObject();
			assertEquals(1, kept.size());
			assertEquals("eventCancelAlertResponse.goListen", kept.get(0).eventName);
		}
	}

	private static JSONObject held() {
		try {
			return new JSONObject(AppJobs.fetch("/app/log"));
		}
		catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
