/*
 * Starts the app, stops the stream, then plays it again with the Listen tab's buttons. After the
 * stop it waits for the service's last foreground notification to show "Stopped". After Play it
 * waits for "Playing", "Four Forty" and "The Sine Waves". notificationTexts inflates the
 * notification's view into a throwaway FrameLayout so TestViews.texts can read it.
 */
package net.cyvovia;

import static net.cyvovia.TestViews.withText;
import static net.cyvovia.StreamTestSupport.screen;
import static net.cyvovia.StreamTestSupport.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

import net.cyvovia.root.RootStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J5: while the service runs, its status-bar notification shows the stream status and the title
 * and artist picked by the statusBar.BoldText / LightText selectors.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest {

	@Test
	public void notificationShowsStatusTitleAndArtist() throws Exception {
		AppHost.start();
		assertTrue(AppHost.runUntil(() -> withText(screen(), "Stop") != null, 15000));
		tap(withText(screen(), "Stop"));
		// Checking "Stopped" first proves the notification follows the status and does not just
		// keep an old "Playing".
		assertTrue(AppHost.runUntil(() -> notificationTexts().contains("Stopped") && withText(screen(), "Play") != null, 5000));
		tap(withText(screen(), "Play"));
		assertTrue(AppHost.runUntil(() -> notificationTexts().containsAll(List.of("Playing", "Four Forty", "The Sine Waves")),
				15000));
	}

	/** The texts the notification's view shows. */
	private static List<String> notificationTexts() {
		Notification notification = shadowOf(HostApplication.streamer.get()).getLastForegroundNotification();
		// Before any foreground notification exists this gives an empty list, so runUntil keeps
		// polling instead of failing.
		if (notification == null) {
			return Collections.emptyList();
		}
		RootStub root = RootStub.getInstance();
		return TestViews.texts(notification.contentView.apply(root, new FrameLayout(root)));
	}
}
