/*
 * An Android service that plays either a live stream or a podcast, or hands a video URL to an
 * external viewer, in response to named events from LCNotificationCenter. The live stream URL
 * comes from the manifest config, keyed by stream number and bitrate. onCreate registers one
 * handler per event name, and most handlers change settings and then call stop() followed by
 * start(). The players report their state through playerCallback, which updates playStatus under
 * playerLock, wakes stop(), and posts status events. Nothing plays until loadManagerPostUI moves
 * the status out of AS_PREPARING, and stream and bitrate are saved to preferences in onDestroy.
 */
package net.cyvovia.audio;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.metadata.SongDataManager;
import net.cyvovia.root.RootBroadcastReceiver;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio streaming service.  It plays the configured live stream and
 * podcasts, and reacts to notifications posted through the
 * {@link LCNotificationCenter}.
 */
public class AudioStreamer extends Service {
    private static final String LOG_TAG = "AudioStreamer";
    /**
     * Posted by completed() once a podcast has finished and the live stream has been restarted.
     */
    private static final String EVENT_PODCAST_CLOSE = "PodcastRssStoryFullScreenClose";
    /**
     * Posted on every status change, carrying the state string, in addition to the state-specific
     * event below.
     */
    private static final String EVENT_STREAMING_STATUS = "eventStreamingStatus";
    private static final String EVENT_STATUS_STOPPED = "fireStatusStopped";
    private static final String EVENT_STATUS_BUFFERING = "fireStatusBuffering";
    private static final String EVENT_STATUS_STREAMING = "fireStatusStreaming";
    private static final String EVENT_STATUS_ERROR = "fireStatusError";

    /** Request code used when launching video playback */
    public static final int VIDEO_PLAYING_REQUESTCODE = 100;

    /**
     * Outside listeners for stream metadata. The copy-on-write set lets icyMetadataCallback
     * iterate while other threads add or remove entries, and adding the same callback twice keeps
     * one entry.
     */
    private Set<IcyMetadataCallback> metaCallbacks = 
        new CopyOnWriteArraySet<IcyMetadataCallback>();
    
    /**
     * Read by start() each time a live player is built; null leaves the configured URL as it is.
     */
    private StreamUrlModifier modifier = null;
    
    /**
     * Told of every status change by streamerStateChanged; onCreate turns its notifications on and
     * onDestroy turns them off.
     */
    private StatusBarController statusBarController = 
        new StatusBarController(this);

    /**
     * An enumeration of the states this class can report as its
     * status.
     */
    public enum PlayerStatus {
      /** Playback is stopped and may be started */
      AS_STOPPED,
      /** A connection is established but not ready for playback */
      AS_BUFFERING,
      /** Data is currently streaming from a connection */
      AS_PLAYING,
      /** An error has occurred */
      AS_ERROR,
      /** Not yet set up; start and stop requests are ignored */
      AS_PREPARING
    }

    /**
     * Returned by onBind so a client bound in the same process gets this service instance directly
     * and can call start(), stop() or the callback registration methods.
     */
    public class LocalBinder extends Binder {
      public AudioStreamer getService() {
        return AudioStreamer.this;
      }
    }

    /**
     * Monitor for playStatus: the callbacks below change the status and notify() while holding it,
     * and stop() wait()s on it.
     */
    private final Object playerLock = new Object();
    /**
     * The live stream player, run as a thread. It is set to null when a podcast or video starts
     * and in stop(), so the next start() builds a new one.
     */
    private FireflyAACPlayer fireflyPlayer = null;
    private PodcastPlayer podcastPlayer = null;
    
    /**
     * AS_PREPARING makes start() and stop() return at once; loadManagerPostUI sets AS_STOPPED and
     * so enables playback.
     */
    private PlayerStatus playStatus = PlayerStatus.AS_PREPARING;
    /**
     * Set to 0, 1 or 2 by the auto, low and high handlers. start() uses only the check for 1: 1
     * selects the "Low" key and both 0 and 2 select "High".
     */
    private int bitrate = 0;
    /**
     * One-based stream number, placed into the config key "stream<n>Low" or "stream<n>High" and
     * into the fireSettingsStream event names.
     */
    private int stream = 1;
    private final IBinder binder = new LocalBinder();		
    
