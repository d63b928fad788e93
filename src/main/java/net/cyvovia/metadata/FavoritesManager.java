package net.cyvovia.metadata;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static registry of favorite songs, keyed by each song's "liquidID" and stored as a JSON array in
 * FavoritesManager.dat. Handlers become reachable only after loadManager registers them.
 */
public class FavoritesManager {
	private FavoritesManager() {/* Non-instantiable */
	}

	private static final int favoritesMaxCount = 500;
	private static final String LOG_TAG = "FavoritesManager";

	// IMPORTANT NOTE: Map is NOT threadsafe, so synch object before accessing
	static final Map<Integer, JSONObject> liquidIdToFavorite = new HashMap<Integer, JSONObject>();

	/**
	 * Guards liquidIdToFavorite and the save and load of FavoritesManager.dat; every read or write
	 * of the map takes this lock.
	 */
	static final Object managerLock = new Object();

	private static final String EVENT_FAVORITE_LIST_REQUEST = "eventFavoriteListRequest";
	private static final String EVENT_FAVORITE_LIST_RESPONSE = "eventFavoriteListResponse";

	private static final NotificationFunction requestFavoriteList = new NotificationFunction() {

		@Override
		public void handleNotification(LCNotification notification) {
			// Build JSON by sorting the map according to track name
			List<JSONObject> newFavoritesArr = new ArrayList<JSONObject>(
					liquidIdToFavorite.size());
			// Only the copy happens under the lock, so sorting and posting run without holding it.
			synchronized (managerLock) {
				newFavoritesArr.addAll(liquidIdToFavorite.values());
			}
			// TODO: Sort on different criteria other than track name
			Collections.sort(newFavoritesArr, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject object1, JSONObject object2) {
					// A song missing "trackName" sorts before the named ones.
					int result = 0;
					try {
						result = object1.getString("trackName")
								.compareToIgnoreCase(
										object2.getString("trackName"));
					} catch (JSONException e) {
						result = object1.has("trackName") ? 1 : (object2.has("trackName") ? -1 : 0);
					}
					return result;
				}
			});

			// Build the final JSON array for return
			JSONArray returnArr = new JSONArray();
			int i = 0;
			for (JSONObject song : newFavoritesArr) {
				try {
					// This writes "ordinal" into the stored JSONObject itself, so map entries
					// carry the position from the last list build; it is saved on the next
					// saveState.
					song.put("ordinal", i);
				} catch (JSONException e) {
					// Ignored
				}
				returnArr.put(song);
				i++;
			}

