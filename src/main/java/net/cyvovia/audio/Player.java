/*
 * Start and stop contract; LargeFilePlayer's Thread.start fulfils start.
 */
package net.cyvovia.audio;

interface Player {
 
  public void start();
 
  public void requestStop();

}
