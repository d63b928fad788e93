/*
 * Stand-in for the radio station's servers, which cannot be had here. One small HTTP server on
 * loopback serves what the app asks of them; each area of the station registers its paths in
 * its own class beside this one. Its port is the system property "station.port" (default 8642,
 * the port of the URLs in assets/manifest.json); its data files are read from the folder given by
 * "station.data" (default stubs/station/data).
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StationServer {

	public static final int DEFAULT_PORT = 8642;

	private static StationServer running = null;

	private final HttpServer server;
	private final File dataDir;

	private StationServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Starts the server once per process, on the configured port, and returns it.
	 */
	public static synchronized StationServer start() throws IOException {
		if (running == null) {
			int port = Integer.getInteger("station.port", DEFAULT_PORT);
			File dataDir = new File(System.getProperty("station.data", "stubs/station/data"));
			running = new StationServer(port, dataDir);
			running.registerAll();
			running.server.start();
		}
		return running;
	}

	/**
	 * Stops the running server, if any.
	 */
	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Station stand-in server on port " + Integer.getInteger("station.port", DEFAULT_PORT));
	}

	private void registerAll() {
		StreamStation.register(this);
		MetadataStation.register(this);
		RssStation.register(this);
		SocialStation.register(this);
		PagesStation.register(this);
		ScheduleStation.register(this);
		RatingStation.register(this);
		AppStation.register(this);
	}

	public void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	public File dataFile(String name) {
		return new File(dataDir, name);
	}

	public String readData(String name) throws IOException {
		return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The query parameters of the request, and for a POST the form parameters of its body too.
	 */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseInto(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
				parseInto(body(exchange), params);
			}
		}
		return params;
	}

	private static void parseInto(String query, Map<String, String> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}
}