    /**
     * Shared by the live and podcast players. Each method updates playStatus under playerLock and
     * always calls notify(), so a waiting stop() wakes even if nothing changed, then calls
     * streamerStateChanged outside the lock.
     */
    private PlayerCallback playerCallback = new PlayerCallback() {
      @Override
      public void buffering() {
        boolean fireBuffering = false;
        synchronized(playerLock) {
          // Buffering is only accepted coming from STOPPED or ERROR. A buffering report while
          // PLAYING leaves the status as PLAYING and posts nothing.
          if (playStatus == PlayerStatus.AS_STOPPED ||
              playStatus == PlayerStatus.AS_ERROR)
          {
            playStatus = PlayerStatus.AS_BUFFERING;
            fireBuffering = true;
          }
          playerLock.notify();
        }
        
        // The state events are posted after the lock is released, so listeners never run while
        // playerLock is held.
        if (fireBuffering) streamerStateChanged();
      }

      @Override
      public void stopped() {
        boolean fireStopped = false;
        synchronized(playerLock) {
          if (playStatus != PlayerStatus.AS_STOPPED) {
            playStatus = PlayerStatus.AS_STOPPED;
            fireStopped = true;
          }
          playerLock.notify();
        }
        
        if (fireStopped) streamerStateChanged();
      }

      @Override
      public void playing() {
        boolean firePlaying = false;
        synchronized(playerLock) {
          if (playStatus != PlayerStatus.AS_PLAYING) {
            playStatus = PlayerStatus.AS_PLAYING;
            firePlaying = true;
          }
          playerLock.notify();
        }
        
        if (firePlaying) streamerStateChanged();
      }

      // Unlike the other callbacks, an error always posts a state event, even when the status was
      // already AS_ERROR.
      @Override
      public void error(Exception e) {
        Log.e(LOG_TAG, "playerException", e);
        synchronized(playerLock) {
          playStatus = PlayerStatus.AS_ERROR;
          playerLock.notify();
        }
        
        streamerStateChanged();
      }
      
      // End of a podcast: mark it stopped, then stop() releases the podcast player and start(),
      // finding no player, builds the live stream player again before the close event is posted.
      @Override
      public void completed() {
        boolean fireStopped = false;
        synchronized(playerLock) {
          if (playStatus != PlayerStatus.AS_STOPPED) {
            playStatus = PlayerStatus.AS_STOPPED;
            fireStopped = true;
          }
          playerLock.notify();
        }
        
        if (fireStopped) streamerStateChanged();
        
        stop();
        start();
        
        LCNotificationCenter.getDefault()
        .postNotification(EVENT_PODCAST_CLOSE, null, AudioStreamer.class);
      }
    };
    
    /**
     * Forwards each parsed metadata change first to SongDataManager and then to every registered
     * callback, in the order the set iterates.
     */
    private IcyMetadataCallback icyMetadataCallback = new IcyMetadataCallback() {
        @Override
        public void metadataUpdated(URL streamURL, 
                                    String title,
                                    String album, 
                                    String artist, 
                                    String cat)
        {
            SongDataManager.getInstance().requestSongMetadataForTitle(title, album, artist, cat);

            // The copy-on-write iterator walks a snapshot, so callbacks added or removed during
            // the loop do not affect this pass.
            final Iterator<IcyMetadataCallback> iter = metaCallbacks.iterator();
            while (iter.hasNext()) {
                final IcyMetadataCallback callback = iter.next();
                callback.metadataUpdated(streamURL, title, album, artist, cat);
            }
        }
        
        @Override
        public void commercialBreakStart() {
            // The CommercialBreak event is posted before the registered callbacks are told.
            LCNotificationCenter.getDefault().postNotification("CommercialBreak", 
                                   null, AudioStreamer.class);

            final Iterator<IcyMetadataCallback> iter = metaCallbacks.iterator();
            while (iter.hasNext()) {
                final IcyMetadataCallback callback = iter.next();
                callback.commercialBreakStart();
            }
        }
    };

