package net.cyvovia.audio;

import java.net.URL;

/**
 * ShoutCast/IceCast streaming metadata hooks.
 */
public interface IcyMetadataCallback {

  /**
   * Called when new streaming metadata is received.
   *
   * @param url the url of the streaming service
   * @param artist the artist
   * @param title the title
   * @param album optional album
   * @param bitrate optional bitrate
   */
  public void metadataUpdated(URL url, String artist, String title, String album, String bitrate);
  
  /**
   * Called when the stream signals the start of a commercial break.
   */
  public void commercialBreakStart();

}
