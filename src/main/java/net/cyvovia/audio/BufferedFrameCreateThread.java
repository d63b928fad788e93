/*
 * Daemon thread that reads AAC frames, decodes each into PCM with one decoder shared by all
 * instances, and passes PCM frames to a callback, holding them back until about getWaitSeconds of
 * compressed audio has arrived. The decoder is also the lock and monitor between run and
 * requestStop: requestStop clears keepGoing and waits while playing is true, and run's finally
 * block resets the decoder, clears playing, closes the input and notifies.
 */
package net.cyvovia.audio;

import android.util.Log;

import com.obrezo.apollo.aac.NativeAACDecoder;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class BufferedFrameCreateThread extends Thread {
  private static final String LOG_TAG = BufferedFrameCreateThread.class.getSimpleName();
  
  private static final NativeAACDecoder decoder = new NativeAACDecoder();
  
  public interface BufferedFrameCreateCallback {
    public int getWaitSeconds();
    
    public void requestStop();
    
    public void enqueueFrame(BufferedFrame frame);
    
    public void error(Exception e);
  }
  
  private BufferedFrameCreateCallback callback = null;
  private IcyMetadataInputStream input = null;
  private boolean keepGoing = true;
  private boolean playing = false;
  
  private int aacBytesRead = 0;
  
  public BufferedFrameCreateThread(IcyMetadataInputStream input, BufferedFrameCreateCallback callback) {
    super("BufferedFrameCreateThread");
    setDaemon(true);
    this.input = input;
    this.callback = callback;
  }
  
  public void run() {
    try {
      AACFrameParser frameParser = new AACFrameParser(input);
      int byteRate = input.getByteRate();
      int bitsPerKilobit = 1000;
      int bitsPerByte = 8;
      // byteRate is treated as kilobits per second: at 128 that is 16000 bytes per second, and an
      // 8 second wait gives 128000 bytes.
      int waitBytes = (bitsPerKilobit * byteRate / bitsPerByte) * callback.getWaitSeconds();
      aacBytesRead = 0;
      
      List<BufferedFrame> waitFrames = new LinkedList<BufferedFrame>();
      BufferedFrame aacFrame = new BufferedFrame();
      BufferedFrame pcmFrame = new BufferedFrame();
      pcmFrame.setSize(32768);
      
      while (keepGoing) {
        playing = true;
        int aacFrameLen = frameParser.readNextFrame(aacFrame);
        aacBytesRead += aacFrameLen;
        
        synchronized (decoder) {
          int numBytes = decoder.decodeAACFrame(aacFrame.getData(), 0, aacFrame.size(), pcmFrame.getData());
          pcmFrame.setSize(numBytes);
        }
        
        if (waitBytes < aacBytesRead) {
          if (waitFrames.size() > 0) {
            for (BufferedFrame waitFrame : waitFrames) {
              callback.enqueueFrame(waitFrame);
            }
            
            waitFrames.clear(); // Free up the buffered waiting frames
          }
          
          callback.enqueueFrame(pcmFrame);
        } else {
          // A held frame must keep its own buffer, so a fresh one replaces it; after the wait,
          // pcmFrame is reused, so the callback has to consume its data before returning.
          waitFrames.add(pcmFrame);
          pcmFrame = new BufferedFrame();
          pcmFrame.setSize(32768);
        }
      }
    } catch (Exception e) {
      // Cleared before the callback's stop, which calls back into requestStop here and would
      // otherwise keep waiting on this thread's own flag.
      playing = false;
      callback.requestStop();
      callback.error(e);
      Log.w(LOG_TAG, "** !! " + LOG_TAG, e);
    } finally {
      synchronized (decoder) {
        try {
          decoder.reset();
          playing = false;
          input.close();
          decoder.notify();
        } catch (IOException e) {
          Log.w(LOG_TAG, "****!!!! " + LOG_TAG, e);
        }
      }
    }
  }
  
  public int getBufferedMillis() {
    // Example: 16000 bytes read at 128 gives 128000 / 128 = 1000 milliseconds.
    return aacBytesRead * 8 / input.getByteRate();
  }
  
  public synchronized void requestStop() {
    synchronized (decoder) {
      keepGoing = false;
      try {
        while (playing) {
          decoder.wait(100);
        }
      } catch (InterruptedException e) {}
    }
  }
  
  public int getSampleRate() {
    synchronized (decoder) {
      return decoder.getSampleRate();
    }
  }
  
  public int getChannels() {
    synchronized (decoder) {
      return decoder.getChannels();
    }
  }
}
