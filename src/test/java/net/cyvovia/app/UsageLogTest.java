/*
 * Checks that logged events reach the station server's /app/log in a batch, and that events not
 * yet sent are serialized to NotificationCenter.ser in the cache dir when the activity pauses.
 * Both tests write a serialized list of LCNotification to that file before the app starts, so the
 * center finds it at start. The second test alters a class name inside that list and checks that
 * saving still works afterwards.
 */
package net.cyvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.annotation.GraphicsMode;

/** J19: logged events go to logEventsUrl in a batch; those not yet sent are kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

	@Test
	public void loggedEventsReachTheServerInABatchAndUnsentOnesSurviveARestart() throws Exception {
		// What the previous run kept unsent, where LCNotificationCenter.saveState keeps it.
		File store = store();
		// The seeded event is a minute old and named eventSendSms, so that name showing up in the
		// server's events shows the kept list was loaded and sent.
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
			// With the kept eventSendSms, these hundred make 101 logged events, past the 100 that
			// send a batch.
			center.postNotification("appStartupEvent", null, UsageLogTest.class);
		}
		assertTrue(AppHost.runUntil(() -> held().optInt("batches") > 0, 10000));
		JSONArray events = held().getJSONArray("events");
		assertTrue(events.toString().contains("\"eventSendSms\""));
		assertTrue(events.toString().contains("\"appStartupEvent\""));
		assertFalse(events.toString().contains("eventCapableOfSmsResponse"));

		// Leaving the app keeps what is not sent yet.
		center.postNotification("eventCancelAlertResponse.goListen", null, UsageLogTest.class);
		// Pausing saves the unsent list; only the event posted after the batch is expected in it,
		// so the batched ones must have left the store.
		host.activity.pause();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
			@SuppressWarnings("unchecked")
			List<LCNotification> kept = (List<LCNotification>) in.readObject();
			assertEquals(1, kept.size());
			assertEquals("eventCancelAlertResponse.goListen", kept.get(0).eventName);
		}
		// and lets go of the file
		assertFalse(openFiles().contains(store.getCanonicalPath()));
	}

	/** Event contents of a class the app had when it saved them. */
	static class Gone implements Serializable {
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a new sandbox, so the state is loaded again
	public void aKeptEventOfAClassNoLongerThereLeavesLoggingWorking() throws Exception {
		LCNotification earlier = new LCNotification();
		earlier.eventName = "eventSendSms";
		earlier.eventContents = new Gone();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ArrayList<LCNotification>(List.of(earlier)));
		}
		// ISO-8859-1 maps each byte to one char and back unchanged, so a class name can be swapped
		// inside the serialized bytes; Lost is as long as Gone, which keeps the name's length
		// prefix valid.
		String kept = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		Files.write(store().toPath(), kept.replace("UsageLogTest$Gone", "UsageLogTest$Lost").getBytes(StandardCharsets.ISO_8859_1));

		// Reading the store now meets a class that does not exist; the test only requires that the
		// app still starts and later saves a list ending with the new event.
		AppHost host = AppHost.start(false);
		assertTrue(AppJobs.waitForTabs());
		LCNotificationCenter.getDefault().postNotification("eventCancelAlertResponse.goListen", null, UsageLogTest.class);
		host.activity.pause();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store()))) {
			@SuppressWarnings("unchecked")
			List<LCNotification> saved = (List<LCNotification>) in.readObject();
			assertEquals("eventCancelAlertResponse.goListen", saved.get(saved.size() - 1).eventName);
		}
	}

	private static File store() {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "NotificationCenter.ser");
	}

	/** The files the process holds open. */
	private static List<String> openFiles() throws IOException {
		List<String> open = new ArrayList<String>();
		// Each entry under /proc/self/fd is a symbolic link to what that descriptor has open, so
		// this works only on Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				open.add(Files.readSymbolicLink(fd.toPath()).toString());
			}
			catch (IOException gone) {
				// closed meanwhile
			}
		}
		return open;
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
