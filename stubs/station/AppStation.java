/*
 * Stand-in for the station's app services, which cannot be had here: the usage-log collector
 * (Config logEventsUrl), the manifest update service (Config newManifestUrl) and the static pages
 * the app opens (the ad banner's page, the station's web pages). Registered by StationServer.
 */
package station;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStation {

	/** The usage-log batches POSTed so far, oldest first. */
	private static final List<JSONObject> batches = new ArrayList<JSONObject>();

	/** How many ad pages were served, to rotate through the ads. */
	private static int adsServed = 0;

	private AppStation() {
	}

	public static void register(final StationServer server) {
		server.handle("/app/log", exchange -> log(exchange));
		server.handle("/app/manifest", exchange -> manifest(server, exchange));
		server.handle("/app/ad", exchange -> ad(server, exchange));
		server.handle("/app/pages/", exchange -> page(server, exchange));
	}

	/**
	 * POST: records one batch (the device log JSON). GET: says what it holds, as
	 * {"batches": n, "events": [eventName, ...]}.
	 */
	private static void log(HttpExchange exchange) throws IOException {
		try {
			if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				JSONObject batch = new JSONObject(StationServer.body(exchange));
				int count = batch.getJSONArray("notificationLog").length();
				synchronized (batches) {
					batches.add(batch);
				}
				System.out.println("AppStation: usage log batch of " + count + " events from " + batch.optString("station"));
				StationServer.send(exchange, 200, "application/json", "{\"received\":" + count + "}");
				return;
			}
			JSONObject held = new JSONObject();
			JSONArray events = new JSONArray();
			synchronized (batches) {
				held.put("batches", batches.size());
				for (JSONObject batch : batches) {
					JSONArray log = batch.getJSONArray("notificationLog");
					for (int i = 0; i < log.length(); i++) {
						events.put(log.getJSONObject(i).getString("eventName"));
					}
				}
			}
			held.put("events", events);
			StationServer.send(exchange, 200, "application/json", held.toString());
		}
		catch (JSONException e) {
			StationServer.send(exchange, 400, "text/plain", "bad usage log: " + e.getMessage());
		}
	}

	/**
	 * Answers the newest manifest: the packed one (station.assets, default src/main/assets) with
	 * the Config changes of data/app_manifest_update.json merged over its Config.
	 */
	private static void manifest(StationServer server, HttpExchange exchange) throws IOException {
		try {
			File packed = new File(System.getProperty("station.assets", "src/main/assets"), "manifest.json");
			JSONObject manifest = new JSONObject(new String(Files.readAllBytes(packed.toPath()), StandardCharsets.UTF_8));
			JSONObject changes = new JSONObject(server.readData("app_manifest_update.json"));
			JSONObject config = manifest.getJSONObject("Config");
			Iterator<String> keys = changes.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				config.put(key, changes.get(key));
			}
			Map<String, String> params = StationServer.params(exchange);
			System.out.println("AppStation: manifest " + config.optString("manifestVersion") + " for a client at "
					+ params.get("manifestVersion"));
			StationServer.send(exchange, 200, "application/json", manifest.toString(1));
		}
		catch (JSONException e) {
			StationServer.send(exchange, 500, "text/plain", "bad manifest data: " + e.getMessage());
		}
	}

	/**
	 * The banner's ad page: the next ad of data/app_ads.txt (lines "text|landing url"), its
	 * landing page in an iframe as an ad server's page has it.
	 */
	private static void ad(StationServer server, HttpExchange exchange) throws IOException {
		List<String> ads = new ArrayList<String>();
		for (String line : server.readData("app_ads.txt").split("\n")) {
			if (!line.trim().isEmpty()) {
				ads.add(line.trim());
			}
		}
		String[] ad;
		synchronized (AppStation.class) {
			ad = ads.get(adsServed++ % ads.size()).split("\\|");
		}
		String html = "<html><body style='margin:0;background:#ffd000'><b>" + ad[0] + "</b>"
				+ "<iframe src='" + ad[1] + "' width='0' height='0'></iframe></body></html>";
		StationServer.send(exchange, 200, "text/html", html);
	}

	/** Static pages from data/app_pages. */
	private static void page(StationServer server, HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/app/pages/".length());
		File file = server.dataFile("app_pages/" + name);
		if (name.contains("..") || !file.isFile()) {
			StationServer.send(exchange, 404, "text/plain", "no page " + name);
			return;
		}
		StationServer.send(exchange, 200, "text/html", Files.readAllBytes(file.toPath()));
	}
}
