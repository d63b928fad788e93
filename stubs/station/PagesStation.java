/*
 * Stand-in for the station's web pages and image host, which cannot be had here. It serves the
 * station page that the app's LCWebViewUrl loads (the page lists the cookies the request carried,
 * so the app's cookie settings can be seen), and the station images that LCCachedImage downloads,
 * counting each fetch so a second download can be told from a cached one.
 */
package station;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PagesStation {

	/** Fetches per image name since the server started */
	private static final Map<String, Integer> fetches = new ConcurrentHashMap<String, Integer>();

	private PagesStation() {
	}

	public static void register(final StationServer server) {
		fetches.clear();
		// The station page: the data file's {{cookies}} is replaced by the cookies received.
		server.handle("/pages/station", exchange -> {
			String cookies = exchange.getRequestHeaders().getFirst("Cookie");
			String page = server.readData("pages_station.html")
				.replace("{{cookies}}", cookies == null ? "none" : escape(cookies));
			StationServer.send(exchange, 200, "text/html; charset=utf-8", page);
		});
		// Images: /pages/images/NAME is the data file pages_NAME.
		server.handle("/pages/images/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/pages/images/".length());
			File file = server.dataFile("pages_" + name);
			if (name.contains("/") || !file.isFile()) {
				StationServer.send(exchange, 404, "text/plain", "no image " + name);
				return;
			}
			fetches.merge(name, 1, Integer::sum);
			StationServer.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
		});
		// How often an image was fetched: /pages/fetches?name=NAME answers the count as text.
		server.handle("/pages/fetches", exchange -> {
			String name = StationServer.params(exchange).get("name");
			StationServer.send(exchange, 200, "text/plain", String.valueOf(fetches.getOrDefault(name, 0)));
		});
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
