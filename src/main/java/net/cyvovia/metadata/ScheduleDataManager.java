/*
 * Caches two radio schedules fetched from URLs in the manifest config: the current show, which is
 * the first entry of "shows", and the week's list of shows. A request event answers from the cache
 * while the data is fresh (5 minutes for now, 15 for the week); otherwise it starts a
 * MetadataRequest whose callback stores the result under the singleton's lock. Ready and failed
 * events carry the cached value. loadManager restores the week list from a private file, registers
 * the two handlers and starts a 30-second timer that keeps requesting the now schedule. saveState
 * writes the week list back to that file.
 */
package net.cyvovia.metadata;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ScheduleDataManager {
	
	private static final String EVENT_REQUEST_NOW_SCHED_UPDATE = "eventRequestNowSchedUpdate";
	private static final String EVENT_NOW_SCHED_UPDATE_READY = "eventNowSchedUpdateReady";
	private static final String EVENT_NOW_SCHED_UPDATE_FAILED = "eventNowSchedUpdateFailed";
	private static final String EVENT_REQUEST_WEEK_SCHED_UPDATE = "eventRequestWeekSchedUpdate";
	private static final String EVENT_WEEK_SCHED_UPDATE_READY = "eventWeekSchedUpdateReady";
	private static final String EVENT_WEEK_SCHED_UPDATE_FAILED = "eventWeekSchedUpdateFailed";
	
	private static final String LOG_TAG = "ScheduleDataManager";
	/**
	 * Null until loadManager, which always leaves it non-null.
	 */
	private JSONArray showSchedules;
	private JSONObject nowSchedule;
	/**
	 * Both hold the wall-clock millis of the last successful fetch. A value of 0 makes the next
	 * request fetch.
	 */
	private long weekLastDownloaded;
	private long nowLastDownloaded;
	private Timer scheduleTimer;
	private TimerTask scheduleTask;
	
	// Construction of the object from which the manager is managed
	
	private static final ScheduleDataManager manager = new ScheduleDataManager();
	
	private ScheduleDataManager()
	{
		super();
		weekLastDownloaded = 0;
		nowLastDownloaded = 0;
		// A daemon timer, so it never keeps the process alive.
		scheduleTimer = new Timer("ScheduleTimer", true);
		scheduleTask = null;
	}
	
	public static ScheduleDataManager getInstance()
	{
		return manager;
	}
	
	private final NotificationFunction requestNowSchedUpdate = new NotificationFunction() {
		
		public void handleNotification(LCNotification notification) {
			// If we have a now schedule value and we're not well past our update decay time, just return it
			long current = System.currentTimeMillis();
			// For example, a fetch 4 minutes ago gives 240000 < 300000, so the cached value is
			// used. A null nowSchedule, which an empty "shows" response leaves, always forces a
			// fetch.
			if (((current - nowLastDownloaded) < (5 * 60 * 1000)) && (nowSchedule != null))
			{
				LCNotificationCenter.getDefault().postNotification(EVENT_NOW_SCHED_UPDATE_READY, nowSchedule, ScheduleDataManager.class);
			} else {
				Manifest manifest = ManifestManager.getManifest();
				String nowMetadataUrl = manifest.getConfig().optString("nowMetadataUrl", null);
				// The failure event still carries the last cached value, which may be null.
				if (nowMetadataUrl == null)
					LCNotificationCenter.getDefault().postNotification(EVENT_NOW_SCHED_UPDATE_FAILED, nowSchedule, ScheduleDataManager.class);
				else
				{
					try {
						String [] paramKeys = {"station","format"};
						// getString throws when station is missing, which routes to the failure
						// event.
						String [] paramVals = {manifest.getConfig().getString("station"), "json"};
						MetadataRequest nowMetaData = new MetadataRequest(new URL(nowMetadataUrl), paramKeys, paramVals, nowMetadataCallback);
						nowMetaData.request();
					} catch (JSONException jsone) {
						Log.e(LOG_TAG, "Manifest Config lacking station setting", jsone);
						nowMetadataCallback.notGotMetadata();
					} catch (MalformedURLException mue) {
						Log.e(LOG_TAG, "Manifest Config has improperly formatted nowMetadataUrl", mue);
						nowMetadataCallback.notGotMetadata();
					}
				}
			}
		}
		
		public String getDestinationId() {
			return LOG_TAG;
		}
		
		public String getDestinationClass() {
			return LOG_TAG;
		}
	};
	
	private final MetadataRequestCallback nowMetadataCallback = new MetadataRequestCallback() {
		
		public void notGotMetadata() {
			LCNotificationCenter.getDefault().postNotification(EVENT_NOW_SCHED_UPDATE_FAILED, nowSchedule, ScheduleDataManager.class);			
		}
		
		public void gotMetadata(String metadataResponse) {
			try
			{
				JSONObject nowScheduleResp = new JSONObject(new JSONTokener(metadataResponse));
				// A missing "shows" key throws and becomes a failure. An empty array stores null
				// with a fresh timestamp and posts a ready event carrying null.
				JSONArray nowScheduleArr = nowScheduleResp.getJSONArray("shows");
				JSONObject newNowSchedule = null;
				if (nowScheduleArr.length() > 0)
					newNowSchedule = nowScheduleArr.getJSONObject(0);
				synchronized(manager) {
					manager.nowSchedule = newNowSchedule;
					manager.nowLastDownloaded = System.currentTimeMillis();
				}
				// Posts the field after the lock is released, which is normally the value just
				// stored.
				LCNotificationCenter.getDefault().postNotification(EVENT_NOW_SCHED_UPDATE_READY, nowSchedule, ScheduleDataManager.class);
			} catch (JSONException jsone) {
				Log.e(LOG_TAG, "nowMetadataCallback", jsone);
				notGotMetadata();
			}
		}
	};
	
	private final NotificationFunction requestWeekSchedUpdate = new NotificationFunction() {
		
		public void handleNotification(LCNotification notification) {
			// If we have a week schedule value and we're not well past our update decay time, just return it
			long current = System.currentTimeMillis();
			// Needs loadManager to have run, since showSchedules is null before that. An empty
			// list always triggers a fetch.
			if (((current - weekLastDownloaded) < (15 * 60 * 1000)) && (showSchedules.length() > 0))
			{
				LCNotificationCenter.getDefault().postNotification(EVENT_WEEK_SCHED_UPDATE_READY, showSchedules, ScheduleDataManager.class);
			} else {
				Manifest manifest = ManifestManager.getManifest();
				String weekMetadataUrl = manifest.getConfig().optString("weekMetadataUrl", null);
				if (weekMetadataUrl == null)
					LCNotificationCenter.getDefault().postNotification(EVENT_WEEK_SCHED_UPDATE_FAILED, showSchedules, ScheduleDataManager.class);
				else
				{
					try {
						String [] paramKeys = {"station", "format"};
						String [] paramVals = {manifest.getConfig().getString("station"), "json"};
						MetadataRequest weekMetaData = new MetadataRequest(new URL(weekMetadataUrl), paramKeys, paramVals, weekMetadataCallback);
						weekMetaData.request();
					} catch (JSONException jsone) {
						Log.e(LOG_TAG, "Manifest Config lacking station setting", jsone);
						weekMetadataCallback.notGotMetadata();
					} catch (MalformedURLException mue) {
						Log.e(LOG_TAG, "Manifest Config has improperly formatted weekMetadataUrl", mue);
						weekMetadataCallback.notGotMetadata();
					}
				}
			}
		}
		
		public String getDestinationId() {
			return LOG_TAG;
		}
		
		public String getDestinationClass() {
			return LOG_TAG;
		}
	};
	
	private final MetadataRequestCallback weekMetadataCallback = new MetadataRequestCallback() {
		
		public void notGotMetadata() {
			LCNotificationCenter.getDefault().postNotification(EVENT_WEEK_SCHED_UPDATE_FAILED, showSchedules, ScheduleDataManager.class);				
		}
		
		public void gotMetadata(String metadataResponse) {
			try
			{
				// The list is built apart and swapped in under the lock, so readers never see a
				// partly filled list.
				JSONArray newShowSchedules = new JSONArray();
				JSONObject showSchedulesResp = new JSONObject(new JSONTokener(metadataResponse));
				JSONArray shows = showSchedulesResp.getJSONArray("shows");
				for (int i = 0; i < shows.length(); i++) {
					JSONObject showDict = shows.getJSONObject(i);
					// Records each show's position in server order, so the third show gets ordinal
					// 2. The field is saved to the file with the list.
					showDict.put("ordinal", i);
					newShowSchedules.put(showDict);
				}
				synchronized(manager) {
					manager.showSchedules = newShowSchedules;
					manager.weekLastDownloaded = System.currentTimeMillis();
				}
				LCNotificationCenter.getDefault().postNotification(EVENT_WEEK_SCHED_UPDATE_READY, showSchedules, ScheduleDataManager.class);
			} catch (JSONException jsone) {
				Log.e(LOG_TAG, "weekMetadataCallback", jsone);
				notGotMetadata();
			}
		}
	};
	
	public static void loadManager()
	{
		synchronized(manager)
		{
			// Sizes the buffer from available() and reads the whole cache file in one read.
			try (FileInputStream fis = RootStub.getInstance().openFileInput("ScheduleDataManager.dat")) {
				byte [] buffer = new byte[fis.available()];
				fis.read(buffer);			
				manager.showSchedules = new JSONArray(new JSONTokener(new String(buffer, "UTF-8")));
				// Mark the cached schedule as nearly stale so it is refreshed within two minutes
				manager.weekLastDownloaded = System.currentTimeMillis() - (13 * 60 * 1000);
			}
			catch (IOException ioe)
			{
				Log.w(LOG_TAG, "loadManager", ioe);
			}
			catch (JSONException jsone)
			{
				Log.e(LOG_TAG, "loadManager" , jsone);
			} finally {
				// A missing file or unparsable JSON leaves the list null. It becomes empty with
				// timestamp 0, so the first week request fetches.
				if (manager.showSchedules == null)
				{
					manager.showSchedules = new JSONArray();
					manager.weekLastDownloaded = 0;
				}
			}
		}
		
		LCNotificationCenter.getDefault().addMessageFunction(EVENT_REQUEST_NOW_SCHED_UPDATE, manager.requestNowSchedUpdate);
		LCNotificationCenter.getDefault().addMessageFunction(EVENT_REQUEST_WEEK_SCHED_UPDATE, manager.requestWeekSchedUpdate);
				
		// Runs after registration, so the timer's first tick, which fires at once, already has a
		// handler.
		manager.startScheduleTimer();
	}
		
	public static void saveState()
	{
		// Null only when loadManager has not run, so nothing is written then.
		if (manager.showSchedules != null)
		{
			try (FileOutputStream fos = RootStub.getInstance().openFileOutput("ScheduleDataManager.dat", Context.MODE_PRIVATE)) {
				fos.write(manager.showSchedules.toString().getBytes());		
			} catch (IOException ioe) {
				Log.w(LOG_TAG, "saveState", ioe);
			}
		}
	}
	
	private void startScheduleTimer()
	{
		synchronized(this)
		{
			// Prevents a second loadManager call from scheduling a second repeating task.
			if (scheduleTask == null)
			{
				scheduleTask = new TimerTask() {
					
					public void run() {
						LCNotificationCenter.getDefault().postNotification(EVENT_REQUEST_NOW_SCHED_UPDATE, null, ScheduleDataManager.class);
					}
				};
				
				// No initial delay and a 30000 ms period. With the 5-minute freshness window, most
				// ticks are answered from cache and about every tenth one fetches.
				scheduleTimer.schedule(scheduleTask, 0l, 30000l);
			}
		}
	}
}
