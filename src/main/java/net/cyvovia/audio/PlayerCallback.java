package net.cyvovia.audio;

/**
  * Use these to know what your converter/player is doing
  */
interface PlayerCallback {
 
  /**
   * These are called from player and timer threads, not necessarily the UI thread.
   */
  public void error(Exception e);
 
  public void playing();

  public void buffering();

  public void stopped();

  public void completed();
}
