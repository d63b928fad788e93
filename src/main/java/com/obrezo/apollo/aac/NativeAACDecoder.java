/*
 * Wraps a native AAC decoder reached through an integer handle: the constructor obtains it,
 * decodeAACFrame turns one AAC frame into PCM bytes, and reset and dispose act on it. Sample rate
 * and channel count start at zero, are fetched from the native side while still zero, and are
 * cleared again by reset. dispose zeroes the handle, so repeated calls, including the one from
 * finalize, free it once.
 */
package com.obrezo.apollo.aac;

public class NativeAACDecoder {
  private static final String LOG_TAG = NativeAACDecoder.class.getSimpleName();
  
  static {
    System.loadLibrary("firefly");
  }
  
  private int decoderHandle;
  private int sampleRate;
  private int channels;
  
  public NativeAACDecoder() {
    decoderHandle = setup();
    if (decoderHandle == 0) {
      throw new RuntimeException("Couldn't set up AAC decoder");
    }
  }
  
  public int decodeAACFrame(byte[] aacBuffer, int startIndex, int numBytes, byte[] pcmBuffer) {
    int numPCMBytes = decodeAACFrame(decoderHandle, aacBuffer, startIndex, numBytes, pcmBuffer);
    
    // A negative result is an error code; otherwise it is the number of PCM bytes written into
    // pcmBuffer.
    if (numPCMBytes < 0) {
      throw new RuntimeException("Error decoding AAC frame: " + numPCMBytes);
    } else {
      return numPCMBytes;
    }
  }
  
  public void dispose() {
    if (decoderHandle != 0) {
      dispose(decoderHandle);
      decoderHandle = 0;
    }
  }
  
  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }
  
  public int getChannels() {
    if (channels == 0 && decoderHandle != 0) {
      updateChannelConfiguration(decoderHandle);
    }
    return channels;
  }
  
  public int getSampleRate() {
    if (sampleRate == 0 && decoderHandle != 0) {
      updateChannelConfiguration(decoderHandle);
    }
    return sampleRate;
  }
  
  public void reset() {
    int result = reset(decoderHandle);
    
    if (result != 0) {
      throw new RuntimeException("Error resetting AAC decoder: " + result);
    }
    
    sampleRate = 0;
    channels = 0;
  }
  
  private native int setup();
  private native void updateChannelConfiguration(int handle);
  private native int decodeAACFrame(int handle, byte[] aacBuffer, int startIndex, int buffSize,
      byte[] audioBuffer);
  private native int reset(int handle);
  private native void dispose(int handle);
}
