/*
 * Base for image displayables. It reads size, opacity, stretch, selector and scale settings from a
 * manifest JSON object, builds one ImageView on demand, and delivers bitmaps to that view and to
 * an optional delegate. Subclasses decide where bitmaps come from by implementing requestImage,
 * which is called when the view is first built and on every onShow. Change events named in the
 * manifest are routed through the notification center to setDataObject, which subclasses override
 * to pick a new image. Since setImage may run on a background thread, the view update is posted to
 * the UI thread, while the delegate is called on the caller's thread.
 */
package net.cyvovia.image;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.display.LCAbsoluteLayout;
import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LCImage implements LCDisplayable
{
    private static final String LOG_TAG = "LCImage";

    /**
     * Created once by loadUIViewForManifest. While both this and delegate are null, setImage drops
     * incoming bitmaps.
     */
    private ImageView view;
    private Bitmap image;

    protected String displayableId;
    private LCImageDelegate delegate;

    protected Map<String, String> selectorDict;
    protected int height = 0;
    protected int width = 0;
    protected int opacity = 100;
    /**
     * isValid keeps both stretch values within plus or minus the matching dimension.
     */
    protected int vertStretch = 0;
    protected int horizStretch = 0;

    /**
     * FIT_XY unless the manifest gives a viewContentMode.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    //Maps an iOS UIViewContentMode name to the closest ScaleType
    private ImageView.ScaleType getScaleTypeForViewContentMode(final String aMode) {
        // Matching ignores case, and any unknown name falls back to FIT_XY.
        if (aMode.equalsIgnoreCase("UIViewContentModeScaleToFill")) {
            return ImageView.ScaleType.FIT_XY;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeScaleAspectFit")) {
            return ImageView.ScaleType.CENTER_INSIDE;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeScaleAspectFill")) {
            return ImageView.ScaleType.CENTER_CROP;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeRedraw")) {
            return ImageView.ScaleType.FIT_XY;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeCenter")) {
            return ImageView.ScaleType.FIT_CENTER;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeTop")) {
            return ImageView.ScaleType.FIT_START;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeBottom")) {
            return ImageView.ScaleType.FIT_END;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeLeft")) {
            return ImageView.ScaleType.FIT_START;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeRight")) {
            return ImageView.ScaleType.FIT_END;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeTopLeft")) {
            return ImageView.ScaleType.FIT_START;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeTopRight")) {
            return ImageView.ScaleType.FIT_START;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeBottomLeft")) {
            return ImageView.ScaleType.FIT_END;
        }
        else if (aMode.equalsIgnoreCase("UIViewContentModeBottomRight")) {
            return ImageView.ScaleType.FIT_END;
        }
        else {
            return ImageView.ScaleType.FIT_XY;
        }

        
    }
    
    protected List<String> imageChangeEventNames = new LinkedList<String>();

    /**
     * Routes each registered notification to setDataObject with its event name and contents.
     * Notifications are addressed by this image's displayableId and the LCImage class name.
     */
    private final NotificationFunction imageChangeEventFunction = new NotificationFunction()
    {
        public void handleNotification(final NotificationFunction.LCNotification aMessage)
        {
            setDataObject(aMessage.eventName, aMessage.eventContents);
        }

        public String getDestinationId()
        {
            return displayableId;
        }

        public String getDestinationClass()
        {
            return LCImage.class.getSimpleName();
        }
    };

    public void initialize(final JSONObject properties, final String displayableId)
           throws ManifestException
    {
        this.displayableId = displayableId;

        try
        {
            // h and w are required. o, horizStretch and vertStretch keep their defaults of 100, 0
            // and 0 when absent.
            height = properties.getInt("h");
            width = properties.getInt("w");

            if (properties.has("o") == true)
            {
                opacity = properties.getInt("o");
            }

            if (properties.has("horizStretch"))
            {
                horizStretch = properties.getInt("horizStretch");
            }

            if (properties.has("vertStretch"))
            {
                vertStretch = properties.getInt("vertStretch");
            }

            // Built from the selectorDict object and the selector string, either of which may be
            // absent.
            selectorDict = SelectorUtils.buildSelectorDict(properties.optJSONObject("selectorDict"),
                                                           properties.optString("selector", null));
            
            final JSONArray aImageChangeEventNames =
                properties.optJSONArray("imageChangeEventNames");
            if (aImageChangeEventNames != null)
            {
                for(int i = 0; i < aImageChangeEventNames.length(); i++)
                {
                    imageChangeEventNames.add(aImageChangeEventNames.getString(i));
                }
            }
            
            final String viewContentMode =
                properties.optString("viewContentMode", null);
            if (viewContentMode != null)
            {
                scaleType = getScaleTypeForViewContentMode(viewContentMode);
            }
        }
        catch(final JSONException jsone)
        {
            throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone);
        }

    }


    /**
     * Besides storing the delegate, this registers the change-event handler for each name in
     * imageChangeEventNames, the same registration registerEventsForManifest performs.
     */
    public final void setDelegate(final LCImageDelegate delegate)
    {
        this.delegate = delegate;
        
        final Iterator<String> iter = imageChangeEventNames.iterator();
        while(iter.hasNext())
        {
            final String imageChangeEventName = iter.next();
            LCNotificationCenter.getDefault().addMessageFunction(imageChangeEventName, imageChangeEventFunction);
        }
    }

    public void onShow()
    {
        // Each show asks the subclass for a fresh bitmap.
        requestImage();
    }

    public void onHide() {
    }

    public void setImage(final Bitmap aImage) {
        // With neither a view nor a delegate there is nowhere to deliver, so the bitmap is not
        // stored.
        if(view != null || delegate != null) {
            //XXX: Needs to factor caps in here
            if (horizStretch == 0 && vertStretch == 0) {
                image = aImage;
            }
            else {
                image = aImage;
            }

            // ImageView may only be touched on the UI thread. The runnable reads the image field
            // when it runs, so a later setImage before then shows the later bitmap.
            RootStub.getInstance().runOnUiThread(new Runnable(){
                public void run() {
                    if (view != null) {
                        view.setImageBitmap(image);
                    }
                }
            });

            if (delegate != null) {
                // Called on whatever thread called setImage, which for downloaded images is the
                // download thread. The displayableId is passed as the image name.
                delegate.receiveImage(image, displayableId);
            }
        }
    }

    public abstract void requestImage();

    public void registerEventsForManifest(final Manifest manifest, final String displayableId) {
        final Iterator<String> iter = imageChangeEventNames.iterator();
        while (iter.hasNext()) {
            final String imageChangeEventName = iter.next();
            LCNotificationCenter.getDefault().addMessageFunction(imageChangeEventName, imageChangeEventFunction);
        }
    }

    public View loadUIViewForManifest(final Manifest manifest)
    {
        ImageView retView;
        // Later calls return the same view, so settings are applied and requestImage runs once per
        // view.
        if (view != null) {
            retView = view;
        }
        else {

            view = new ImageView(RootStub.getInstance());
            view.setAdjustViewBounds(true);

            view.setScaleType(scaleType);
            
            // The manifest w and h become the view size, at offset 0,0.
            net.cyvovia.display.LCAbsoluteLayout.LayoutParams layoutParams =
            new net.cyvovia.display.LCAbsoluteLayout.LayoutParams(width, height, 0, 0);
            
            view.setLayoutParams(layoutParams);
            // For example, opacity 50 gives 50 * 255 / 100 = 127 after integer division; an
            // opacity of 100 skips the call.
            if (opacity != 100) {
                //opacity is a percentage, setAlpha expects 0-255
                view.setAlpha(opacity * 255 / 100);
            }

            // Requested only after view is assigned, so setImage sees a view and keeps the bitmap.
            requestImage();

            retView = view;

            }

        return retView;
	}

	public boolean isValid()
	{
        // For example, width 100 with horizStretch 150 or -150 fails. Change events without a
        // selector also fail.
        if(height < 0 || width < 0 || opacity < 0 || opacity > 100 ||
           vertStretch > height || vertStretch < -height ||
           horizStretch > width || horizStretch < -width ||
           (imageChangeEventNames.size() > 0 && selectorDict.size() == 0))
        {
            return false;
        }

		return true;
	}

	public LCDisplayable copyWithoutViews()
	{
        LCImage retImage = null;

        try {
            // Reflection needs an accessible no-argument constructor on the subclass; either
            // failure returns null.
            retImage = getClass().newInstance();
        
            // Copies only the manifest settings; view, image and delegate stay unset on the copy.
            retImage.height = height;
            retImage.width = width;
            retImage.scaleType = scaleType;
            retImage.opacity = opacity;
            retImage.vertStretch = vertStretch;
            retImage.horizStretch = horizStretch;
            retImage.displayableId = displayableId;
            // The selector map and event-name list are shared with the original rather than
            // copied, so a change to one shows in both.
            retImage.selectorDict = selectorDict;
            retImage.imageChangeEventNames = imageChangeEventNames;
        }
        catch(final InstantiationException ie) {
            Log.e(LOG_TAG, "The Subclass: " + getClass().getSimpleName() + " has no emtpy constructor", ie);
        }
        catch(final IllegalAccessException iae) {
            retImage = null;
        }

		return retImage;
	}

    public String getDisplayableId() {
       return displayableId;
    }
}
