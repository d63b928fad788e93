/*
 * Plain holder pairing a buffered file, its byte size and a media player.
 */
package net.cyvovia.audio;

import android.media.MediaPlayer;

import java.io.File;

final class FileSizeWrapper {
  public File file;
  public int size;
  public MediaPlayer player;
}
