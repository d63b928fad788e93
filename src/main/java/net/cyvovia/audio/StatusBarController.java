/*
 * Builds an ongoing status-bar notification for the audio player and posts it again whenever its
 * text changes. The notification has three lines: a bold line, a light line and a player status
 * line. The constructor reads two manifest config objects, each mapping event names to selector
 * strings, and registers one listener per entry with the default notification center. When an
 * event's selector result differs from the current text, the listener stores the new text and
 * reposts. streamStateChanged maps the player status to the status line and reposts. Posting goes
 * through the streamer's startForeground, and only after setFireNotifications(true) and while a
 * streamer exists.
 */
package net.cyvovia.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Iterator;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONException;
import org.json.JSONObject;

class StatusBarController {
	private static final String LOG_TAG = "StatusBarController";		// used for logging errors
	/**
	 * Every post passes this same id to startForeground.
	 */
	static final int NOTIFICATION_ID = 100;
	private static final String BOLDTEXT_CONFIG = "statusBar.BoldText";
	private static final String LIGHTTEXT_CONFIG = "statusBar.LightText";
	private Context context;
	/**
	 * These three defaults are shown until events or status changes replace them. The listeners
	 * fall back to the same "Title" and "Artist" strings when a selector yields null.
	 */
	private String boldText = "Title";
	private String lightText = "Artist";
	private String statusText = "Starting";
	/**
	 * Stays false until setFireNotifications(true). Text changes before then are stored but not
	 * posted, so the first post after enabling shows the latest values.
	 */
	private boolean fireNotifications = false;

	StatusBarController(Context aContext) {
		context = aContext;

		// Config keys are event names and values are selector strings. For example, {"songEvent":
		// "title"} registers a BoldTextNotification with selector "title" for the event
		// "songEvent".
		Manifest manifest = ManifestManager.getManifest();
		try {
			JSONObject boldTextConfig = manifest.getConfig().getJSONObject(BOLDTEXT_CONFIG);
			Iterator<String> iter = boldTextConfig.keys();
			while (iter.hasNext()) {
				// Add a listener for each supplied key
				String key = iter.next();
				String value = boldTextConfig.getString(key);
				LCNotificationCenter.getDefault().addMessageFunction(key, new BoldTextNotification(value));
			}
		} catch (JSONException jsone) {
			// A missing or malformed section is only logged. The light-text section is still read
			// independently, and listeners added before a failing entry stay registered.
			Log.w(LOG_TAG, "Missing or malformed " + BOLDTEXT_CONFIG + " in manifest config", jsone);
		}
		try {
			JSONObject lightTextConfig = manifest.getConfig().getJSONObject(LIGHTTEXT_CONFIG);
			Iterator<String> iter = lightTextConfig.keys();
			while (iter.hasNext()) {
				// Add a listener for each supplied key
				String key = iter.next();
				String value = lightTextConfig.getString(key);
				LCNotificationCenter.getDefault().addMessageFunction(key, new LightTextNotification(value));
			}
		} catch (JSONException jsone) {
			Log.w(LOG_TAG, "Missing or malfored " + LIGHTTEXT_CONFIG + " in manifest config", jsone);
		}
	}

	/**
	 * getNotificationView - generate the view to show the player status info
	 * @return - RemoteViews object with status to post in the status bar
	 */
	private RemoteViews getNotificationView() {
		// Stays null when the package has no "statusbar" layout. getNotification then returns null
		// and nothing is posted.
		RemoteViews statusBarView = null;

		// Load the layout for the status bar
		int statusBarLayoutId = context.getResources().getIdentifier("statusbar", "layout", context.getPackageName());
		if (statusBarLayoutId != 0) {
			int iconImage = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
			statusBarView = new RemoteViews(context.getPackageName(), statusBarLayoutId);
			int statusBarBoldText = context.getResources().getIdentifier("statusbar_boldtext", "id", context.getPackageName());
			statusBarView.setTextViewText(statusBarBoldText, boldText);
			int statusBarLightText = context.getResources().getIdentifier("statusbar_lighttext", "id", context.getPackageName());
			statusBarView.setTextViewText(statusBarLightText, lightText);
			int statusBarStatusText = context.getResources().getIdentifier("statusbar_statustext", "id", context.getPackageName());
			statusBarView.setTextViewText(statusBarStatusText, statusText);
			int statusBarImageId = context.getResources().getIdentifier("statusbar_image", "id", context.getPackageName());
			// The icon is optional; without an "icon" drawable, the image view keeps whatever the
			// layout gives it.
			if (iconImage != 0) {
				statusBarView.setImageViewResource(statusBarImageId, iconImage);
			}
		}
		return statusBarView;
	}

