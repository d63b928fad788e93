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
   * @param title the title
   * @param album optional album
   * @param artist the artist
   * @param type optional type (category) of the entry
   */
  public void metadataUpdated(URL url, String title, String album, String artist, String type);
  
  /**
   * Called when the stream signals the start of a commercial break.
   */
  public void commercialBreakStart();

}
