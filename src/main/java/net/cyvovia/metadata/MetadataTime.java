/*
 * Keeps an offset between a server clock and the local clock, so request timestamps follow the
 * server. requestTime() fetches the server time at most once an hour from the manifest's
 * "signatureTime" URL; otherwise it adds the cached offset to local time. The whole method holds
 * the class lock.
 */
package net.cyvovia.metadata;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;

class MetadataTime {

	private static final String LOG_TAG = "MetadataTime";

	private static long timeDiff = 0l;
	private static long lastChecked = 0l;

	public static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");

	static {
		// The pattern's 'Z' is only a literal, so the zone is set to GMT here for both parsing and
		// formatting.
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private MetadataTime() {
		/* Not instantiable */
	}

	public static long requestTime() {
		synchronized (MetadataTime.class) {
			// lastChecked is set before any network work. After a failure there is no retry until
			// another hour passes, and the old offset stays in use.
			if (lastChecked + 60 * 60 * 1000l < System.currentTimeMillis()) {
				// Request time only if an hour has passed
				lastChecked = System.currentTimeMillis();
				Manifest manifest = ManifestManager.getManifest();
				URL timeURL;
				try {
					String signatureTime = manifest.getConfig().getString(
							"signatureTime");
					timeURL = new URL(signatureTime);
				} catch (Exception e) {
					Log.w(LOG_TAG, "requestTime", e);
					return lastChecked + timeDiff;
				}
				try {
					URLConnection connection = timeURL.openConnection();
					connection.setConnectTimeout(30 * 1000);
					connection.setReadTimeout(30 * 1000);
					connection.connect();
					BufferedReader urlReader = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					String timeStr;
					try {
						timeStr = urlReader.readLine();
					} finally {
						urlReader.close();
					}
					// Expects one line in timeFormat. For example, a server reading of 12:00:05
					// against a local 12:00:00 gives timeDiff +5000 ms. An empty reply or parse
					// error lands in the catch and keeps the previous offset.
					long serverTime = timeFormat.parse(timeStr).getTime();
					lastChecked = System.currentTimeMillis();
					timeDiff = serverTime - lastChecked;
				} catch (Exception e) {
					Log.w(LOG_TAG, "requestTime: Server Error", e);
					return lastChecked + timeDiff;
				}

				return lastChecked + timeDiff;
			} else {
				return System.currentTimeMillis() + timeDiff;
			}
		}
	}
}
