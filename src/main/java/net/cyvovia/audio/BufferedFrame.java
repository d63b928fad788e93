/*
 * Reusable byte buffer with a logical length; setSize reallocates only when growing, so a shrink
 * keeps the larger array.
 */
package net.cyvovia.audio;

public class BufferedFrame {
  private byte[] data;
  private int length;
  
  public byte[] getData() {
    return data;
  }
  
  public void setSize(int size) {
    length = size;
    if (data == null) {
      data = new byte[size];
    } else if (data.length < size) {
      data = new byte[size];
    }
  }
  
  public int size() {
    return length;
  }
}
