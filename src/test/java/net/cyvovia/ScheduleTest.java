/*
 * Works out from the stub station's schedule.json which show is on now, then opens the Schedule
 * tab and checks that this show directly follows "On now" and that the week list begins with the
 * file's first show.
 */
package net.cyvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import net.cyvovia.root.RootStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the Schedule tab shows the show the schedule file puts at the current time, and the week. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	@Test
	public void scheduleTabShowsTheShowOnNowAndTheWeek() throws Exception {
		JSONArray shows = new JSONObject(new String(Files.readAllBytes(new File("stubs/station/data/schedule.json").toPath()),
				StandardCharsets.UTF_8)).getJSONArray("shows");
		LocalDateTime now = LocalDateTime.now();
		String today = now.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
		// Zero-padded HH:mm lets plain string comparison order the times, for example "09:05"
		// before "10:00"; start counts as inclusive and end as exclusive.
		String hhmm = String.format("%02d:%02d", now.getHour(), now.getMinute());
		// Stays null when no show covers the current time; when several match, the loop keeps the
		// last one.
		String onNow = null;
		for (int i = 0; i < shows.length(); i++) {
			JSONObject show = shows.getJSONObject(i);
			if (show.getString("day").equals(today) && show.getString("start").compareTo(hhmm) <= 0
					&& hhmm.compareTo(show.getString("end")) < 0) {
				onNow = show.getString("showName");
			}
		}

		AppHost.start();
		AppHost.run(4500);
		RootStub.getInstance().getTabView().setCurrentTabByTag("ScheduleTabItem");
		// onNow is reassigned in the loop and cannot be captured by the lambda, so a final copy is
		// taken.
		final String expected = onNow;
		// Waits until the expected name is the text right after "On now" and "Sunday" is shown,
		// which means the week list has been drawn.
		assertTrue(AppHost.runUntil(() -> {
			List<String> texts = SongFlow.screenTexts();
			return texts.indexOf(expected) == texts.indexOf("On now") + 1 && texts.contains("Sunday");
		}, 8000));
		List<String> texts = SongFlow.screenTexts();
		// The file's first show must head the week list: its day comes one text after "This week"
		// and its name three texts after.
		assertEquals(shows.getJSONObject(0).getString("day"), texts.get(texts.indexOf("This week") + 1));
		assertEquals(shows.getJSONObject(0).getString("showName"), texts.get(texts.indexOf("This week") + 3));
	}
}
