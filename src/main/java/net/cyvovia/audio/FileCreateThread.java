/*
 * Daemon thread that fills a chain of preallocated temporary files on the SD card with blocks from
 * its buffer and hands each file to a callback. The first file holds about a minute of audio
 * rounded down to a multiple of 4096 bytes; when a write would overflow a file, the excess starts
 * a new file sized by getFileSize seconds. A file is queued once it holds more than getWaitSeconds
 * of data or when it fills, whichever comes first.
 */
package net.cyvovia.audio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.cyvovia.root.RootStub;

class FileCreateThread extends Thread {
  
  private static final String LOG_TAG = "FileCreateThread";
  
  public interface FileCreateThreadCallback {
    public int getWaitSeconds();
    
    public int getFileSize();
    
    public void requestStop();
    
    public void enqueueFile(FileSizeWrapper wrapper);
    
    public void error(Exception exception);
  }
  
  static {
    // Files from createTempFile below share this prefix, so any left on the card by a previous
    // process are deleted here.
    File sdcard = new File("/sdcard/");
    
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.startsWith("streamer-downloading");
      }
    };
    
    File [] bufferingFiles = sdcard.listFiles(filter);
    
    if (bufferingFiles != null) {
      for (int i = 0; i < bufferingFiles.length; i++) {
        bufferingFiles[i].delete();
      }
    }
  }
  
  public File bufferingFile = null;
  private FileCreateThreadCallback callback = null;
  private IcyMetadataInputStream input = null;
  private RandomAccessFile raf = null;
  private volatile boolean keepGoing = true;
  private int bytesWritten = 0;
  private boolean isNewInput = true;
  
  public FileCreateThread(IcyMetadataInputStream input, FileCreateThreadCallback callback) {
    super("FileCreateThread");
    setDaemon(true);
    this.input = input;
    this.callback = callback;
  }
  
  public void run() {
    try {
      // byteRate is in kilobits per second: 1000 / 8 is exactly 125, so 128 gives 16000 bytes per
      // second.
      int bytesPerSecond = 1000 / 8 * input.getByteRate();
      byte[] buf = new byte[Math.max(bytesPerSecond * 6, 4096)];
      int len = bytesPerSecond * 60;
      // Example at 16000 bytes per second: 960000 leaves 1536 over a multiple of 4096, so the
      // first file is 958464 bytes.
      if (len % 4096 != 0) {
        len -= len % 4096;
      }
      buildNewRaf(len);
      boolean queued = false;
      int waitBytes = bytesPerSecond * callback.getWaitSeconds();
      
      while (keepGoing) {
        int bytesRead = 0;
        int offset = 0;
        if (isNewInput) {
          byte[] firstBlock = new byte[4096];
          int headerOffset = 0;
          
          if (input.getContentType().equalsIgnoreCase("audio/aacp")) {
            headerOffset = aacOffset(firstBlock);
          }
          
          for (int i = 0; i < firstBlock.length - headerOffset; i++) {
            buf[i] = firstBlock[i + headerOffset];
            bytesRead++;
          }
          
          isNewInput = false;
        } else {
          bytesRead += offset;
        }
        
        if (offset == -1) {
          callback.requestStop();
          keepGoing = false;
          break;
        }
        
        // The part that fits, threshold bytes, completes this file; the rest starts the new one,
        // and bytesWritten restarts from that remainder.
        if (bytesWritten + bytesRead > len) {
          int threshold = len - bytesWritten;
          raf.write(buf, 0, threshold);
          Log.i(LOG_TAG, "Bytes Written: " + threshold);
          
          if (!queued) {
            FileSizeWrapper wrapper = new FileSizeWrapper();
            wrapper.file = bufferingFile;
            wrapper.size = len;            
            callback.enqueueFile(wrapper);
          }
          // Later files are sized from getFileSize rather than the fixed minute, and queued resets
          // so each new file gets queued too.
          len = bytesPerSecond * callback.getFileSize();
          buildNewRaf(len);
          queued = false;
          
          raf.write(buf, threshold, bytesRead - threshold);
          Log.i(LOG_TAG, "Bytes Written: " + (bytesRead - threshold));
          raf.seek(bytesRead - threshold);
          bytesWritten = bytesRead - threshold;
        } else {
          raf.write(buf, 0, bytesRead);
          Log.i(LOG_TAG, "Bytes Written: " + bytesRead);
          bytesWritten += bytesRead;
          raf.seek(bytesWritten);
        }
        
        // Queuing once past the wait mark lets playback start before the file is full;
        // wrapper.size is still the full preallocated length.
        if (!queued && bytesWritten > waitBytes) {
          FileSizeWrapper wrapper = new FileSizeWrapper();
          wrapper.file = bufferingFile;
          wrapper.size = len;
          callback.enqueueFile(wrapper);
          queued = true;
        }
      }
      
      input.close();
      if (raf != null) {
        raf.close();
      }
    } catch (IOException e) {
      callback.requestStop();
      callback.error(e);
      Log.w(LOG_TAG, LOG_TAG, e);
    }
  }
  
  public int getBufferedMillis() {
    return 8 * bytesWritten / input.getByteRate();
  }
  
  /**
   * Closes the previous file, makes a new temporary one and extends it to len up front; setting
   * isNewInput makes the next loop pass treat its block as fresh input. A short file shows a
   * dialog that exits the process; failing to create or open it stops the player.
   */
  private void buildNewRaf(long len) {
    try {
      long now = System.currentTimeMillis();
      
      if (raf != null) {
        raf.close();
      }
      
      File sdcard = new File("/sdcard/");
      bufferingFile = File.createTempFile("streamer-downloading", ".aacp", sdcard);
      bufferingFile.deleteOnExit();
      raf = new RandomAccessFile(bufferingFile, "rw");
      isNewInput = true;
      try {
        raf.setLength(len);
        if (raf.length() < len) {
          throw new IOException("Unable to create RandomAccessFile of size " + len);
        }
      } catch (IOException e) {
        callback.error(e);
        Log.e(LOG_TAG, LOG_TAG, e);
        RootStub.getInstance().runOnUiThread(new Runnable() {
          public void run() {
            AlertDialog.Builder fileErrorDialog = new AlertDialog.Builder(RootStub.getInstance());
            fileErrorDialog.setMessage("There is insufficient disk space for proper operation, consider removing other apps and/or data and retrying");
            fileErrorDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                System.exit(1);
              }
            });
            fileErrorDialog.show();
          }
        });
      }
      long time = System.currentTimeMillis() - now;
      Log.i(LOG_TAG, "File Creation time (millis): " + time);
    } catch (IOException e) {
      callback.requestStop();
      callback.error(e);
      Log.e(LOG_TAG, LOG_TAG, e);
    }
  }
  
  /**
   * Returns the index of the first pair matching the ADTS sync pattern: 0xff, then a byte whose
   * bits under mask 0xf6 equal 0xf0, so 0xf1 and 0xf9 match but 0xe1 does not; 0 if none.
   */
  private int aacOffset(byte[] buff) throws IOException {
    for (int i = 0; i < buff.length - 4; i++) {
      int thisByte = buff[i] & 0xff;
      int nextByte = buff[i + 1] & 0xff;
      
      // ADTS sync word
      if (thisByte == 0xff && (nextByte & 0xf6) == 0xf0) {
        return i;
      }
    }
    
    Log.w(LOG_TAG, "MediaPlayerCreateThread: Unable to find frame offset");
    return 0;
  }
  
  public synchronized void requestStop() {
    keepGoing = false;
  }
  
}
