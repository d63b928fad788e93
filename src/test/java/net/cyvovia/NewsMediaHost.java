package net.cyvovia;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the device's part for the podcasts of the station's news: Robolectric's MediaPlayer plays
 * no media, so for each audio story in the news data this fetches the file as a device's player
 * would and registers what that player would learn from it (its length, and that it is fully
 * buffered once playing), or the IOException its prepare() would throw when the file cannot be
 * had.
 */
public final class NewsMediaHost {

	/**
	 * Kbps indexed by the header's 4-bit bitrate index, for MPEG-1 and for the other versions.
	 * Index 0 gives 0, and index 15 lies outside the table.
	 */
	private static final int[] MPEG1_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2_KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

	private NewsMediaHost() {
	}

	/** Registers every audio story of the news data file. */
	public static void registerStories() throws IOException {
		File data = new File(System.getProperty("station.data", "stubs/station/data"), "rss_stories.json");
		try {
			registerStories(new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Stations hold topics, and each topic holds an array of stories. Only stories whose type
	 * starts with "audio/" are fetched.
	 */
	private static void registerStories(JSONObject stations) throws JSONException {
		for (Iterator<String> s = stations.keys(); s.hasNext();) {
			JSONObject topics = stations.getJSONObject(s.next());
			for (Iterator<String> t = topics.keys(); t.hasNext();) {
				JSONArray stories = topics.getJSONArray(t.next());
				for (int i = 0; i < stories.length(); i++) {
					JSONObject story = stories.getJSONObject(i);
					if (story.optString("type").startsWith("audio/")) {
						register(story.getString("url"));
					}
				}
			}
		}
	}

	/** Fetches one MP3 and registers its media info, or the failure a device's prepare() reports. */
	public static void register(String url) {
		// This is the key the shadow matches when the app sets this same URL as its data source.
		DataSource source = DataSource.toDataSource(url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != 200) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			byte[] bytes;
			try (InputStream in = connection.getInputStream()) {
				bytes = in.readAllBytes();
			}
			// A constant-bitrate MP3 lasts its size over the bitrate of its first frame header.
			int kbps = ((bytes[1] >> 3) & 3) == 3 ? MPEG1_KBPS[(bytes[2] >> 4) & 15] : MPEG2_KBPS[(bytes[2] >> 4) & 15];
			// Bits over kbps gives milliseconds: 400,000 bytes at 160 kbps is 3,200,000 / 160 =
			// 20,000 ms.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(bytes.length * 8 / kbps, 0);
			// At 1 ms into playing, the app's buffering listener hears 100%, as from a fully
			// buffered stream.
			info.scheduleEventAtOffset(1, (player, shadow) -> {
				// Read by reflection, as MediaPlayer only offers a setter for it.
				MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
				if (listener != null) {
					listener.onBufferingUpdate(player, 100);
				}
			});
			ShadowMediaPlayer.addMediaInfo(source, info);
		}
		catch (IOException | RuntimeException e) {
			ShadowMediaPlayer.addException(source, new IOException("Prepare failed.: status=0x1"));
		}
	}
}