	private Notification getNotification() {
		Notification notification = null;

		// Load the layout for the status bar
		RemoteViews statusBarView = getNotificationView();
		if (statusBarView != null) {
			int iconImage = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
			notification = new Notification();
			// This is 0 when no "icon" drawable exists.
			notification.icon = iconImage;
			notification.when = System.currentTimeMillis();
			// Create the intent so that touching on the status bar notification will bring us into the app
			Intent notificationIntent = new Intent(context, RootStub.class);
			notificationIntent.setAction("android.intent.action.MAIN");
			notificationIntent.addCategory("android.intent.category.LAUNCHER");
			notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.contentView = getNotificationView();
			// Together these flags keep the notification from being swiped or cleared away by the
			// user.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
		}

		return notification;
	}

	void setFireNotifications(boolean aFireNotifications) {
		fireNotifications = aFireNotifications;
	}

	private void fireNotification() {
		AudioStreamer streamer = RootStub.getStreamer();
		// Both conditions must hold; otherwise the call silently does nothing, though the text
		// fields have already been updated.
		if (streamer != null && fireNotifications) {
			Notification notification = getNotification();
			if (notification != null) {
				streamer.startForeground(NOTIFICATION_ID, notification);
			}
		}
	}

	/**
	 * stateString is not used; only the status line changes here, and the notification is reposted
	 * on every call, even when the status is unchanged.
	 */
	public void streamStateChanged(AudioStreamer.PlayerStatus thePlayerStatus, String stateString) {
		switch (thePlayerStatus) {
		case AS_STOPPED:
			statusText = "Stopped";
			break;
		case AS_BUFFERING:
			statusText = "Buffering";
			break;
		case AS_PLAYING:
			statusText = "Playing";
			break;
		case AS_ERROR:
			statusText = "Error";
			break;
		case AS_PREPARING:
			statusText = "Preparing";
			break;
		default:
			// Any other status value resets the line to "Starting".
			statusText = "Starting";
		}
		fireNotification();
	}


	private class BoldTextNotification implements NotificationFunction {
		private String selectorStr = null;

		public BoldTextNotification(String aSelectorStr) {
			selectorStr = aSelectorStr;
		}

		@Override
		public void handleNotification(LCNotification notification) {
			// Runs the configured selector against the event contents, with null and an empty set
			// as the remaining arguments. A non-null result is shown through its toString.
			Object object = SelectorUtils.runSubSelector(selectorStr, 
					notification.eventContents, 
					null, 
					new HashSet<>());
			String boldString = "Title";
			if (object != null) {
				boldString = object.toString();
			}

			// Reposts only on a real change. The same title arriving twice causes one post, and
			// the second event is a no-op.
			if (!boldString.equals(boldText)) {
				boldText = boldString;
				fireNotification();
			}
		}

		@Override
		public String getDestinationId() {
			// Both destination id and class report the log tag.
			return LOG_TAG;
		}

		@Override
		public String getDestinationClass() {
			return LOG_TAG;
		}

	}

	private class LightTextNotification implements NotificationFunction {
		private String selectorStr = null;

		public LightTextNotification(String aSelectorStr) {
			selectorStr = aSelectorStr;
		}

		@Override
		public void handleNotification(LCNotification notification) {
			// Mirrors the bold-text listener, but writes lightText and falls back to "Artist".
			Object object = SelectorUtils.runSubSelector(selectorStr, 
					notification.eventContents, 
					null, 
					new HashSet<>());
			String lightString = "Artist";
			if (object != null) {
				lightString = object.toString();
			}

			if (!lightString.equals(lightText)) {
				lightText = lightString;
				fireNotification();
			}
		}

		@Override
		public String getDestinationId() {
			return LOG_TAG;
		}

		@Override
		public String getDestinationClass() {
			return LOG_TAG;
		}

	}
}
