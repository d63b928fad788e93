/*
 * Shows a bundled asset image chosen by name. The name comes from a selector run on event data, or
 * falls back to the manifest's defaultImage. Lookups go through AssetImageCache, so decoded
 * bitmaps are shared across instances. Any change of data calls onShow, which re-requests the
 * bitmap and pushes it to the view or delegate.
 */
package net.cyvovia.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.IOException;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.selector.SelectorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LCApplicationImage extends LCImage {

    private static final String LOG_TAG = "LCApplicationImage";

    private String defaultImage = "blank.png";
    private String currentImage = "blank.png";

    public LCApplicationImage() {
        super();
    }

    @Override
    public void initialize(final JSONObject properties, final String displayableId)
               throws ManifestException
    {
        super.initialize(properties, displayableId);

        try {

            // defaultImage is required; a missing key turns into a ManifestException.
            defaultImage = properties.getString("defaultImage");
            currentImage = defaultImage;
            
        }
        catch(final JSONException jsone)
        {
            throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone);
        }
    }

    @Override
    public boolean isValid()
    {
        try {
            // Loading the default here also caches it, so later fallbacks need no asset read.
            AssetImageCache.getAssetImage(defaultImage);
        }
        catch (final IOException ioe) {
            Log.w(LOG_TAG, "isValid", ioe);
            return false;
        }

        return super.isValid();
    }

    @Override
    public void setDataObject(final String eventName, final Object dataObject)
    {
        Object image;
        if (SelectorUtils.isEventNameInDict(eventName, selectorDict) == false)
        {
            // An event the selector dictionary does not cover resets the image to the default
            // instead of keeping the current one.
            image = defaultImage;
        }
        else
        {
            image = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);
        }

        if(image != null) {
            // Any selector result becomes an asset name through toString. For example, "star.png"
            // loads images/star.png, or images/custom/star.png if the first is missing.
            currentImage = image.toString();
        }
        else {
            currentImage = defaultImage;
        }

        onShow();
    }

    @Override
    public LCDisplayable copyWithoutViews() {
        final LCApplicationImage retImage = (LCApplicationImage)super.copyWithoutViews();
        retImage.defaultImage = defaultImage;
        // The copy starts at the default, not at whatever this instance currently shows.
        retImage.currentImage = defaultImage;
        return retImage;
    }

    @Override
    public Object getDataObject() {
        return currentImage;
    }

    @Override
    public void requestImage() {
        Bitmap image = null;

        try {
            // Falls back to the default when the current name cannot be loaded. If both fail, no
            // image is set and the view keeps its previous bitmap.
            image = AssetImageCache.getAssetImage(currentImage);
        }
        catch(final IOException ioe) {
            Log.w(LOG_TAG, ioe);
            try {
                image = AssetImageCache.getAssetImage(defaultImage);
            }
            catch (final IOException newioe) {
                image = null;
            }
        }

        if (image != null) {
            setImage(image);
        }
    }

    /**
     * Same current-then-default lookup as requestImage, but it returns the bitmap instead of
     * delivering it, and returns null when neither name loads.
     */
    public Bitmap getImage() {
        Bitmap retBitmap = null;
        try {
            retBitmap = AssetImageCache.getAssetImage(currentImage);
        }
        catch(final IOException ioe) {
            Log.w(LOG_TAG, ioe);
            try {
                retBitmap = AssetImageCache.getAssetImage(defaultImage);
            }
            catch (final IOException newioe) {
                retBitmap = null;
            }
        }
        
        if (retBitmap == null) {
            return null;
        } else if (horizStretch != 0 || vertStretch != 0) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(retBitmap);
        }

        return retBitmap;
    }
}