    /**
     * Base for every handler below, giving each the same destination id and class name,
     * "AudioStreamer".
     */
    private static abstract class AudioFunction implements NotificationFunction {
        public String getDestinationId() { return "AudioStreamer"; }
        public String getDestinationClass() { return "AudioStreamer"; }
    }
    
    /**
     * Registered for ASStatusChangedNotification in onCreate; its body is empty. The same holds
     * for metaDataUpdated.
     */
    private final NotificationFunction streamerStatusChange = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {

        }
    };
    
    private final NotificationFunction metaDataUpdated = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
        }
    };

    private final NotificationFunction playPressed = new AudioFunction () {
      public void handleNotification( LCNotification note ) {
        start();
      }
    };
    
    private final NotificationFunction stopPressed = new AudioFunction () {
      public void handleNotification( LCNotification note ) {
        stop();
      }
    };
    
    /**
     * Each bitrate handler stores its value and restarts, so start() reads the config key again.
     * For example, with stream 2, Low gives "stream2Low", while Auto and High give "stream2High".
     */
    private final NotificationFunction bitrateAutoDown = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          bitrate = 0;
          stop();
          start();                  
        }
    };

    private final NotificationFunction bitrateHighDown = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          bitrate = 2;
          stop();
          start();
        }
    };

    private final NotificationFunction bitrateLowDown = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          bitrate = 1;
          stop();
          start();
        }
    };

    /**
     * Registered for every fireSettingsStream<n>Event. The number is what remains after skipping
     * the 18-character prefix "fireSettingsStream" and dropping the 5-character suffix "Event".
     * For example, "fireSettingsStream3Event" gives 3 and "fireSettingsStream12Event" gives 12.
     */
    private final NotificationFunction streamPressed = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          // Event names look like "fireSettingsStream<n>Event"
          int newStream = Integer.parseInt( note.eventName.substring( 18, note.eventName.length() - 5 ) );
          
          // A restart happens only when the stream number actually changes. playerLock is not held
          // around stop(), since stop() waits for the player's threads, whose callbacks take it.
          if (newStream != stream) {
            stream = newStream;
            stop();
            start();
          }
        }
    };
    
    /**
     * Takes either a JSONObject with "url" and "type", or a plain String URL that is treated as
     * audio/mp3. Any other contents, including null, are logged and change nothing. When the URL
     * or type is missing or invalid, start() is called instead, which resumes whatever player
     * still exists or opens the live stream.
     */
    private final NotificationFunction startPodcastPlayback = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          URL url = null;
          String type = null;
          try {
            if (note.eventContents instanceof JSONObject ) {
              // Passing a null fallback makes a missing key come back as null, which the next line
              // turns into an exception.
              String urlStr = ((JSONObject) note.eventContents).optString("url", null);
              if (urlStr == null) {
                throw new MalformedURLException("No URL given");
              }
              url = new URL(urlStr);
              type = ((JSONObject) note.eventContents).optString("type",null);
              if (type == null) {
                throw new IllegalArgumentException("No Type given");
              }
            } else if (note.eventContents instanceof String ) {
              url = new URL((String) note.eventContents);
              type = "audio/mp3";
            } else {
              Log.w(LOG_TAG, "startPodcastPlayback - Null passed, or bad object passed");
              return;
            }
          } catch (MalformedURLException | IllegalArgumentException e) {
            Log.w(LOG_TAG,"startPodcastPlayback",e);
            start();
            return;
          }
          
          // The live player is released before any podcast work, so the two players do not play at
          // once.
          if( fireflyPlayer != null ) {
            fireflyPlayer.requestStop();
            fireflyPlayer = null;
          }
          
          if (podcastPlayer!=null)
          {
            // The same podcast is resumed, a different one replaces it
            if (podcastPlayer.getPodcastURL().equals(url)) {
              if (!podcastPlayer.isPlaying()) {
                podcastPlayer.start();
                RootBroadcastReceiver.fireAudioStarted();
              }
              return;
            } else {
              podcastPlayer.requestStop();
              podcastPlayer = null;
            }
          }
          
          // Case-insensitive prefix check, so "Video/MP4" also counts. A video goes to an external
          // viewer, and podcastPlayer stays null because the block above cleared it.
          if (type.toLowerCase().startsWith("video/")) {
            Intent videoIntent = new Intent(Intent.ACTION_VIEW);                        
            videoIntent.setDataAndType(Uri.parse(url.toString()), "video/*");
            RootStub.getInstance().startActivityForResult(videoIntent, VIDEO_PLAYING_REQUESTCODE);
            RootBroadcastReceiver.fireAudioStarted();
            LCNotificationCenter.getDefault().postNotification("eventMarkStoryAsRead", note.eventContents, PodcastPlayer.class);
            
          } else {
            // Resets the progress and time displays to zero before the new podcast's player
            // reports anything.
            LCNotificationCenter.getDefault().postNotification("eventProgressRSSPodcast","0.0", PodcastPlayer.class);
            LCNotificationCenter.getDefault().postNotification("eventPodcastTime", "0:00 / 0:00", PodcastPlayer.class);
            LCNotificationCenter.getDefault().postNotification("eventPodcastTime.Progress", "0:00", PodcastPlayer.class);
            LCNotificationCenter.getDefault().postNotification("eventPodcastTime.Duration", "0:00", PodcastPlayer.class);
            // The podcast player reports through the same playerCallback, so its states drive
            // playStatus and stop()'s wait just as the live player's do.
            podcastPlayer = new PodcastPlayer(url,playerCallback);            
            podcastPlayer.start();
          }
          RootBroadcastReceiver.fireAudioStarted();
          
          LCNotificationCenter.getDefault().postNotification("PlayPauseButtonGoUp",null,PodcastPlayer.class);
          LCNotificationCenter.getDefault().postNotification("PlayStopButtonGoUp",null,PodcastPlayer.class);
          
            
        }
    };

    /**
     * Pause, rewind, restart and seek do nothing when no podcast player exists.
     */
    private final NotificationFunction pausePodcastPlayback = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          if( podcastPlayer != null ) {
            podcastPlayer.pause();
          }
        }
    };
    
    private final NotificationFunction closePodcastPlayback = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          stop();
          start();
        }
    };
    
    private final NotificationFunction rewindPodcastPlayback = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          if( podcastPlayer != null ) {
            podcastPlayer.seekTo(0);
          }
        }
    };
    
    /**
     * Performs the same seekTo(0) as the rewind handler.
     */
    private final NotificationFunction restartPodcastPlayback = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          if( podcastPlayer != null ) {
            podcastPlayer.seekTo(0);
          }
        }
    };
    
    /**
     * The event contents are parsed with toString(), so a Float or the String "12.5" both work.
     */
    private final NotificationFunction seekPodcastPlayback = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          if (podcastPlayer != null && note.eventContents != null ) {
            
            float seekTo = Float.parseFloat(note.eventContents.toString());
            
            podcastPlayer.seekTo(seekTo);
          }
        }
    };
    
    /**
     * Posts the podcast progress percent with two decimals. The US locale keeps '.' as the
     * separator, so 42.5 becomes "42.50".
     */
    private final NotificationFunction getDurationPodcastPlayback = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          if( podcastPlayer != null ) {
            LCNotificationCenter.getDefault().postNotification("eventDurationRSSPodcast",
                                                               new Formatter(java.util.Locale.US).format("%.02f", 
                                                                                      podcastPlayer.getProgressPercent()).toString(),
                                                               AudioStreamer.class);
          }
        }
    };
    
    /**
     * Parses its input like the podcast handler, but a plain String defaults to video/mpeg. Both
     * players are always released and nothing is resumed. Only video/ types open the viewer; any
     * other type just releases the players and posts the button events.
     */
    private final NotificationFunction startVideoPlayback = new AudioFunction () {
        public void handleNotification( LCNotification note )
        {
          URL url = null;
          String type = null;
          try {
            if (note.eventContents instanceof JSONObject ) {
              String urlStr = ((JSONObject) note.eventContents).optString("url", null);
              if (urlStr == null) {
                throw new MalformedURLException("No URL given");
              }
              url = new URL(urlStr);
              type = ((JSONObject) note.eventContents).optString("type",null);
              if (type == null) {
                throw new IllegalArgumentException("No Type given");
              }
            } else if (note.eventContents instanceof String ) {
              url = new URL((String) note.eventContents);
              type = "video/mpeg";
            } else {
              Log.w(LOG_TAG, "startVideoPlayback - Null passed, or bad object passed");
              return;
            }
          } catch (MalformedURLException | IllegalArgumentException e) {
            Log.w(LOG_TAG,"startVideoPlayback",e);
            start();
            return;
          }
          
          if( fireflyPlayer != null ) {
            fireflyPlayer.requestStop();
            fireflyPlayer = null;
          }
          if (podcastPlayer!=null){
            podcastPlayer.requestStop();
            podcastPlayer = null;
          }
          if (type.toLowerCase().startsWith("video/")) {
            Intent videoIntent = new Intent(Intent.ACTION_VIEW);                        
            videoIntent.setDataAndType(Uri.parse(url.toString()), "video/*");
            RootStub.getInstance().startActivityForResult(videoIntent, VIDEO_PLAYING_REQUESTCODE);
            RootBroadcastReceiver.fireAudioStarted();
            LCNotificationCenter.getDefault().postNotification("eventMarkStoryAsRead", note.eventContents, PodcastPlayer.class);
          }
          RootBroadcastReceiver.fireAudioStarted();
          LCNotificationCenter.getDefault().postNotification("PlayPauseButtonGoUp",null,PodcastPlayer.class);
          LCNotificationCenter.getDefault().postNotification("PlayStopButtonGoUp",null,PodcastPlayer.class);
        }
    };

    /**
     * An ad opening stops playback, and closing it calls start(), which opens the live stream
     * again because stop() released both players.
     */
    private final NotificationFunction stopPlaybackFromAd = new AudioFunction () {
      public void handleNotification( LCNotification note ) {
        stop();
      }
    };
    
    private final NotificationFunction startPlaybackFromAd = new AudioFunction () {
      public void handleNotification( LCNotification note ) {
        start();
      }
    };

    
    /**
     * Creates a default AudioStreamer
     */
    public AudioStreamer() {
    }

    /**
     * Every bind receives the same LocalBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
      return binder;
    }

    @Override
    public void onCreate() {
      // Registers every handler with the default notification center. The stream handlers depend
      // on the manifest's streamCount.
      Manifest manifest = ManifestManager.getManifest();
      LCNotificationCenter center = LCNotificationCenter.getDefault();
      
      // Add streaming functions
      center.addMessageFunction( "ASStatusChangedNotification", streamerStatusChange );
      center.addMessageFunction( "ASUpdateMetadataNotification", metaDataUpdated );
      center.addMessageFunction( "firePlayEvent", playPressed );
      center.addMessageFunction( "fireStopEvent", stopPressed );
      center.addMessageFunction( "fireSettingsAutoGoDown", bitrateAutoDown );
      center.addMessageFunction( "fireSettingsHighGoDown", bitrateHighDown );
      center.addMessageFunction( "fireSettingsLowGoDown", bitrateLowDown );
     
      // One handler per stream number from 1 to streamCount, with a default of 1. For example,
      // streamCount 3 registers Stream1Event, Stream2Event and Stream3Event; a count of 0 or less
      // registers none.
      final int streamCount = manifest.getConfig().optInt( "streamCount", 1 );
      for( int i = 1; i < streamCount + 1; i++ ) {
        center.addMessageFunction( "fireSettingsStream" + i + "Event", streamPressed );
      }
      
      // Add podcast functions
      center.addMessageFunction("eventPlayRSSPodcast", startPodcastPlayback);
      center.addMessageFunction("eventPauseRSSPodcast", pausePodcastPlayback);
      center.addMessageFunction("eventStopRSSPodcast", closePodcastPlayback);
      center.addMessageFunction("eventRewindRSSPodcast", rewindPodcastPlayback);
      center.addMessageFunction("eventRestartRSSPodcast", restartPodcastPlayback);
      center.addMessageFunction("eventSeekRSSPodcast",seekPodcastPlayback);
      center.addMessageFunction("eventPlayRSSVideo",startVideoPlayback);
      center.addMessageFunction("eventGetDurationRSSPodcast",getDurationPodcastPlayback);

      // Add AD functions
      center.addMessageFunction("adOpenedEvent",stopPlaybackFromAd);
      center.addMessageFunction("adClosedEvent",startPlaybackFromAd);
      
      // Enabled last, after all handlers are registered.
      statusBarController.setFireNotifications(true);
    }

    /**
     * Notifications are turned off before stop(), so the final state changes produce no status-bar
     * updates. stop() returns at once if loadManagerPostUI never ran.
     */
    public void onDestroy() {
      statusBarController.setFireNotifications(false);
      stop();

      //Save preference settings

      SharedPreferences setting = RootStub.getInstance().getPreferences(MODE_PRIVATE);
      SharedPreferences.Editor editor = setting.edit();

      editor.putInt("Stream", stream);
      editor.putInt("Bitrate", bitrate);
      // commit() writes synchronously, so the values are stored before onDestroy returns.
      editor.commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
          // START_STICKY asks the system to recreate the service if it is killed; the intent
          // itself is not used.
          return START_STICKY;
        }
    
    /**
     * Handles setting up the UI for the first time: loads the saved stream
     * and bitrate settings and posts the matching button states.
     */
    public void loadManagerPostUI() {
        Manifest manifest = ManifestManager.getManifest();
        LCNotificationCenter center = LCNotificationCenter.getDefault();
      

        //Load Setting and Set the UI's
        final int streamCount = manifest.getConfig().optInt( "streamCount", 1 );
        SharedPreferences setting = RootStub.getInstance().getPreferences(MODE_PRIVATE);
        // Defaults when nothing is saved: stream 1 and bitrate 0 (auto).
        this.stream = setting.getInt("Stream", 1);
        this.bitrate = setting.getInt("Bitrate", 0);           

        // Exactly one of the three bitrate buttons is posted as down. The ...GoDown names are the
        // same ones onCreate registers the bitrate handlers for.
        if( this.bitrate == 2 ) {
          center.postNotification( "fireSettingsAutoGoUp", null, AudioStreamer.class );
          center.postNotification( "fireSettingsHighGoDown", null, AudioStreamer.class );
          center.postNotification( "fireSettingsLowGoUp", null, AudioStreamer.class );

        } else if( this.bitrate == 1 ) {
          center.postNotification( "fireSettingsAutoGoUp", null, AudioStreamer.class );
          center.postNotification( "fireSettingsHighGoUp", null, AudioStreamer.class );
          center.postNotification( "fireSettingsLowGoDown", null, AudioStreamer.class );

        } else {
          center.postNotification( "fireSettingsAutoGoDown", null, AudioStreamer.class );
          center.postNotification( "fireSettingsHighGoUp", null, AudioStreamer.class );
          center.postNotification( "fireSettingsLowGoUp", null, AudioStreamer.class );

        }

        // The button for the saved stream is posted down and all others up. These GoUp and GoDown
        // names differ from the ...Event names the stream handler listens for.
        for( int i = 1; i < streamCount + 1; i++ ) {
          if( this.stream == i ) {
            center.postNotification( "fireSettingsStream" + i + "GoDown", null, AudioStreamer.class );

          } else {

            center.postNotification( "fireSettingsStream" + i + "GoUp", null, AudioStreamer.class );
          }
        }

        //We just restarted, so we should not be streaming
        synchronized(playerLock) {
          // Leaving AS_PREPARING here is what enables start() and stop().
          playStatus = PlayerStatus.AS_STOPPED;
        }
    }

    /**
     * Registers an IcyMetadataCallback so that it will be notified
     * whenever new metadata is parsed out of the stream.
     * @param aCallback - the callback to register
     */
    public void addIcyMetadataCallback(IcyMetadataCallback aCallback) {
      // The set ignores a callback that is already registered.
      metaCallbacks.add(aCallback);
    }
    
    /**
     * Removes the specified callback.
     * @param aCallback - the callback to remove.
     */
    public void removeIcyMetadataCallback(IcyMetadataCallback aCallback) {
      metaCallbacks.remove(aCallback);
    }

    /**
     * An optional StreamUrlModifier instance.  If provided, this
     * will be used to modify the stream URL before opening it.
     * @param aModifier - an instance of StreamUrlModifier.  It may be
     * set to null to disable modification entirely.
     * @see StreamUrlModifier
     */
    public void setStreamUrlModifier(StreamUrlModifier aModifier) {
      // Only affects live players built by later start() calls.
      modifier = aModifier;
      
    }
    
    /**
     * Maps the current status to its state-specific event, then the general streaming event and
     * the status bar. AS_PREPARING falls to the default case: it gets "UNKNOWN" and no
     * state-specific event.
     */
    private void streamerStateChanged() {
      String stateString = null;
      switch (playStatus) {
      case AS_STOPPED:
        stateString = "STOPPED";
        LCNotificationCenter.getDefault().postNotification(EVENT_STATUS_STOPPED, stateString, AudioStreamer.class);
        break;
      case AS_BUFFERING:
        stateString = "BUFFERING";
        LCNotificationCenter.getDefault().postNotification(EVENT_STATUS_BUFFERING, stateString, AudioStreamer.class);

        break;
      case AS_PLAYING:
        stateString = "PLAYING";
        LCNotificationCenter.getDefault().postNotification(EVENT_STATUS_STREAMING, stateString, AudioStreamer.class);

        break;
      case AS_ERROR:
        stateString = "ERROR";
        LCNotificationCenter.getDefault().postNotification(EVENT_STATUS_ERROR, stateString, AudioStreamer.class);

        break;
      default:
        stateString = "UNKNOWN";
        break;
      }
      
      // Notify the general streaming status
      LCNotificationCenter.getDefault().postNotification(EVENT_STREAMING_STATUS, stateString, AudioStreamer.class);
      
      statusBarController.streamStateChanged(playStatus,stateString);
    }
    
    /**
     * Tells the player that it should start streaming if it is not already doing so.
     */
    public void start() {
      // Nothing starts until loadManagerPostUI() has moved the status out of AS_PREPARING. An
      // existing live or podcast player is resumed rather than replaced. A new live player is
      // built only when neither player exists, or when the live player's thread has ended.
      synchronized(playerLock) {
        if (playStatus == PlayerStatus.AS_PREPARING) {
          return;
        } else if (fireflyPlayer != null && fireflyPlayer.getState() != Thread.State.TERMINATED) {
          if (!fireflyPlayer.isAlive()) {
            fireflyPlayer.start();
            RootBroadcastReceiver.fireAudioStarted();
          }
          return;
        } else if (podcastPlayer != null) {
          if (!podcastPlayer.isPlaying()) {
            podcastPlayer.start();
            RootBroadcastReceiver.fireAudioStarted();
          }
          return;
        }
          
        // For example, stream 2 with bitrate 1 builds "stream2Low", and with bitrate 0 or 2 builds
        // "stream2High". The capacity of 12 is only the initial size.
        StringBuffer streamBuffer  = new StringBuffer(12);
        streamBuffer.append( "stream" );
        streamBuffer.append( stream );

        if( this.bitrate == 1 ) {
          streamBuffer.append( "Low" );

        } else {
          streamBuffer.append( "High" );
        }
        
        Manifest manifest = ManifestManager.getManifest();
        try {
           // getString throws JSONException when the key is missing from the config, which is
           // handled below as AS_ERROR.
           String streamStr = manifest.getConfig().getString( streamBuffer.toString() );
           
           URL streamUrl = new URL(streamStr);
           if (modifier != null) {
              streamUrl = modifier.modifyStreamUrl(streamUrl);
           }
           
           // The player reads from this stream, which reports parsed metadata to
           // icyMetadataCallback.
           IcyMetadataInputStream metadataStream =
             new IcyMetadataInputStream(streamUrl);
           metadataStream.addCallback(icyMetadataCallback);
           fireflyPlayer = new FireflyAACPlayer(metadataStream,playerCallback);
           
           fireflyPlayer.start();
           RootBroadcastReceiver.fireAudioStarted();
         
        } catch (JSONException jsone) {
          Log.e(LOG_TAG,"startPlayback",jsone);
          playStatus = PlayerStatus.AS_ERROR;
          streamerStateChanged();
        } catch (MalformedURLException murle) {
          Log.e(LOG_TAG,"startPlayback",murle);
          playStatus = PlayerStatus.AS_ERROR;
          streamerStateChanged();
        } catch (IOException ioe) {
          Log.e(LOG_TAG,"startPlayback",ioe);
          playStatus = PlayerStatus.AS_ERROR;
          streamerStateChanged();
        }
        // The up-button events are posted whether or not the player was built.
        LCNotificationCenter.getDefault().postNotification("PlayPauseButtonGoUp",null,FireflyAACPlayer.class);
        LCNotificationCenter.getDefault().postNotification("PlayStopButtonGoUp",null,FireflyAACPlayer.class);
      }
    }

  /**
   * Buffering counts as playing, so this returns true from the moment a player starts connecting.
   */
  public boolean isPlaying() {
    return playStatus == PlayerStatus.AS_BUFFERING
        || playStatus == PlayerStatus.AS_PLAYING;
  }
    
    
    
    /**
     * Tells the player that it should stop whatever it is doing, and waits
     * until it reports that it has stopped or failed.
     */
    public void stop() {
      // The status check and the wait happen under playerLock, the release of the players does
      // not: requestStop waits for the players' threads, whose callbacks take playerLock.
      // wait() gives up playerLock, which lets the player callbacks take it, change playStatus and
      // call notify(). This method returns only after the player has reported AS_STOPPED or
      // AS_ERROR. While the service is still AS_PREPARING, it returns at once and posts no button
      // events.
      synchronized(playerLock) {
        if( playStatus == PlayerStatus.AS_PREPARING ) {
            return;
        }
      }
      // The references are cleared after the stop request, so the next start() builds new players
      // instead of resuming these.
      if( fireflyPlayer != null ) {
        fireflyPlayer.requestStop();
        fireflyPlayer = null;
      }
      if (podcastPlayer != null){
        podcastPlayer.requestStop();
        podcastPlayer = null;
      }
      synchronized(playerLock) {
        while(playStatus != PlayerStatus.AS_STOPPED &&
              playStatus != PlayerStatus.AS_ERROR)
        {
          try {
            // The 100 ms timeout rechecks the status even if a notify() was missed.
            playerLock.wait(100);
          } catch (InterruptedException ie) {
            // Keep waiting for the player to report its state
          }
        }
      }
     // Posted only after the player has reported stopped or error.
     LCNotificationCenter.getDefault().postNotification("PlayPauseButtonGoDown",null,AudioStreamer.class);
     LCNotificationCenter.getDefault().postNotification("PlayStopButtonGoDown",null,AudioStreamer.class);
    }

    /**
     * An optional callback that can be registered with this
     * AudioStreamer.  If registered, it will be given an opportunity
     * to modify the stream {@link URL} before it is opened.  You are
     * free to return a new {@link URL} object if needed.
     * 
     * @see AudioStreamer#setStreamUrlModifier(StreamUrlModifier)
     *
     */
    public interface StreamUrlModifier {
      /**
       * Called by start() with the configured stream URL before
       * the stream is opened.
       * 
       * @param aUrl - the configured stream URL
       * @return the URL to stream from
       */
      public URL modifyStreamUrl(URL aUrl);
    }

}
