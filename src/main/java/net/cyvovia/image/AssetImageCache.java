/*
 * Loads bundled bitmaps by name from the app assets, looking under images/ first and then
 * images/custom/. Each decoded bitmap is kept in a static map keyed by the name, so later calls
 * for the same name skip the asset read. Nothing in the class removes entries.
 */
package net.cyvovia.image;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.cyvovia.root.RootStub;

public class AssetImageCache {

    private static final String LOG_TAG = "AssetImageCache";

    private static final Map<String, Bitmap> imageStrToBitmap = new HashMap<String, Bitmap>(200);

    private AssetImageCache() { }

    public static Bitmap getAssetImage(final String imageStr) throws IOException {
        Bitmap image;
        // A stored name returns its bitmap at once, even if decoding it gave null.
        if (imageStrToBitmap.containsKey(imageStr)) {
            image = imageStrToBitmap.get(imageStr);
        } else {
            //Try the built-in defaults first
            final AssetManager assMan = RootStub.getInstance().getAssets();
            InputStream imageInput;
            try {
                imageInput = assMan.open("images/" + imageStr);
                image = BitmapFactory.decodeStream(imageInput);
                imageInput.close();
                imageStrToBitmap.put(imageStr, image);
            } catch (IOException ioe) {
                //Try the custom ones
                imageInput = assMan.open("images/custom/" + imageStr);
                image = BitmapFactory.decodeStream(imageInput);
                imageInput.close();
                imageStrToBitmap.put(imageStr, image);
            }            
        }
        return image;
    }
}
