/*
 * Queues signed GET requests for metadata and runs them one at a time on a single background
 * thread started when the class loads. request() appends to a shared queue and wakes the worker.
 * The worker builds a sorted parameter string from the caller's pairs plus device and manifest
 * fields, signs it with HMAC-SHA256 and appends the signature. It then hands the response text, or
 * a failure, to the request's callback.
 */
package net.cyvovia.metadata;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;

public class MetadataRequest {

	private static final String LOG_TAG = "MetadataRequest";

	/**
	 * FIFO shared between callers and the worker; its monitor also carries the wait/notify signal
	 * between them.
	 */
	private static final List<MetadataRequest> requestQueue = new LinkedList<MetadataRequest>();
	private static final MetadataRequestRunnable runnable = new MetadataRequestRunnable();

	// Hard coded key
	private static final String METADATA_SECRET_KEY = "This is a dummy key for now";

	static {
		// There is one worker for the whole class. It is a daemon, so it does not keep the process
		// alive, and requests are handled one after another in queue order.
		Thread thread = new Thread(runnable, LOG_TAG + "Runnable");
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private URL metadataURL;
	private String[] paramKeys;
	private String[] paramVals;
	private MetadataRequestCallback callback;

	public MetadataRequest(URL aMetadataURL, String[] aParamKeys,
			String[] aParamVals, MetadataRequestCallback aCallback) {
		metadataURL = aMetadataURL;
		paramKeys = aParamKeys;
		paramVals = aParamVals;
		callback = aCallback;
	}

	/**
	 * This fails before queueing when key and value counts differ, so the worker's index loop can
	 * always pair paramKeys[i] with paramVals[i].
	 */
	public void request() {
		if (paramKeys.length != paramVals.length) {
			throw new IllegalStateException(
					"Param Keys and Param Vals must be equal length");
		}

		synchronized (requestQueue) {
			requestQueue.add(this);
			requestQueue.notify();
		}
	}

	private static class MetadataRequestRunnable implements Runnable {

		@Override
		public void run() {
			MetadataRequest request = null;
			while (true) {
				request = null;
				synchronized (requestQueue) {
					if (requestQueue.size() > 0) {
						request = requestQueue.remove(0);
					}
				}

				if (request != null) {
					Date now = new Date(MetadataTime.requestTime());
					String timeStr = MetadataTime.timeFormat.format(now);

					// TreeMap keeps the keys sorted, so the signed string has one fixed order.
					// Later puts win: a caller key "time" replaces the timestamp, while a caller
					// "model" or "station" is overwritten by the fixed values below.
					SortedMap<String, String> paramMap = new TreeMap<String, String>();
					paramMap.put("time", timeStr);
					for (int i = 0; i < request.paramKeys.length; i++) {
						paramMap.put(request.paramKeys[i],
								request.paramVals[i]);
					}
					paramMap.put("codeVersion", "2.8");
					paramMap.put("systemVersion",
							Integer.toString(Build.VERSION.SDK_INT));
					paramMap.put("model", Build.MODEL);
					Manifest manifest = ManifestManager.getManifest();
					paramMap.put(
							"manifestVersion",
							manifest.getConfig().optString("manifestVersion",
									"NONE"));
					paramMap.put("station",
							manifest.getConfig().optString("station", "NONE"));
					// For signature, we need a sorted string of params
					StringBuffer paramString = new StringBuffer(1024);
					boolean isFirst = true;
					// Only values are percent-encoded and keys are appended as given, e.g. {b=x y,
					// a=1} gives "a=1&b=x%20y".
					for (Map.Entry<String, String> entry : paramMap.entrySet()) {
						if (!isFirst) {
							paramString.append('&');
						}
						paramString.append(entry.getKey());
						paramString.append('=');
						paramString.append(percentEncodeRfc3986(entry
								.getValue()));
						isFirst = false;
					}

					Mac mac = null;
					try {
						byte[] secretyKeyBytes = METADATA_SECRET_KEY
								.getBytes("UTF-8");
						SecretKeySpec secretKeySpec = new SecretKeySpec(
								secretyKeyBytes, "HmacSHA256");
						mac = Mac.getInstance("HmacSHA256");
						mac.init(secretKeySpec);
					} catch (Exception e) {
						// Should never happen
					}

					// Signature - To be signed is:
					// GET\n[Metadata URL]\n[Query parameter string (same as
					// paramString)]
					String toSign = "GET\n" + request.metadataURL.toString()
							+ "\n" + paramString;
					byte[] rawToSign = null;
					try {
						rawToSign = toSign.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						// Ignored
					}
					byte[] rawSig = mac.doFinal(rawToSign);
					// Sized for padded Base64. A 32-byte HMAC-SHA256 digest gives 32*4/3=42,
					// rounded down to 40, plus 4 because 42%4 is 2, so 44 bytes.
					ByteBuffer outBuffer = ByteBuffer.allocate(rawSig.length * 4 / 3 / 4 * 4
							+ ((rawSig.length * 4 / 3 % 4 != 0) ? 4 : 0));
					Base64.encode(ByteBuffer.wrap(rawSig), outBuffer);
					String sig = new String(outBuffer.array());
					// The signature goes last and outside the sort order; it covers everything
					// before it, not itself.
					if (!isFirst) {
						paramString.append('&');
					}
					paramString.append("sig");
					paramString.append('=');
					paramString.append(percentEncodeRfc3986(sig));

					try {
						URLConnection connection = (new URL(
								request.metadataURL.toString() + '?'
										+ paramString)).openConnection();
						connection.setConnectTimeout(30 * 1000);
						connection.setReadTimeout(30 * 1000);
						connection.connect();
						BufferedReader urlReader = new BufferedReader(
								new InputStreamReader(
										connection.getInputStream(), Charset
												.forName("UTF-8")));
						// readLine drops line breaks, so the callback gets the body lines joined
						// without separators.
						StringBuffer buffer = new StringBuffer();
						try {
							while (true) {
								String line = urlReader.readLine();
								if (line == null) {
									break;
								}
								buffer.append(line);
							}
						} finally {
							urlReader.close();
						}
						request.callback.gotMetadata(buffer.toString());
					} catch (IOException ioe) {
						Log.w(LOG_TAG, "MetadataRequestRunnable", ioe);
						request.callback.notGotMetadata();
					}
				}

				// Wait for more requests if the queue is empty
				try {
					// The size check and the wait share the lock with request(), so a request
					// queued after the poll is not missed; the 60 s timeout only makes the loop
					// poll again.
					synchronized (requestQueue) {
						if (requestQueue.size() == 0) {
							requestQueue.wait(60 * 1000);
						}
					}
				} catch (InterruptedException e) {
					// Nothing
				}
			}
		}

		// Percent-encode per RFC 3986
		private static String percentEncodeRfc3986(String s) {
			String out;
			try {
				// URLEncoder does form encoding, and these replacements turn it into RFC 3986
				// form, e.g. "a b*" becomes "a+b*" and then "a%20b%2A". A literal plus is already
				// "%2B" and is left alone.
				out = URLEncoder.encode(s, "UTF-8")
						.replace("+", "%20").replace("*", "%2A")
						.replace("~", "%7E");
			} catch (UnsupportedEncodingException e) {
				out = s;
			}
			return out;
		}

	}

}
