/*
 * Keeps the current song's metadata and a newest-first list of recent songs, saves that list as a
 * JSON array in a private app file, and reports changes through the notification center. A call to
 * requestSongMetadataForTitle checks the manifest config, seeds currentSong with the caller's
 * fields and starts a MetadataRequest. Its callback replaces currentSong with the first result,
 * rewrites names, may put the song at the front of the list, renumbers ordinals, saves, and posts
 * the ready and list events. loadManager replaces the in-memory list outright and registers the
 * list-request handler, so it belongs before any request adds songs. The singleton's monitor
 * guards currentSong and recentSongs across the callback, the handler and the accessors.
 */
package net.cyvovia.metadata;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SongDataManager {

	// Log tag
	private static final String LOG_TAG = "SongDataManager";
	
	// Messages
	
	private static final String EVENT_SONG_REQUEST_UPDATE			= "eventSongRequestUpdate";
	private static final String EVENT_SONG_UPDATE_READY				= "eventSongUpdateReady";
	/**
	 * Posted with a null payload when config blocks or breaks a request, and with currentSong when
	 * the lookup itself fails.
	 */
	private static final String EVENT_SONG_UPDATE_FAILED			= "eventSongUpdateFailed";
	/**
	 * Handled by requestRecentSongList, which answers with the list-response event carrying
	 * recentSongs as a JSONArray.
	 */
	private static final String EVENT_RECENT_SONG_LIST_REQUEST		= "eventRecentSongListRequest";
	private static final String EVENT_RECENT_SONG_LIST_RESPONSE		= "eventRecentSongListResponse";

	// Singleton
	
	private static final SongDataManager manager = new SongDataManager();
	
	/**
	 * The only instance is built eagerly when the class loads, so getInstance never returns null.
	 */
	private SongDataManager() {
		super();
	}

	public static SongDataManager getInstance() {
		return manager;
	}
	
	// Loading / Saving
	
	public static void loadManager() {
		// Holding the singleton's lock keeps this reload from interleaving with the callback,
		// which edits recentSongs under the same monitor.
		synchronized(manager) {
			// Open up the file and load the array
			try (FileInputStream fis = RootStub.getInstance().openFileInput("SongDataManager.dat")) {
				// available() sizes the buffer to the whole file, so the single read is expected
				// to fetch all stored bytes.
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				// A parse failure here happens before the clear, so the list in memory is left as
				// it was.
				JSONArray storedSongs = new JSONArray(new JSONTokener(new String(buffer, "UTF-8")));				

				// Clear out the current array
				manager.recentSongs.clear();
				
				// Now load it up
				for (int i=0; i<storedSongs.length(); i++) {
					// If a later element is not an object, the JSONException leaves the list
					// partly reloaded, holding only the elements before it.
					manager.recentSongs.add(storedSongs.getJSONObject(i));
				}
				
			} catch (IOException ioe) {
				// A missing file, as on first run, ends up here and the list keeps its current
				// contents.
				Log.w(LOG_TAG, "loadManager", ioe);
				
			} catch (JSONException jsone) {
				Log.e(LOG_TAG, "loadManager", jsone);
				
			} finally {
				if (manager.recentSongs == null) {
					manager.recentSongs = new ArrayList<JSONObject>(20);
				}
			}
		}
		
		// Start up the message loop
		LCNotificationCenter.getDefault().
		addMessageFunction(EVENT_RECENT_SONG_LIST_REQUEST, manager.requestRecentSongList);
	}
	
	public static void saveState() {
		// The whole list overwrites the file each time; the callback calls this after every parsed
		// result.
		synchronized (manager) {
			if (manager.recentSongs != null) {
				try (FileOutputStream fos = RootStub.getInstance().openFileOutput("SongDataManager.dat", Context.MODE_PRIVATE)) {
					// The array holds the same objects as the list, so ordinals and rewritten
					// names set in the callback are the values written out.
					JSONArray storedSongs = new JSONArray(manager.recentSongs);					
					fos.write(storedSongs.toString().getBytes());
				} catch (IOException ioe) {
					Log.w(LOG_TAG, "saveState", ioe);
				}
			}
		}
	}	

	// Notification Functions
	
	private final NotificationFunction requestRecentSongList = new NotificationFunction() {

		public void handleNotification(LCNotification aNotification) {
			// Building the array under the lock means the response reflects one consistent state
			// of the list.
			synchronized(SongDataManager.this) {
				LCNotificationCenter.getDefault().
				postNotification(EVENT_RECENT_SONG_LIST_RESPONSE, new JSONArray(recentSongs), SongDataManager.class);
			}
		}

		public String getDestinationId() {
			return LOG_TAG;
		}

		public String getDestinationClass() {
			return LOG_TAG;
		}};
	
	// Metadata Callback
	
	private final MetadataRequestCallback metadataRequestCallback = new MetadataRequestCallback() {

		// Expects a JSON object with a "results" array and uses only element 0; an empty or absent
		// array throws and is routed to notGotMetadata.
		public void gotMetadata(String aMetadata) {

			String artistName = null, collectionName = null, trackName = null;
			
			try {
				JSONObject songDict = new JSONObject(new JSONTokener(aMetadata));
				JSONArray resultsArr = songDict.getJSONArray("results");
				JSONObject resultDict = resultsArr.getJSONObject(0);
				
				// Add it on!
				synchronized(SongDataManager.this) {
					// The result object becomes currentSong and is also the ready event's payload,
					// so the edits below show up in that payload.
					currentSong = resultDict;
					
					// Inject VMODA
					
					artistName = currentSong.optString("artistName", null);
					collectionName = currentSong.optString("collectionName", null);
					trackName = currentSong.optString("trackName", null);
					// When all three names are absent, no rewrite is done and the song is not
					// added to the list, but ordinals are still renumbered, state saved and events
					// posted.
					if (artistName != null || collectionName != null || trackName != null) {
						// The two patterns run in order and match case-insensitively; for example
						// "vModa" becomes "VMODA" and "v-moda" becomes "V-MODA".
						Pattern vmodaPattern = Pattern.compile("vmoda", Pattern.CASE_INSENSITIVE);
						if (artistName != null)
							artistName = vmodaPattern.matcher(artistName).replaceAll("VMODA");
						if (trackName != null)
							trackName = vmodaPattern.matcher(trackName).replaceAll("VMODA");						
						vmodaPattern = Pattern.compile("v-moda", Pattern.CASE_INSENSITIVE);
						if (artistName != null)
							artistName = vmodaPattern.matcher(artistName).replaceAll("V-MODA");
						if (trackName != null)
							trackName = vmodaPattern.matcher(trackName).replaceAll("V-MODA");						
						
						if (artistName != null)
							currentSong.put("artistName", artistName);
						if (trackName != null)
							currentSong.put("trackName", trackName);
						
						// Append the artist bio to the review if it exists
						
						String iTunesBio = currentSong.optString("iTunesBio", null);
						
						// The biography goes after any review text, and an absent review starts
						// from "", so a review "Great" becomes "Great<p><b>Artist
						// Biography</b><p>" plus the biography.
						if (iTunesBio != null) {
							String iTunesRev = currentSong.optString("iTunesRev", "");
							iTunesRev += "<p><b>Artist Biography</b><p>" + iTunesBio;
							currentSong.put("iTunesRev", iTunesRev);
						}
						
						// Only add ones that aren't already in it
						if (recentSongs.size() != 0) {
							JSONObject topSong = recentSongs.get(0);
							
							// The defaults differ, so two entries without ids count as different
							// and the new one is inserted; equal ids such as 42 and 42 skip it.
							// Only index 0 is checked, so older repeats can remain.
							int topLiquidId = topSong.optInt("liquidID", -2);
							int liquidId = currentSong.optInt("liquidID", -1);
							
							// Only the top entry is compared
							
							if (topLiquidId != liquidId) {
								recentSongs.add(0, currentSong);
							}
						} else {
							recentSongs.add(0, currentSong);
						}							
					}
					
					// Readjust the ordinal values of the songs (in case one was inserted)
					for (int i=0; i<recentSongs.size(); i++) {
						JSONObject recentSong = recentSongs.get(i);
						// Ordinal always equals list position, e.g. a new song at 0 moves the
						// former first song to ordinal 1.
						recentSong.put("ordinal", i);
					}						
				}
				
				// Save out our state
				saveState();
				
				// Fire an event
				LCNotificationCenter.getDefault().
				postNotification(EVENT_SONG_UPDATE_READY, resultDict, SongDataManager.class);
				synchronized(SongDataManager.this) {
					LCNotificationCenter.getDefault().
					postNotification(EVENT_RECENT_SONG_LIST_RESPONSE, new JSONArray(recentSongs), SongDataManager.class);
				}
			} catch (JSONException jsone) {
				Log.e(LOG_TAG, "gotMetadata", jsone);
				// Parse errors take the same failure path as a failed lookup.
				notGotMetadata();
			}			
		}

		// After a request the payload is normally the seeded object from
		// requestSongMetadataForTitle, holding the caller's names and liquidID -1.
		public void notGotMetadata() {
			// Just fire a message that no metadata was retrieved (even if there was a previous version)
			synchronized(SongDataManager.this) {
				LCNotificationCenter.getDefault().
				postNotification(EVENT_SONG_UPDATE_FAILED, currentSong, SongDataManager.class);
				LCNotificationCenter.getDefault().
				postNotification(EVENT_RECENT_SONG_LIST_RESPONSE, new JSONArray(recentSongs), SongDataManager.class);
			}
		}};
	
	// Current Song
	
	private JSONObject currentSong = null;
	
	// Recent Songs
	
	private ArrayList<JSONObject> recentSongs = new ArrayList<JSONObject>(20);	
	
	// Request
	
	public void requestSongMetadataForTitle(String aTitle, String aAlbum, String aArtist, String aCat) {
		// Fire an event announcing a song update is happening
		LCNotificationCenter.getDefault().
		postNotification(EVENT_SONG_REQUEST_UPDATE, null, SongDataManager.class);		
		
		// Config values come from the manifest, and each branch below posts a failure and returns
		// without changing currentSong.
		Manifest manifest = ManifestManager.getManifest();
		
		// Check if the category permits this
		String musicCodes = manifest.getConfig().optString("musicCodes", null);
		if (musicCodes != null) {
			// A plain substring test, so a code "2" passes against "12,34".
			if (!musicCodes.contains(aCat)) {
				// Invalid category code.  Report failure and stop
				LCNotificationCenter.getDefault().
				postNotification(EVENT_SONG_UPDATE_FAILED, null, SongDataManager.class);
				return;
			}
		}		
		
		// Get the artist-request URL
		String songMetadataStr = manifest.getConfig().optString("songMetadataUrl", null);
		if (songMetadataStr == null) {
			LCNotificationCenter.getDefault().
			postNotification(EVENT_SONG_UPDATE_FAILED, null, SongDataManager.class);
			return;
		}
		
		URL songMetadataUrl;
		
		try {
			songMetadataUrl = new URL(songMetadataStr);
		} catch (MalformedURLException murle) {
			Log.e(LOG_TAG, "requestSongMetadataForTitle", murle);
			LCNotificationCenter.getDefault().
			postNotification(EVENT_SONG_UPDATE_FAILED, null, SongDataManager.class);
			return;
		}
		
		// At this point, create song and plug whatever info we have
		synchronized (SongDataManager.this) {
			// Seeding before the request gives the failure path the caller's names, and liquidID
			// -1 matches the default the callback uses when comparing ids.
			currentSong = new JSONObject();
			try {
				currentSong.put("liquidID", -1);
				
				currentSong.put("trackName", aTitle);
				currentSong.put("trackNoProfanityName", aTitle);
				currentSong.put("trackUncensoredName", aTitle);
				
				currentSong.put("collectionName", aAlbum);
				currentSong.put("collectionNoProfanityName", aAlbum);
				currentSong.put("collectionUncensoredName", aAlbum);
				
				currentSong.put("artistName", aArtist);
				currentSong.put("artistNoProfanityName", aArtist);
				currentSong.put("artistUncensoredName", aArtist);
				
			} catch (JSONException jsone) {}
		}		
		
		// Put it all together and request
		
		// ?title=<ASCIIStringHere>&album=<ASCIIStringHere>&artist=<ASCIIStringHere>&format=json
		String[] paramKeys = {"title", "album", "artist", "format"};
		// Keys and values pair up by index to build the query string.
		String[] paramVals = {aTitle, aAlbum, aArtist, "json"};		
		
		MetadataRequest mRequest = new MetadataRequest(songMetadataUrl, paramKeys, paramVals, metadataRequestCallback);
		mRequest.request();
	}	
	
	// Accessors
	
	public JSONObject getCurrentSong() {
		return currentSong;
	}
	
	public boolean isCurrentSong(Object object) {
		if (object != null) {
			if (currentSong != null) {
				synchronized(this) {
					// Compared with JSONObject's own equals against the object the caller passes.
					return currentSong.equals(object);
				}
			}
		}
		return false;
	}
	
	public boolean isInRecentSongs(Object object) {
		if (object != null) {
			if (recentSongs != null) {
				synchronized(this) {
					boolean equaled = false;
					
					// Linear scan over the list that stops at the first match.
					for (int i=0; i<recentSongs.size(); i++) {
						JSONObject recentSong = recentSongs.get(i);
						
						if (recentSong.equals(object)) {
							equaled = true;
							break;
						}
					}
					
					return equaled;
				}
			}
		}
		return false;
	}
}
