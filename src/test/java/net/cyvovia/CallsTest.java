/*
 * Drives the running app, under Robolectric, through call and player interruptions. AppHost starts
 * the station server and the app. The test then sets the shadow telephony call state or sends the
 * AUDIO_STARTED broadcast. After each change it steps the main looper in real time until the
 * stream status text on screen changes.
 */
package net.cyvovia;

import static net.cyvovia.TestViews.withText;
import static net.cyvovia.StreamTestSupport.screen;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import net.cyvovia.root.RootBroadcastReceiver;
import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J17: a phone call stops the stream and its end resumes it; an AUDIO_STARTED broadcast from
 * another app stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	@Test
	public void callsAndOtherPlayersStopTheStream() throws Exception {
		AppHost.start();
		// Starting the stream gets 15 s, while each stop only gets 5 s.
		assertTrue(AppHost.runUntil(() -> withText(screen(), "PLAYING") != null, 15000));
		Context app = RootStub.getInstance().getApplicationContext();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// A ringing call alone is enough to stop the stream; it never goes off-hook.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(AppHost.runUntil(() -> withText(screen(), "STOPPED") != null, 5000));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(AppHost.runUntil(() -> withText(screen(), "PLAYING") != null, 15000));

		// This is sent on the app's own context, as another player's broadcast would arrive.
		app.sendBroadcast(new Intent(RootBroadcastReceiver.AUDIO_STARTED_INTENT));
		assertTrue(AppHost.runUntil(() -> withText(screen(), "STOPPED") != null, 5000));
		// After a second more, the Play control shows, so the stream has not restarted by itself.
		AppHost.run(1000);
		assertNotNull(withText(screen(), "Play"));
	}
}
