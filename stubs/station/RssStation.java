/*
 * Stand-in for the station's news (RSS) server, which cannot be had here. It answers the app's
 * rssMetadataUrl request with the station's stories from data/rss_stories.json, keyed by topic,
 * keeping a story that names a place ("near") only when that place lies within NEAR_KM of the
 * request's latlng. It also serves the podcast and video files the stories link to
 * (data/rss_*), as static files under /rss/files/.
 */
package station;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RssStation {

	static final String STORIES_FILE = "rss_stories.json";
	static final String FILES_PATH = "/rss/files/";
	private static final double NEAR_KM = 100;

	private RssStation() {
	}

	public static void register(final StationServer server) {
		server.handle("/rss/stories", exchange -> stories(server, exchange));
		server.handle(FILES_PATH, exchange -> file(server, exchange));
	}

	/** The stories for the request's station and latlng, one array of stories per topic. */
	private static void stories(StationServer server, HttpExchange exchange) throws IOException {
		Map<String, String> params = StationServer.params(exchange);
		try {
			JSONObject station = new JSONObject(server.readData(STORIES_FILE)).optJSONObject(String.valueOf(params.get("station")));
			if (station == null) {
				StationServer.send(exchange, 404, "text/plain", "unknown station " + params.get("station"));
				return;
			}
			double[] here = latlng(params.get("latlng"));
			JSONObject answer = new JSONObject();
			for (Iterator<String> topics = station.keys(); topics.hasNext();) {
				String topic = topics.next();
				JSONArray stories = station.getJSONArray(topic);
				JSONArray kept = new JSONArray();
				for (int i = 0; i < stories.length(); i++) {
					JSONObject story = stories.getJSONObject(i);
					double[] near = latlng(story.optString("near", null));
					if (near == null || (here != null && km(here, near) <= NEAR_KM)) {
						story.remove("near");
						kept.put(story);
					}
				}
				answer.put(topic, kept);
			}
			StationServer.send(exchange, 200, "application/json", answer.toString());
		} catch (JSONException e) {
			StationServer.send(exchange, 500, "text/plain", e.toString());
		}
	}

	/** A file of the news area, by its name under /rss/files/. */
	private static void file(StationServer server, HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length());
		File file = server.dataFile(name);
		if (!name.startsWith("rss_") || name.contains("/") || !file.isFile()) {
			StationServer.send(exchange, 404, "text/plain", "no such file " + name);
			return;
		}
		String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		StationServer.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static double[] latlng(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		try {
			return parts.length == 2 ? new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in km. */
	private static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}
}
