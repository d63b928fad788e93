/*
 * Plays an AAC stream through an AudioTrack: a BufferedFrameCreateThread decodes the stream and
 * delivers PCM frames through frameCreateCallback, which writes them to the track. run reports
 * buffering, starts that thread and then idles, polling keepGoing every 33 ms; requestStop stops
 * the decoder thread, releases the track and reports stopped.
 */
package net.cyvovia.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import net.cyvovia.audio.BufferedFrameCreateThread.BufferedFrameCreateCallback;

public class FireflyAACPlayer extends Thread implements Player {
  private static String LOG_TAG = FireflyAACPlayer.class.getSimpleName();

  /**
   * At 128 kilobits per second, 8 seconds means about 128000 compressed bytes are read before
   * playback starts.
   */
  private static final int BUFFER_WAIT_SECONDS = 8;
  private final BufferedFrameCreateThread createThread;
  private boolean keepGoing = true;
  private PlayerCallback callback;
  private AudioTrack audioTrack = null;
  
  private long bytesLoaded = 0;

  public FireflyAACPlayer(IcyMetadataInputStream input, PlayerCallback callback) {
    super("FireflyAACPlayer");
    // Field initializers run before the constructor body, so frameCreateCallback is already set
    // when passed here.
    createThread = new BufferedFrameCreateThread(input, frameCreateCallback);
    this.callback = callback;
  }

  public void run() {
    // Under the player's lock, so that a requestStop made before this thread runs is not followed
    // by a buffering report, which would leave AudioStreamer.stop() waiting for a stop.
    synchronized(this) {
      if (keepGoing) {
        callback.buffering();
      }
    }
    createThread.start();
    
    while(keepGoing) {
      try {
        Thread.sleep(33);
      } catch (InterruptedException e) {}
    }
    
  }

  @Override
  public void requestStop() {
    synchronized(this) {
      createThread.requestStop();
      keepGoing = false;
      
      if (audioTrack != null) {
        audioTrack.stop();
        audioTrack.flush();
        audioTrack.release();
      }
      
      audioTrack = null;
      // Reported on every call, including repeated ones and ones made from the callback's error
      // paths.
      callback.stopped();
    }
  }
  
  private final BufferedFrameCreateCallback frameCreateCallback = new BufferedFrameCreateCallback() {
    public int getWaitSeconds() {
      return BUFFER_WAIT_SECONDS;
    }

    public void requestStop() {
      FireflyAACPlayer.this.requestStop();
    }
    
    public void error(Exception e) {
      callback.error(e);
    }

    public void enqueueFrame(BufferedFrame frame) {
      // Inside the anonymous class, this is the callback object, so this lock orders frame
      // deliveries with each other.
      synchronized(this) {
        if (keepGoing) {
          try {
            // The track is built on the first frame because the decoder's rate and channel count
            // are read only after a frame has been decoded; a count of 1 gives mono, anything else
            // stereo.
            if (audioTrack == null) {
              int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
              if (createThread.getChannels() != 1) {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
              }
              int bufferSize = AudioTrack.getMinBufferSize(createThread.getSampleRate(), AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
              bufferSize *= 32;
              
              audioTrack = new AudioTrack(
                  AudioManager.STREAM_MUSIC,
                  createThread.getSampleRate(),
                  channelConfig,
                  AudioFormat.ENCODING_PCM_16BIT,
                  bufferSize,
                  AudioTrack.MODE_STREAM);
            }

            audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
            audioTrack.write(frame.getData(), 0, frame.size());
            bytesLoaded += frame.size();
            
            // Playback starts, and playing is reported, whenever a write finds the track not
            // playing.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
              audioTrack.play();
              callback.playing();
            }
          } catch (Exception e) {
            Log.w(LOG_TAG, "enqueueFrame", e);
            callback.error(e);
            FireflyAACPlayer.this.requestStop();
          }
        }
      }
    }
  };
}
