/*
 * Receives each bitmap an LCImage delivers, along with its displayable id.
 */
package net.cyvovia.image;

import android.graphics.Bitmap;

public interface LCImageDelegate
{
	public void receiveImage(final Bitmap image, final String imageName);
}
