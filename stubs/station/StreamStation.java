/*
 * Stand-in for the station's live SHOUTcast (ICY) stream servers, which cannot be had here. Each
 * stream and bitrate has its own path, /stream/<n>/high and /stream/<n>/low (n = 1 or 2). A
 * stream answers an HTTP/1.0 request with the ICY headers (icy-br, icy-metaint, content-type
 * audio/aacp) and then loops the ADTS AAC frames of data/stream-high.aac or data/stream-low.aac,
 * both made once with ffmpeg from a few seconds of tones. Every icy-metaint audio bytes comes a
 * metadata block: StreamTitle='artist~title~id~album~type~'; for the entry of
 * data/stream-playlist.txt that is on at that point of the stream (each entry lasts the seconds
 * its line gives, in turn, looped), or an empty block while the entry stays the same. The first
 * BURST_SECONDS of audio go out at once, the rest is paced at icy-br.
 */
package station;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StreamStation {

	private static final int STREAM_COUNT = 2;
	/** Audio bytes between two metadata blocks. */
	private static final int META_INTERVAL = 8192;
	/** Seconds of audio sent at once when a listener connects, more than the app buffers (8 s). */
	private static final int BURST_SECONDS = 10;
	private static final int CHUNK = 1024;

	/** One playlist entry: how long it is on, and the ICY title text. */
	private static class Entry {
		final int seconds;
		final String title;

		Entry(int seconds, String title) {
			this.seconds = seconds;
			this.title = title;
		}
	}

	private final StationServer server;

	private StreamStation(StationServer server) {
		this.server = server;
	}

	public static void register(StationServer server) {
		final StreamStation station = new StreamStation(server);
		for (int n = 1; n <= STREAM_COUNT; n++) {
			server.handle("/stream/" + n + "/high", exchange -> station.stream(exchange, "stream-high.aac", 64));
			server.handle("/stream/" + n + "/low", exchange -> station.stream(exchange, "stream-low.aac", 32));
		}
	}

	/**
	 * The playlist, one entry a line: seconds|artist~title~id~album~type. Blank lines and lines
	 * starting with # are skipped.
	 */
	private List<Entry> playlist() throws IOException {
		List<Entry> entries = new ArrayList<Entry>();
		for (String line : server.readData("stream-playlist.txt").split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int bar = line.indexOf('|');
			entries.add(new Entry(Integer.parseInt(line.substring(0, bar).trim()), line.substring(bar + 1)));
		}
		return entries;
	}

	/** The entry on at the given second of the stream. */
	private static Entry entryAt(List<Entry> playlist, long second) {
		long total = 0;
		for (Entry entry : playlist) {
			total += entry.seconds;
		}
		long at = second % total;
		for (Entry entry : playlist) {
			if (at < entry.seconds) {
				return entry;
			}
			at -= entry.seconds;
		}
		return playlist.get(0);
	}

	/** A metadata block: its length in 16-byte units, then the text padded with zeros. */
	private static byte[] metadataBlock(String title) {
		if (title == null) {
			return new byte[] { 0 };
		}
		byte[] text = ("StreamTitle='" + title + "~';").getBytes(StandardCharsets.UTF_8);
		int units = Math.min(255, (text.length + 15) / 16);
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
		return block;
	}

	private void stream(HttpExchange exchange, String audioFile, int kbps) throws IOException {
		byte[] audio = Files.readAllBytes(server.dataFile(audioFile).toPath());
		List<Entry> playlist = playlist();
		int bytesPerSecond = kbps * 1000 / 8;

		exchange.getResponseHeaders().set("Content-Type", "audio/aacp");
		exchange.getResponseHeaders().set("icy-name", "KLJT stand-in stream " + exchange.getRequestURI().getPath());
		exchange.getResponseHeaders().set("icy-br", Integer.toString(kbps));
		exchange.getResponseHeaders().set("icy-metaint", Integer.toString(META_INTERVAL));
		// Length 0 on an HTTP/1.0 request: the body is sent as is, without chunks, until closed.
		exchange.sendResponseHeaders(200, 0);

		OutputStream out = exchange.getResponseBody();
		long start = System.currentTimeMillis();
		long sent = 0;
		int audioPos = 0;
		int untilMeta = META_INTERVAL;
		Entry lastEntry = null;
		try {
			while (true) {
				// Paced: after the burst, no more than the bitrate allows since the start.
				long allowed = (long) BURST_SECONDS * bytesPerSecond
						+ (System.currentTimeMillis() - start) * bytesPerSecond / 1000;
				if (sent >= allowed) {
					Thread.sleep(50);
					continue;
				}
				int n = Math.min(CHUNK, Math.min(untilMeta, audio.length - audioPos));
				out.write(audio, audioPos, n);
				sent += n;
				untilMeta -= n;
				audioPos = (audioPos + n) % audio.length;
				if (untilMeta == 0) {
					Entry entry = entryAt(playlist, sent / bytesPerSecond);
					out.write(metadataBlock(entry != lastEntry ? entry.title : null));
					lastEntry = entry;
					untilMeta = META_INTERVAL;
				}
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away.
		} finally {
			exchange.close();
		}
	}
}
