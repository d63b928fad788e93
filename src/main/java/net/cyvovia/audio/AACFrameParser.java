package net.cyvovia.audio;

import java.io.IOException;

public class AACFrameParser {
  private static final String LOG_TAG = AACFrameParser.class.getSimpleName();

  private IcyMetadataInputStream input;

  public AACFrameParser(IcyMetadataInputStream input) {
    this.input = input;
  }

  /**
   * Blocks until getData returns a nonzero count; a negative count also ends the loop and is
   * returned as is.
   */
  public int readNextFrame(BufferedFrame frame) throws IOException {
    int bytesRead = 0;
    
    // Keep polling the stream until it hands over a non-empty frame
    for (; bytesRead == 0; bytesRead = input.getData(frame));
    
    return bytesRead;
  }
}
