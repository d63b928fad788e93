/*
 * Stand-in for the station's schedule servers (Config nowMetadataUrl and weekMetadataUrl), which
 * cannot be had here. Both answer {"shows":[...]} from the data file schedule.json: /schedule/week
 * the whole list, /schedule/now the show whose time slot (day, start, end in the server's local
 * time) holds the current time, computed when asked, or an empty list when none does.
 */
package station;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleStation {

	private final StationServer server;

	private ScheduleStation(StationServer server) {
		this.server = server;
	}

	public static void register(StationServer server) {
		final ScheduleStation station = new ScheduleStation(server);
		server.handle("/schedule/week", exchange -> station.answer(exchange, false));
		server.handle("/schedule/now", exchange -> station.answer(exchange, true));
	}

	private void answer(HttpExchange exchange, boolean nowOnly) throws IOException {
		try {
			JSONArray shows = new JSONObject(server.readData("schedule.json")).getJSONArray("shows");
			JSONObject answer = new JSONObject();
			answer.put("shows", nowOnly ? showsOnAt(shows, LocalDateTime.now()) : shows);
			StationServer.send(exchange, 200, "application/json", answer.toString());
		}
		catch (JSONException e) {
			StationServer.send(exchange, 500, "text/plain", "Bad schedule file: " + e.getMessage());
		}
	}

	/** The shows whose slot holds the given time: same day, start <= time < end ("24:00" ends the day). */
	static JSONArray showsOnAt(JSONArray shows, LocalDateTime time) throws JSONException {
		String day = time.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
		int minute = time.getHour() * 60 + time.getMinute();
		JSONArray onNow = new JSONArray();
		for (int i = 0; i < shows.length(); i++) {
			JSONObject show = shows.getJSONObject(i);
			if (day.equalsIgnoreCase(show.getString("day"))
					&& minutes(show.getString("start")) <= minute && minute < minutes(show.getString("end"))) {
				onNow.put(show);
			}
		}
		return onNow;
	}

	private static int minutes(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}
}
