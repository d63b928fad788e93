/*
 * Runs the ad service's scripts in a hidden WebView when the manifest config has an "adsWizz"
 * entry, and reads a listener id from that page into wizzID. When the id arrives through the
 * "callback" JavaScript interface, wizzId attaches the stream URL modifier and the ICY metadata
 * callback to the streamer. From then on, each stream URL is passed to the page for decoration,
 * waiting up to two seconds for the reply, and metadata events post "LoadAdWizz" notifications.
 * loadManager must run first, and saveState keeps wizzID across launches.
 */
package net.cyvovia.metadata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

import net.cyvovia.audio.AudioStreamer;
import net.cyvovia.audio.IcyMetadataCallback;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;

public class AdsWizzManager
	{

		private AdsWizzManager()
			{}

		private static final String LOG_TAG = "AdsWizzManager";

		private static final String AD_URL_PREPEND = "http://radio-station.adswizz.example/www/delivery/afr.php?zoneid=YOUR_ZONE_ID&cb=";
		private static final String ADSWIZZ_PRELOAD = "<html>"
				+ "<head>"
				+ "<script type='text/javascript' src='https://cdn.adswizz.com/adswizz/js/SynchroClient2.js'></script>"
				+ "<script type='text/javascript' src='https://synchrobox.adswizz.com/register2.php'></script>"
				+ "</head><body>something</body></html>";
		private static final String WIZZID_FUNCTION = "com_adswizz_synchro_getListnerId";
		private static final String DECORATE_FUNCTION = "com_adswizz_synchro_decorateUrl";

		/**
		 * Written by the JavaScript callback and read by the modifier and the commercial break
		 * handler; wizzIDLock pairs the request in onPageFinished with the notify in wizzId.
		 */
		private static String wizzID = null;
		private static Object wizzIDLock = new Object();
		private static String decoratedUrl = null;
		private static Object decoratedLock = new Object();

		private static WebView webView = null;
		private static final WebViewClient viewClient = new WebViewClient()
			{

				public void onPageFinished(WebView view, String url)
					{
						// onPageFinished also fires for the javascript: URLs loaded below, so
						// skipping them limits the id query to the preload page.
						if (!url.startsWith("javascript"))
							{
								//query the listener id once the preload page has finished loading
								synchronized (wizzIDLock)
									{
										wizzID = null; //set to null so it can be definitively tested as false
										webView.loadUrl("javascript:callback.wizzId("
												+ WIZZID_FUNCTION
												+ "());");
										try
											{
												// wait releases wizzIDLock so wizzId can enter and
												// notify; if no reply comes within 2000 ms, wizzID
												// stays null and the modifier is not registered.
												wizzIDLock.wait(2000); //2 seconds
											}
										catch (InterruptedException e)
											{}
									}
							}
					}
			};

		private static final AudioStreamer.StreamUrlModifier streamUrlModifier = new AudioStreamer.StreamUrlModifier()
			{

				public URL modifyStreamUrl(URL aStreamUrl)
					{
						// Read once into a local so the null test is made on one snapshot of the
						// field.
						String currentWizzId = wizzID;
						try
							{
								//synchronized to make sure that only one request is made per streamUrl modification
								if (currentWizzId != null)
									{
										synchronized (decoratedLock)
											{
												// Cleared so a missing reply can be detected: after
												// a timeout it is still null and the URL is returned
												// undecorated.
												decoratedUrl = null;
												//escape the url so it stays inside the javascript string literal
												webView.loadUrl("javascript:callback.decorate("
														+ DECORATE_FUNCTION
														+ "('"
														+ aStreamUrl.toString().replace("\\", "\\\\").replace("'", "\\'")
														+ "'));");
												try
													{
														decoratedLock.wait(2000); //2 seconds
													}
												catch (InterruptedException e)
													{}
												if (decoratedUrl != null)
													{
														// A reply that does not parse as a URL throws
														// MalformedURLException, which is logged below, and
														// the original URL is returned.
														aStreamUrl = new URL(decoratedUrl);
													}
											}
									}
							}
						catch (MalformedURLException murle)
							{
								Log.w(LOG_TAG, "streamUrlModifier", murle);
							}
						return aStreamUrl;
					}
			};

		private static final IcyMetadataCallback metaCallback = new IcyMetadataCallback()
			{

				public void metadataUpdated(URL streamURL, String title, String album, String artist, String cat)
					{
						LCNotificationCenter.getDefault().postNotification("LoadAdWizz", null, AdsWizzManager.class);
					}

				public void commercialBreakStart()
					{
						// The current wizzID becomes the value of the trailing cb parameter.
						String adUrl = AD_URL_PREPEND + wizzID;
						LCNotificationCenter.getDefault().postNotification("LoadAdWizz", adUrl, AdsWizzManager.class);
					}
			};

		public static void loadManager()
			{
				wizzID = RootStub.getInstance().getPreferences(Context.MODE_PRIVATE).getString("wizzID", null);

				Manifest manifest = ManifestManager.getManifest();
				// optInt gives -1 when the key is missing or not an integer; any other value turns
				// the feature on.
				int adsWizz = manifest.getConfig().optInt("adsWizz", -1);

				if (adsWizz != -1)
					{
						// load webview
						webView = new WebView(RootStub.getInstance());
						// Zero size and invisible because the WebView only runs scripts.
						webView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
						webView.setWebViewClient(viewClient);
						webView.setVisibility(View.INVISIBLE);

						WebSettings webSettings = webView.getSettings();
						//no passwords or form data are saved
						webSettings.setSavePassword(false);
						webSettings.setSaveFormData(false);
						webSettings.setJavaScriptEnabled(true);
						webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
						webSettings.setSupportZoom(false);

						// Exposes AdsWizzCallback to the page as "callback", the object the
						// javascript: URLs call into.
						webView.addJavascriptInterface(new AdsWizzCallback(), "callback");

						webView.loadData(ADSWIZZ_PRELOAD, "text/html", "UTF-8");
					}
				else
					{
						// Drops the id restored from preferences, so a later saveState stores
						// null.
						wizzID = null;
					}
			}

		/**
		 * Persists the current wizzID to the activity preferences
		 */
		public static void saveState()
			{
				SharedPreferences preferences = RootStub.getInstance().getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("wizzID", wizzID);
				editor.commit();
			}

		private static final class AdsWizzCallback
			{

				public void wizzId(String aWizzID)
					{
						synchronized (wizzIDLock)
							{
								wizzID = aWizzID;
								RootStub.getStreamer().setStreamUrlModifier(streamUrlModifier);
								RootStub.getStreamer().addIcyMetadataCallback(metaCallback);
								// Wakes the thread waiting in onPageFinished.
								wizzIDLock.notify();
							}
					}

				public void decorate(String aUrl)
					{
						synchronized (decoratedLock)
							{
								decoratedUrl = aUrl;
								// Wakes the thread waiting in modifyStreamUrl.
								decoratedLock.notify();
							}
					}
			}

	}
