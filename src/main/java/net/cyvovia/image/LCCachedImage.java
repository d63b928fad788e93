/*
 * Shows a bundled default image right away, then replaces it with a remote image fetched through
 * ImageCacheManager. The remote URL starts as the manifest's imageUrl and can be changed by a
 * selector run on event data; clearing it leaves just the default. The default is looked up under
 * images/ and then images/custom/, the same order AssetImageCache uses. Here, though, it is read
 * straight from assets on each request without caching.
 */
package net.cyvovia.image;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LCCachedImage extends LCImage
{
    private static final String LOG_TAG = "LCCachedImage";

    /**
     * imageUrl keeps the manifest value for copies; currentImageUrl is what requestImage actually
     * fetches.
     */
    private URL imageUrl = null;
    private URL currentImageUrl;

    //Asset image shown before the remote image is available
    //Default to blank 
    private String defaultImage = "images/blank.png";

    /**
     * Passed to ImageCacheManager so downloaded files can be removed by age or cache size.
     */
    private boolean expires = false;

    public LCCachedImage()
    {
        super();
    }

    @Override
    public void initialize(final JSONObject properties, final String displayableId)
               throws ManifestException
    {
        super.initialize(properties, displayableId);

        try {
            try {
                // imageUrl is optional, but a malformed one fails initialization. defaultImage
                // below is required.
                final String imageUrlStr = properties.optString("imageUrl",null);
                if(imageUrlStr != null)
                {
                    imageUrl = new URL(imageUrlStr);
                }
            }
            catch (final MalformedURLException murle)
            {
                throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", murle);
            }
            
            defaultImage = properties.getString("defaultImage");

            expires = properties.optBoolean("expires", false);

            if (imageUrl != null) {
                currentImageUrl = imageUrl;
            }
        }
        catch(final JSONException jsone)
        {
            throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone);
        }
    }

    @Override
    public boolean isValid()
    {
        // There must be something to fetch: either a selector that can yield a URL or a fixed
        // imageUrl.
        if (selectorDict.size() == 0 && imageUrl == null)
        {
            return false;
        }
        else
        {
            final AssetManager assMan = RootStub.getInstance().getAssets();
            InputStream defaultIn;

            try {
                //Attempt the builtin engine defaults first
                defaultIn = assMan.open("images/" + defaultImage);
                // The decoded bitmap is discarded; this only proves the default can be opened from
                // one of the two folders.
                BitmapFactory.decodeStream(defaultIn);
                defaultIn.close();
            } catch (IOException e) {
                try {
                    //Attempt to get the version from the images/custom folder
                    defaultIn =
                        assMan.open("images/custom/" + defaultImage);
                    BitmapFactory.decodeStream(defaultIn);
                    defaultIn.close();
                }
                catch (final IOException ioe2) {
                    Log.w(LOG_TAG, "isValid", ioe2);
                    return false;
                }
            }            

            return super.isValid();
        }
    }

    @Override
    public void requestImage() {
        final AssetManager assMan = RootStub.getInstance().getAssets();
        InputStream defaultIn;
        Bitmap image;

        try {
            //Attempt the builtin engine defaults first
            defaultIn = assMan.open("images" + "/" + defaultImage);
            image = BitmapFactory.decodeStream(defaultIn);
            defaultIn.close();
            // The default is set first so something is on screen while the download runs.
            setImage(image);
        } catch (IOException e) {
            try {
                //Attempt to get the version from the images/custom folder
                defaultIn =
                    assMan.open("images" + "/" + "custom" +
                    "/" + defaultImage);
                image = BitmapFactory.decodeStream(defaultIn);
                defaultIn.close();
                
                setImage(image);
            }
            catch (final IOException ioe2) { }
        }

        if(currentImageUrl != null) {
            // If the bitmap is already in memory, this calls setImage right away and replaces the
            // default within the same call. Otherwise the download thread calls setImage later.
            ImageCacheManager.requestImage(this, currentImageUrl, expires);
        }

    }

    @Override
    public void setDataObject(final String eventName, final Object dataObject)
    {
        Object imageUrlStr;
        
        if (SelectorUtils.isEventNameInDict(eventName, selectorDict) == false)
        {
            // An event the selector does not cover keeps the current URL, so onShow below simply
            // requests it again.
            imageUrlStr = currentImageUrl;
        }
        else
        {
            imageUrlStr = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);
        }

        try {
            if(imageUrlStr == null) {
                currentImageUrl = null;
            }
            else if("".equals(imageUrlStr.toString())) {
                currentImageUrl = null;
            }
            else {
                currentImageUrl = new URL(imageUrlStr.toString());
            }
        }
        catch(final MalformedURLException murle) {
            // A malformed URL leaves the previous currentImageUrl in place.
            Log.w(LOG_TAG, "setDataObject", murle);
        }

        onShow();
    }

    @Override
    public Object getDataObject()
    {
        return currentImageUrl;
    }

    @Override
    public LCDisplayable copyWithoutViews()
    {
        final LCCachedImage retImage = (LCCachedImage)super.copyWithoutViews();
        
        retImage.imageUrl = imageUrl;
        retImage.defaultImage = defaultImage;
        retImage.expires = expires;

        // The copy fetches the manifest URL, not any URL a selector has since set on this
        // instance.
        retImage.currentImageUrl = imageUrl;
        
        return retImage;
    }
}