			LCNotificationCenter.getDefault().postNotification(
					EVENT_FAVORITE_LIST_RESPONSE, returnArr,
					FavoritesManager.class);
		}

		@Override
		public String getDestinationId() {
			return "FavoritesManager";
		}

		@Override
		public String getDestinationClass() {
			return "FavoritesManager";
		}

	}; // End Requestfavorites

	private static final String EVENT_FAVORITE_ADD_REQUEST = "eventFavoriteAddRequest";
	private static final String EVENT_FAVORITE_ADD_RESPONSE = "eventFavoriteAddResponse";

	private static final NotificationFunction addFavoriteSong = new NotificationFunction() {

		@Override
		public void handleNotification(LCNotification notification) {
			if (notification.eventContents instanceof JSONObject) {
				JSONObject song = (JSONObject) notification.eventContents;
				synchronized (managerLock) {
					// A song with no readable "liquidID" is stored under -1, so every such song
					// replaces the one before it.
					int liquidID = song.optInt("liquidID", -1);
					// Eviction runs only for a new song when 500 are stored. The entry removed is
					// whichever HashMap iteration yields first, not the oldest.
					if (liquidIdToFavorite.size() >= favoritesMaxCount
							&& !liquidIdToFavorite.containsKey(liquidID)) {
						// Evict one entry to make room
						liquidIdToFavorite.remove(liquidIdToFavorite.keySet()
								.iterator().next());
					}
					// Add to the map
					liquidIdToFavorite.put(liquidID, song);
				}
				// Saved outside the lock block; saveState takes managerLock itself.
				FavoritesManager.saveState();
				LCNotificationCenter.getDefault().postNotification(
						EVENT_FAVORITE_ADD_RESPONSE, song,
						FavoritesManager.class);
			}
		}

		@Override
		public String getDestinationId() {
			return "FavoritesManager";
		}

		@Override
		public String getDestinationClass() {
			return "FavoritesManager";
		}
	};

	private static final String EVENT_FAVORITE_TOGGLE_REQUEST = "eventFavoriteToggleRequest";
	private static final String EVENT_FAVORITE_TOGGLE_RESPONSE = "eventFavoriteToggleResponse";

	private static final NotificationFunction toggleFavoriteSong = new NotificationFunction() {

		@Override
		public void handleNotification(LCNotification notification) {
			if (notification.eventContents instanceof JSONObject) {
				JSONObject song = (JSONObject) notification.eventContents;
				// managerLock is reentrant, so the add or remove handler can lock it again from
				// inside this block. Each of them also saves and posts its own response, so one
				// toggle writes the file twice and posts two responses.
				synchronized (managerLock) {
					try {
						// Unlike add, toggle does nothing to the map when "liquidID" is missing,
						// but it still saves and posts.
						int liquidID = song.getInt("liquidID");
						if (liquidIdToFavorite.containsKey(liquidID)) {
							// Since we already have it, snap it out
							removeFavoriteSong.handleNotification(notification);
						} else {
							// Otherwise it's not there so do the work to handle
							// it
							addFavoriteSong.handleNotification(notification);
						}
					} catch (JSONException e) {
						// Ignored
					}
				}
				FavoritesManager.saveState();
				LCNotificationCenter.getDefault().postNotification(
						EVENT_FAVORITE_TOGGLE_RESPONSE, song,
						FavoritesManager.class);
				// Run out the response
				requestFavoriteList.handleNotification(notification);
			}
		}

		@Override
		public String getDestinationId() {
			return "FavoritesManager";
		}

		@Override
		public String getDestinationClass() {
			return "FavoritesManager";
		}
	};

	private static final String EVENT_FAVORITE_REMOVE_REQUEST = "eventFavoriteRemoveRequest";
	private static final String EVENT_FAVORITE_REMOVE_RESPONSE = "eventFavoriteRemoveResponse";

	private static final NotificationFunction removeFavoriteSong = new NotificationFunction() {

		@Override
		public void handleNotification(LCNotification notification) {
			if (notification.eventContents instanceof JSONObject) {
				JSONObject song = (JSONObject) notification.eventContents;
				synchronized (managerLock) {
					try {
						int liquidID = song.getInt("liquidID");
						// Remove from list
						liquidIdToFavorite.remove(liquidID);
					} catch (JSONException e) {
						// Ignored
					}
				}
				FavoritesManager.saveState();
				LCNotificationCenter.getDefault().postNotification(
						EVENT_FAVORITE_REMOVE_RESPONSE, song,
						FavoritesManager.class);
				// Run out the response
				requestFavoriteList.handleNotification(null);
			}
		}

		@Override
		public String getDestinationId() {
			return "FavoritesManager";
		}

		@Override
		public String getDestinationClass() {
			return "FavoritesManager";
		}
	};

	/**
	 * Replaces the map with the saved file, then registers the four request handlers. A missing or
	 * unreadable file is logged and the map stays as it was. An entry that is not a song with an
	 * integer "liquidID" is skipped, and the other songs are still loaded.
	 */
	public static void loadManager() {
		synchronized (managerLock) {
			try (FileInputStream fis = RootStub.getInstance().openFileInput(
						"FavoritesManager.dat")) {
				// available() is taken as the whole file length, and a single read() is assumed to
				// fill the buffer.
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				JSONArray storedSongs = new JSONArray(new JSONTokener(
						new String(buffer, "UTF-8")));

				liquidIdToFavorite.clear();
				for (int i = 0; i < storedSongs.length(); i++) {
					try {
						JSONObject storedSong = storedSongs.getJSONObject(i);
						int liquidID = storedSong.getInt("liquidID");

						liquidIdToFavorite.put(liquidID, storedSong);
					} catch (JSONException e) {
						// Skip the malformed entry, keep the rest
					}
				}
			} catch (IOException ioe) {
				Log.w(LOG_TAG, "loadManager", ioe);
			} catch (JSONException jsone) {
				Log.e(LOG_TAG, "loadManager", jsone);
			}
		}
		LCNotificationCenter.getDefault().addMessageFunction(
				EVENT_FAVORITE_ADD_REQUEST, addFavoriteSong);
		LCNotificationCenter.getDefault().addMessageFunction(
				EVENT_FAVORITE_REMOVE_REQUEST, removeFavoriteSong);
		LCNotificationCenter.getDefault().addMessageFunction(
				EVENT_FAVORITE_LIST_REQUEST, requestFavoriteList);
		LCNotificationCenter.getDefault().addMessageFunction(
				EVENT_FAVORITE_TOGGLE_REQUEST, toggleFavoriteSong);
	}

	/**
	 * Overwrites FavoritesManager.dat with every current value, in HashMap order, not sorted.
	 */
	public static void saveState() {
		// Doesn't really return anything per se
		synchronized (managerLock) {
			if (liquidIdToFavorite != null) {
				try (FileOutputStream fos = RootStub.getInstance()
							.openFileOutput("FavoritesManager.dat",
									Context.MODE_PRIVATE)) {
					JSONArray storedSongs = new JSONArray(liquidIdToFavorite
							.values());
					fos.write(storedSongs.toString().getBytes());
				} catch (IOException ioe) {
					Log.w(LOG_TAG, "saveState", ioe);
				}
			}
		}
	}

	/**
	 * Returns true only for a JSONObject whose integer "liquidID" is in the map; any other input
	 * gives false.
	 */
	public static boolean isFavoriteSong(Object object) {
		boolean result = false;
		if (object instanceof JSONObject) {
			JSONObject song = (JSONObject) object;
			synchronized (managerLock) {
				try {
					int liquidID = song.getInt("liquidID");
					result = (liquidIdToFavorite.get(liquidID) != null);
				} catch (JSONException e) {
					// Not there if we cant tell
					result = false;
				}
			}
		}
		return result;
	}
}
