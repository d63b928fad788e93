/*
 * Stand-in for the station's song metadata servers, which cannot be had here.
 * - /metadata/song (Config songMetadataUrl): checks the request's sig the way the app's
 *   MetadataRequest makes it (HmacSHA256 over "GET\n<url>\n<sorted params>" with the shared key,
 *   Base64; 403 when it does not match), then looks the title and artist up in
 *   data/song-catalogue.json and answers {"results":[...]} with the entry found (none when not
 *   found), its album-art URL pointing at /metadata/art/.
 * - /metadata/art/<file>: the album-art images data/song-art-*.png.
 * - /metadata/time (Config signatureTime): the current UTC time, yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
package station;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataStation {

	/** The key the app signs its metadata requests with. */
	private static final String SECRET_KEY = "This is a dummy key for now";

	private final StationServer server;

	private MetadataStation(StationServer server) {
		this.server = server;
	}

	public static void register(StationServer server) {
		MetadataStation station = new MetadataStation(server);
		server.handle("/metadata/song", station::song);
		server.handle("/metadata/art/", station::art);
		server.handle("/metadata/time", station::time);
	}

	private void song(HttpExchange exchange) throws IOException {
		Map<String, String> params = StationServer.params(exchange);
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if (!signatureValid(base + exchange.getRequestURI().getPath(), params)) {
			StationServer.send(exchange, 403, "text/plain", "bad signature");
			return;
		}
		try {
			JSONArray catalogue = new JSONArray(server.readData("song-catalogue.json"));
			JSONArray results = new JSONArray();
			for (int i = 0; i < catalogue.length(); i++) {
				JSONObject song = catalogue.getJSONObject(i);
				if (song.getString("trackName").equalsIgnoreCase(params.getOrDefault("title", ""))
						&& song.getString("artistName").equalsIgnoreCase(params.getOrDefault("artist", ""))) {
					JSONObject result = new JSONObject(song.toString());
					result.put("artworkUrl100", base + "/metadata/art/" + result.remove("art"));
					results.put(result);
				}
			}
			JSONObject answer = new JSONObject();
			answer.put("resultCount", results.length());
			answer.put("results", results);
			StationServer.send(exchange, 200, "application/json", answer.toString());
		} catch (JSONException e) {
			StationServer.send(exchange, 500, "text/plain", e.toString());
		}
	}

	/**
	 * Signs "GET\n<url>\n<params sorted by name, values percent-encoded per RFC 3986>" without the
	 * sig itself, as the app does, and compares.
	 */
	private static boolean signatureValid(String url, Map<String, String> params) {
		String sig = params.get("sig");
		if (sig == null) {
			return false;
		}
		StringBuilder paramString = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (entry.getKey().equals("sig")) {
				continue;
			}
			if (paramString.length() > 0) {
				paramString.append('&');
			}
			paramString.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)
					.replace("+", "%20").replace("*", "%2A").replace("~", "%7E"));
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] raw = mac.doFinal(("GET\n" + url + "\n" + paramString).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(raw).equals(sig);
		} catch (Exception e) {
			return false;
		}
	}

	private void art(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/metadata/art/".length());
		File file = server.dataFile(name);
		if (!name.matches("song-art-[a-z0-9-]+\\.png") || !file.isFile()) {
			StationServer.send(exchange, 404, "text/plain", "no such image");
			return;
		}
		StationServer.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
	}

	private void time(HttpExchange exchange) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		StationServer.send(exchange, 200, "text/plain", format.format(new Date()) + "\n");
	}
}
