/*
 * Plays a live stream by chaining MediaPlayer instances over files that a FileCreateThread fills
 * from the IcyMetadataInputStream. The create thread passes each finished file to enqueueFile,
 * which prepares a player for it and queues it. onComplete starts the next queued player whenever
 * the current one ends. The run loop watches the file still being written; near its buffered end
 * it pauses, asks the user whether to go on, and resumes once enough is buffered.
 */
package net.cyvovia.audio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.cyvovia.metadata.ExitAppManager;
import net.cyvovia.root.RootStub;

/**
  * Plays the stream by handing the buffered files made by the
  * FileCreateThread to MediaPlayer one after another.
  */

class LargeFilePlayer extends Thread implements Player {
  private static final String LOG_TAG = "LargeFilePlayer";
  
  /**
   * Handed to the create thread through getFileSize; 54000 seconds is 15 hours.
   */
  private static final int BUFFER_LENGTH_SECONDS = 54000; //15 hours!
  /**
    *  This is the minimum amount that we can go over when we are close to hitting the end
    * before we drop back into "buffering mode"
    */
  private static final int BUFFER_WAIT_SECONDS = 12;

  /**
   * Guarded by its own monitor: enqueueFile fills it, onComplete and requestStop drain it, and
   * notify wakes a waiting onComplete.
   */
  private final List<FileSizeWrapper> fileQueue = new LinkedList<FileSizeWrapper>();
  private FileSizeWrapper playingWrapper = null;
  /**
   * Set true once a queued player is started, and false by requestStop, which ends the buffering
   * wait in run.
   */
  private boolean prepared = false;
  private volatile boolean keepGoing = true;

  private final FileCreateThread createThread;
  private PlayerCallback callback;

  /**
    * Make sure you pass in the IcyMetadataInputStream
    * otherwise there won't be any data.
    */
  public LargeFilePlayer(IcyMetadataInputStream aInput, PlayerCallback aCallback) {
    super("LargeFilePlayer");
    createThread = new FileCreateThread(aInput, fileCreateCallback);
    callback = aCallback;
  }

  @Override
  public void run() {
    callback.buffering();
    createThread.start();
    // Called directly with null so it blocks until the first file is queued and then starts it; it
    // returns without starting only if a stop was requested.
    onComplete.onCompletion(null);
    
    while (keepGoing) {
      if (playingWrapper.file != null && playingWrapper.file == createThread.bufferingFile) { 
        //Not always true, but very probably true
        int bufferedMillis = createThread.getBufferedMillis();
        int currentPos = playingWrapper.player.getCurrentPosition();
        // Pause when playback is within 2 seconds of the buffered data: with 30000 ms buffered, a
        // position of 28500 gives 30500 and pauses.
        if (currentPos + 2000 > bufferedMillis) { //We're close to the end!
          playingWrapper.player.pause();
          callback.buffering();
          final Object dialogLock = new Object();
          // This thread holds the lock until wait releases it, so a click handler's notify can't
          // fire before this thread is waiting.
          synchronized (dialogLock) {
          	RootStub.getInstance().runOnUiThread(new Runnable() {           	
            	public void run() {
              		AlertDialog.Builder alertBox = new AlertDialog.Builder(RootStub.getInstance());
              		alertBox.setMessage("Your network connection does not have the bandwidth available to listen to this stream");
              		alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { synchronized (dialogLock) {requestStop();ExitAppManager.exitApp();dialogLock.notify();}; } } );
              		alertBox.setPositiveButton("Continue", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { synchronized (dialogLock) {dialogLock.notify();} } } );
              		try {
                		alertBox.show();
              		} catch (Exception e) {
                		Log.w (LOG_TAG, "run", e);
                		synchronized (dialogLock) {dialogLock.notify();}
              		}
            	}
          	});
          	try {
          	  dialogLock.wait();
          	} catch (InterruptedException e) {}
          }
          // Resume only once 12 seconds are buffered ahead: from position 28500 that means at
          // least 40500 ms. A new buffering file or a stop ends the wait early.
          while (prepared 
          		&& playingWrapper.player.getCurrentPosition() + (BUFFER_WAIT_SECONDS * 1000) > createThread.getBufferedMillis())
          {
            if (playingWrapper.file == createThread.bufferingFile) { //Still buffering the same file
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {}
            } else {
            	break;
            }
          }
          if (!keepGoing) {
            break;
          }
          playingWrapper.player.start();
          callback.playing();
          playingWrapper.player.seekTo(currentPos);
        }
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {}
    }
  }

  public void requestStop() {
    // Stops the producer, then clears keepGoing so the run loop and onComplete's wait both end.
    createThread.requestStop();
    keepGoing = false;
    if (playingWrapper != null) {
      if (prepared && playingWrapper.player.isPlaying()) {
        playingWrapper.player.stop();
      }
      playingWrapper.player.release();
      playingWrapper.file.delete();
    }
    callback.stopped();
    prepared = false;
    
    // enqueueFile already prepared the queued players, so each is released and its file deleted.
    synchronized (fileQueue) {
      for (Iterator<FileSizeWrapper> iter = fileQueue.iterator(); iter.hasNext();) {
        FileSizeWrapper wrapper = iter.next();
        wrapper.player.release();
        wrapper.file.delete();
      }
    }
  }

  private final FileCreateThread.FileCreateThreadCallback fileCreateCallback = 
   new FileCreateThread.FileCreateThreadCallback() {
    public int getWaitSeconds() {
      return BUFFER_WAIT_SECONDS;
    }
    public int getFileSize() {
      return BUFFER_LENGTH_SECONDS;
    }  
    // The player reads only aWrapper.size bytes and is prepared before queuing, so onComplete can
    // start it at once; a failure reports the error and stops everything.
    public void enqueueFile(FileSizeWrapper aWrapper) {
      try {
        aWrapper.player = new MediaPlayer();
        FileInputStream fileInput = new FileInputStream(aWrapper.file);
        aWrapper.player.setDataSource(fileInput.getFD(), 0, aWrapper.size);
        fileInput.close();
        aWrapper.player.setOnCompletionListener(onComplete);
        aWrapper.player.prepare();
        synchronized (fileQueue) {
          fileQueue.add(aWrapper);
          fileQueue.notify();
        }
      } catch (IOException ioe) {
        Log.w(LOG_TAG, "enqueueFile", ioe);
        callback.error(ioe);
        requestStop();
      }
    }
    public void requestStop() {
      LargeFilePlayer.this.requestStop();
    }
    public void error(Exception e) {
      callback.error(e);
    }
   };

  private final MediaPlayer.OnCompletionListener onComplete =
   new MediaPlayer.OnCompletionListener() {
    public void onCompletion(MediaPlayer mp) {
      synchronized (fileQueue) {
        // Polls every 100 ms until a file arrives or a stop is requested.
        while (keepGoing && fileQueue.size() == 0) {
          try {
            fileQueue.wait(100);
          } catch (InterruptedException e) {}
        }
        if (keepGoing) {
          // The previous player and its file are freed only once the next one is ready to start.
          if (playingWrapper != null) {
            playingWrapper.player.release();
            playingWrapper.file.delete();
          }
          playingWrapper = fileQueue.remove(0);
          prepared = true;
          playingWrapper.player.start();
          callback.playing();
        }        
      }
    }
  };
}
