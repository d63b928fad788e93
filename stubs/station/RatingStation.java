/*
 * Stand-in for the station's rating report server (Config ratingReport), which cannot be had
 * here. /ratings/report records each liquidID and rating it gets, in memory, and answers with
 * the record it made; /ratings/recorded lists every record so far, oldest first.
 */
package station;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingStation {

	private final JSONArray records = new JSONArray();

	public static void register(StationServer server) {
		final RatingStation station = new RatingStation();
		server.handle("/ratings/report", station::report);
		server.handle("/ratings/recorded", station::recorded);
	}

	private void report(HttpExchange exchange) throws IOException {
		Map<String, String> params = StationServer.params(exchange);
		JSONObject record = new JSONObject();
		try {
			record.put("liquidID", params.get("liquidID"));
			record.put("rating", params.get("rating"));
		}
		catch (JSONException e) {
			// put fails only for a null key
		}
		synchronized (records) {
			records.put(record);
		}
		System.out.println("RatingStation recorded " + record);
		StationServer.send(exchange, 200, "application/json", record.toString());
	}

	private void recorded(HttpExchange exchange) throws IOException {
		String list;
		synchronized (records) {
			list = records.toString();
		}
		StationServer.send(exchange, 200, "application/json", list);
	}
}
