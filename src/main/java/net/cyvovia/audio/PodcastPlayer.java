/*
 * Plays a podcast from its URL with one MediaPlayer, prepared synchronously in the constructor.
 * Its state is tracked in a PodcastStatus value that start, pause and requestStop check and
 * update. After the first start, a timer posts position and duration strings to
 * LCNotificationCenter every second. Buffering updates cap how far seekTo may jump, and completion
 * and errors go to the PlayerCallback.
 */
package net.cyvovia.audio;

import android.media.MediaPlayer;

import java.io.IOException;
import java.net.URL;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

import net.cyvovia.tracking.LCNotificationCenter;

class PodcastPlayer implements Player, 
                               MediaPlayer.OnCompletionListener,
                               MediaPlayer.OnBufferingUpdateListener,
   			       MediaPlayer.OnErrorListener,
  		       	       MediaPlayer.OnSeekCompleteListener {

  private static final String LOG_TAG = "PodcastPlayer";

  private enum PodcastStatus { PS_UNPREPARED, PS_PREPARED, PS_PLAYING, PS_PAUSED };

  private MediaPlayer mediaplayer = new MediaPlayer();
  private PlayerCallback callback;
  private URL podcastUrl;
  private PodcastStatus status = PodcastStatus.PS_UNPREPARED;
  /**
   * Percent from 0 to 100, set by onBufferingUpdate; seekTo never goes past it.
   */
  private int bufferedPercent = 0;
  private Timer progressTimer = new Timer("PodcastProgressTimer");
  private TimerTask progressTask = null;

  public PodcastPlayer(URL aPodcastUrl, PlayerCallback aCallback) {
    super();
    podcastUrl = aPodcastUrl;
    callback = aCallback;
    prepare();
  }

  /**
   * prepare() blocks until the network source is ready. On IOException the status stays
   * unprepared, so start and requestStop report an error instead of using the player. Listeners
   * are registered only after a successful prepare.
   */
  private void prepare() {
    try {
      mediaplayer.setDataSource(podcastUrl.toString());
      mediaplayer.prepare();
      mediaplayer.setOnCompletionListener(this);
      mediaplayer.setOnBufferingUpdateListener(this);
      mediaplayer.setOnErrorListener(this);
      mediaplayer.setOnSeekCompleteListener(this);
      status = PodcastStatus.PS_PREPARED;
    } catch (IOException ioe) {
      callback.error(ioe);
      status = PodcastStatus.PS_UNPREPARED;
    }
  }

  public URL getPodcastURL() {
    return podcastUrl;
  }

  public void start() {
    if (status == PodcastStatus.PS_PLAYING) return; // already playing
    if (status == PodcastStatus.PS_UNPREPARED) {
      callback.error(new IllegalStateException("Failed to prepare MediaPlayer"));
      return;
    }
    callback.buffering();
    mediaplayer.start();
    status = PodcastStatus.PS_PLAYING;
    // Created only once, so resuming after a pause schedules no second task; it first runs after
    // one second, then every second.
    if (progressTask == null) {
      progressTask = new TimerTask() {

         @Override
         public void run() {
           // Reports buffering whenever MediaPlayer is not playing, which includes while paused.
           if (mediaplayer.isPlaying()) {
             callback.playing();
           } else {
             callback.buffering();
           }

           // For a 754000 ms duration and a 65000 ms position this gives 12:34 and 1:05, posted as
           // 1:05 / 12:34, with a progress fraction of 0.09.
           int duration_min = mediaplayer.getDuration()/60000;
           int duration_sec = (mediaplayer.getDuration()/1000) % 60;
           int current_min = mediaplayer.getCurrentPosition()/60000;
           int current_sec = (mediaplayer.getCurrentPosition()/1000) % 60;

           StringBuffer text = new StringBuffer();
           Formatter formatter = new Formatter(text, java.util.Locale.US);

           formatter.format("%.02f", (float) mediaplayer.getCurrentPosition()/ mediaplayer.getDuration());
           LCNotificationCenter.getDefault().postNotification("eventProgressRSSPodcast", text.toString(), PodcastPlayer.class);
           // Formatter appends to text, so clearing it keeps each notification to its own string.
           text.setLength(0);

           formatter.format("%01d:%02d / %01d:%02d", current_min, current_sec, duration_min, duration_sec);
           LCNotificationCenter.getDefault().postNotification("eventPodcastTime", text.toString(), PodcastPlayer.class);
           text.setLength(0);

           formatter.format("%01d:%02d", current_min, current_sec);
           LCNotificationCenter.getDefault().postNotification("eventPodcastTime.Progress", text.toString(), PodcastPlayer.class);
           text.setLength(0);

           formatter.format("%01d:%02d", duration_min, duration_sec);
           LCNotificationCenter.getDefault().postNotification("eventPodcastTime.Duration", text.toString(), PodcastPlayer.class);
           text.setLength(0);
         }
      };
      progressTimer.scheduleAtFixedRate(progressTask, 1000, 1000);
    }
  }

  /**
   * A fraction from 0 to 1, not a percentage.
   */
  public float getProgressPercent() {
    return (float) mediaplayer.getCurrentPosition() / mediaplayer.getDuration();
  }

  public void pause() {
    if (mediaplayer.isPlaying()) {
      mediaplayer.pause();
    }
    status = PodcastStatus.PS_PAUSED;
  }

  public void seekTo(float percent) {
    // percent is a fraction while bufferedPercent runs from 0 to 100. On a 600000 ms duration, 0.8
    // asks for 480000, but with 50 buffered, 80 > 50 clamps it to 300000.
    int seekTo = (int) (mediaplayer.getDuration() * percent);
    if ((int) (100.0f * percent) > bufferedPercent) {
      seekTo = mediaplayer.getDuration() * bufferedPercent / 100;
    }
    mediaplayer.seekTo(seekTo);
  }

  public void requestStop() {
    // A player that never prepared is released without stop and reports an error rather than
    // stopped.
    if (status == PodcastStatus.PS_UNPREPARED) {
      progressTimer.cancel();
      mediaplayer.release();
      callback.error(new IllegalStateException("Failed to prepare MediaPlayer"));
      return;
    }
    mediaplayer.stop();
    progressTimer.cancel();
    progressTimer.purge();
    callback.stopped();
    mediaplayer.release();
    // After this, a later start only reports an error.
    status = PodcastStatus.PS_UNPREPARED;
  }

  public boolean isPlaying() {
    return status == PodcastStatus.PS_PLAYING;
  }

  public void onSeekComplete(MediaPlayer mp) {
    StringBuffer text = new StringBuffer();
    Formatter formatter = new Formatter(text, java.util.Locale.US);

    // Posts the new fraction at once rather than waiting for the next timer tick.
    formatter.format("%.02f", (float) mediaplayer.getCurrentPosition()/ mediaplayer.getDuration());
    LCNotificationCenter.getDefault().postNotification("eventProgressRSSPodcast", text.toString(), PodcastPlayer.class);
  }

  public boolean onError(MediaPlayer mp, int what, int extra) {
    callback.error(new IllegalStateException("Mediaplayer error: what: " + what + " extra: " + extra));
    // Returning true marks the error handled, so MediaPlayer doesn't call onCompletion for it.
    return true;
  }

  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    bufferedPercent = percent;
  }

  public void onCompletion(MediaPlayer mp) {
    callback.completed();
  }

}
