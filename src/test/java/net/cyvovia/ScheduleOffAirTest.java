/*
 * Runs the app on a copy of the stub station data whose schedule holds one all-day show on
 * tomorrow's weekday, so no show is on now. The copy is made in a temporary directory and named in
 * station.data before the app starts. A handler on eventNowSchedUpdateReady stores the posted
 * contents over a non-null marker, so a null afterwards shows the event was posted with no show.
 */
package net.cyvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An empty "now" answer (no show in the current slot) posts the ready event with no show. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleOffAirTest {

	@Test
	public void emptyNowAnswerPostsReadyWithNoShow() throws Exception {
		File data = Files.createTempDirectory("station-data").toFile();
		for (File file : new File("stubs/station/data").listFiles()) {
			Files.copy(file.toPath(), new File(data, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The English name of tomorrow's weekday, for example "Tuesday" on a Monday, in the form
		// the schedule's day field and the screen use.
		String tomorrow = LocalDate.now().plusDays(1).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
		// Running from 00:00 to 24:00 covers the whole of that day.
		Files.writeString(new File(data, "schedule.json").toPath(), "{\"shows\":[{\"day\":\"" + tomorrow
				+ "\",\"start\":\"00:00\",\"end\":\"24:00\",\"showName\":\"Tomorrow Show\",\"host\":\"Nobody\"}]}");
		System.setProperty("station.data", data.getPath());

		// Starts non-null, so a null read later can only come from a posted event with empty
		// contents.
		final AtomicReference<Object> ready = new AtomicReference<Object>("not posted");
		AppHost.start();
		LCNotificationCenter.getDefault().addMessageFunction("eventNowSchedUpdateReady", new NotificationFunction() {
			public void handleNotification(LCNotification notification) {
				ready.set(notification.eventContents);
			}
			public String getDestinationId() {
				return "ScheduleOffAirTest";
			}
			public String getDestinationClass() {
				return "ScheduleOffAirTest";
			}
		});
		AppHost.run(4500);
		RootStub.getInstance().getTabView().setCurrentTabByTag("ScheduleTabItem");
		assertTrue(AppHost.runUntil(() -> SongFlow.screenTexts().containsAll(List.of("No show on air", "Tomorrow Show")), 8000));
		assertNull(ready.get());
		// In the week list, a day's name is followed two texts later by its show's name.
		assertEquals("Tomorrow Show", SongFlow.screenTexts().get(SongFlow.screenTexts().indexOf(tomorrow) + 2));
	}
}
