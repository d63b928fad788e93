/*
 * Keeps a per-song star rating and voter count inside each song's JSONObject. It answers five
 * rating events, one per star value from 1 to 5; each of them calls the shared setRating with its
 * own value. setRating writes the new rating and one more voter under a shared lock, posts an
 * update event carrying the same song object, and may send the vote to a server through
 * MetadataRequest. The two getters read those same fields under the same lock and fall back to
 * defaults. loadManager must run first, because nothing is registered for the rating events before
 * it.
 */
package net.cyvovia.metadata;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingsManager {

	private static final String LOG_TAG = "RatingsManager";
	private static String EVENT_SET_RATING_5 = "eventSetRating5";
	private static String EVENT_SET_RATING_4 = "eventSetRating4";
	private static String EVENT_SET_RATING_3 = "eventSetRating3";
	private static String EVENT_SET_RATING_2 = "eventSetRating2";
	private static String EVENT_SET_RATING_1 = "eventSetRating1";
	private static String EVENT_RATINGS_UPDATED_FOR_SONG = "eventRatingsUpdatedForSong";
	/**
	 * Held by setRating and both getters, so the read-then-increment of starVoters cannot
	 * interleave with another thread's update or read of the same song.
	 */
	private static Object ratingsLock = new Object();
	
	private RatingsManager()
	{
		
	}
	
	/**
	 * The five handlers differ only in the star value they pass to setRating. Every handler
	 * reports the same tag as its destination id and class.
	 */
	abstract private static class SetRatingFunction implements NotificationFunction
	{		
		abstract public void handleNotification(LCNotification notification);

		/**
		 * Overwrites the song's rating with the new value and counts one more voter, then
		 * announces the change and reports it to the ratingReport URL if the manifest config has
		 * one and the song has a liquidID.
		 */
		public void setRating(Object o, int rating)
		{
			// When the event contents are not a JSONObject, nothing is changed, reported or
			// posted.
			if (!(o instanceof JSONObject))
				Log.w(LOG_TAG, "SetRatingFunction: Object not instance of JSONObject, instead: " + ((o == null)?"null":o.getClass().getName()));
			else
			{
				// Internal scoping
				JSONObject song = (JSONObject)o;
				// -1 means "no liquidID". These locals are kept outside the lock so the report
				// step after it can use them.
				int liquidID = -1;
				int starRating = -1;
				int starVoters = -1;
				synchronized (ratingsLock)
				{
					liquidID = song.optInt("liquidID", -1);
					// A song without a liquidID is left unchanged and not reported, but the update
					// event is still posted.
					if (liquidID != -1)
					{
						// The stored rating is read and then overwritten, so only the voter count
						// carries over. A song with starVoters 4 that is rated 5 ends with
						// starRating 5 and starVoters 5. A song with no starVoters counts as 1, so
						// its first vote gives 2.
						starRating = song.optInt("starRating", 5);
						starVoters = song.optInt("starVoters", 1);
						starRating = rating;
						starVoters += 1;
						try {
							song.put("starRating", starRating);
							song.put("starVoters", starVoters);
						} catch (JSONException e) {
						}
					}
				}
				
				// External scoping
				Manifest manifest = ManifestManager.getManifest();
				// A missing ratingReport key yields null, which skips the server report but not
				// the update event.
				String ratingReportStr = manifest.getConfig().optString("ratingReport", null);
				final LCNotificationCenter nc = LCNotificationCenter.getDefault();
				// The original object is posted, so listeners read the fields just written.
				nc.postNotification(EVENT_RATINGS_UPDATED_FOR_SONG,
									o,
									RatingsManager.class);
				if (ratingReportStr != null && liquidID != -1)
				{
				URL ratingReport;
				try {
					// A malformed URL logs and returns, and only the report is lost, because the
					// update event has already been posted.
					ratingReport = new URL(ratingReportStr);
				} catch (MalformedURLException murle) {
					Log.e(LOG_TAG, "SetRatingFunction" , murle);
					return;
				}			
				// The report sends the vote as two string parameters; for example, liquidID 42
				// rated 4 sends liquidID=42 and rating=4.
				String [] paramKeys = {"liquidID", "rating"};
				String [] paramVals = {Integer.toString(liquidID), Integer.toString(rating)};
				MetadataRequest mRequest = new MetadataRequest(ratingReport, paramKeys, paramVals, ratingsCallback);
				mRequest.request();
				}
			}
		}
		
		public String getDestinationId() {
			return LOG_TAG;
		}

		public String getDestinationClass() {
			return LOG_TAG;
		}
	}
	
	private static final SetRatingFunction setRating5 = new SetRatingFunction() {
		public void handleNotification(LCNotification notification) {
			setRating(notification.eventContents, 5);
		}
	};
	private static final SetRatingFunction setRating4 = new SetRatingFunction() {
		public void handleNotification(LCNotification notification) {
			setRating(notification.eventContents, 4);
		}
	};
	private static final SetRatingFunction setRating3 = new SetRatingFunction() {
		public void handleNotification(LCNotification notification) {
			setRating(notification.eventContents, 3);
		}
	};
	private static final SetRatingFunction setRating2 = new SetRatingFunction() {
		public void handleNotification(LCNotification notification) {
			setRating(notification.eventContents, 2);
		}
	};
	private static final SetRatingFunction setRating1 = new SetRatingFunction() {
		public void handleNotification(LCNotification notification) {
			setRating(notification.eventContents, 1);
		}
	};

	/**
	 * The response to a successful report is ignored, and a failure is only logged.
	 */
	private static final MetadataRequestCallback ratingsCallback = new MetadataRequestCallback()
	{

		public void gotMetadata(String metadataResponse) {


		}

		public void notGotMetadata() {
			Log.w(LOG_TAG, "metadataCallback: Failed to contact the server to report the rating");
		}
		
	};
	
	public static void loadManager()
	{
		LCNotificationCenter.getDefault().addMessageFunction(EVENT_SET_RATING_5, setRating5);
		LCNotificationCenter.getDefault().addMessageFunction(EVENT_SET_RATING_4, setRating4);
		LCNotificationCenter.getDefault().addMessageFunction(EVENT_SET_RATING_3, setRating3);
		LCNotificationCenter.getDefault().addMessageFunction(EVENT_SET_RATING_2, setRating2);
		LCNotificationCenter.getDefault().addMessageFunction(EVENT_SET_RATING_1, setRating1);
	}
	
	/**
	 * Does nothing, because ratings exist only in the song objects.
	 */
	public static void saveState()
	{
		
	}
	
	/**
	 * Returns 3 for a non-JSON argument or a song without a liquidID. It returns 5 for a song that
	 * has a liquidID but no starRating.
	 */
	public static int getSongRating(Object song)
	{
		if (!(song instanceof JSONObject))
			return 3;
		
		JSONObject jsong = (JSONObject) song;
		
		int starRating = 3;
		synchronized (ratingsLock) {
			if (jsong.optInt("liquidID", -1) != -1)
			{
				starRating = jsong.optInt("starRating", 5);
			}
		}
		
		return starRating;
	}
	
	/**
	 * Returns 1 for a non-JSON argument, a song without a liquidID, or a song with no starVoters.
	 */
	public static int getSongVoterCount(Object song)
	{
		if (!(song instanceof JSONObject))
			return 1;
		
		JSONObject jsong = (JSONObject) song;
		
		int starVoters = 1;
		
		synchronized (ratingsLock) {
			if (jsong.optInt("liquidID", -1) != -1)
				starVoters = jsong.optInt("starVoters", 1);
		}
		
		return starVoters;
	}
}
