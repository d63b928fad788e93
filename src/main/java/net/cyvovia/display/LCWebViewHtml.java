/*
 * Shows a fixed-size WebView whose page is built by joining optional prepend text, a body, and
 * optional append text. initialize reads the size, colour, HTML, event names, selector settings
 * and wrapper strings from the manifest JSON. registerEventsForManifest subscribes one listener to
 * each event name, and loadUIViewForManifest creates the view once and loads the page. When a
 * subscribed event arrives, setDataObject runs the selector over its contents and stores the
 * result as the body in place of the manifest HTML. onShow then reloads the page on the UI thread,
 * and data set before the view exists is used at its first load.
 */
package net.cyvovia.display;

import android.view.View;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.UnicodeUtils;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An LCWebView that loads its HTML from a chunk of HTML held 
 * in a '<code><b>html</b></code>' keyed String
 */
public class LCWebViewHtml implements LCDisplayable
{
    private static final String LOG_TAG = "LCWebViewHtml"; //$NON-NLS-1$
    
    private String displayableId = null;
    private int w = 0;
    private int h = 0;
    /**
     * 0xFFFFFFFF equals -1, so the default is transparent; any other value is read as a 24-bit RGB
     * colour.
     */
    private int backgroundColor = 0xFFFFFFFF; // -1 means transparent
    private String html = ""; //$NON-NLS-1$
    private Map<String, String> selectorDict;
    private String prepend = null;
    private String append = null;
    /**
     * Selector output from the latest event; when non-null its toString() replaces html as the
     * page body.
     */
    private Object object;
    /**
     * Created once by loadUIViewForManifest and then kept; while it is null, onShow does nothing.
     */
    private WebView view;
    /**
     * Filled only by initialize; copyWithoutViews hands this same list to the copy.
     */
    private List<String> eventNames = new LinkedList<String>();
    
    @Override
    public void initialize(JSONObject properties, String displayableId) throws ManifestException
    {
        // getInt throws for a missing or non-numeric w or h, which is rethrown as a
        // ManifestException; every other key is optional.
        try {
            this.displayableId = displayableId;
            w = properties.getInt("w");         //$NON-NLS-1$
            h = properties.getInt("h");         //$NON-NLS-1$
            backgroundColor = properties.optInt("backgroundColor", 0xFFFFFFFF);   //$NON-NLS-1$
            html = properties.optString("html", "");    //$NON-NLS-1$ //$NON-NLS-2$
            
            JSONArray aEventNames = properties.optJSONArray("eventNames");  //$NON-NLS-1$
            if (aEventNames != null) {
                for (int i = 0; i < aEventNames.length(); i++) {
                    String eventName = aEventNames.getString(i);
                    eventNames.add(eventName);
                }
            }
            
            // Either source may be absent; SelectorUtils builds from them the map that
            // setDataObject later passes to runSelector.
            selectorDict = SelectorUtils.buildSelectorDict(properties.optJSONObject("selectorDict"),    //$NON-NLS-1$
                    properties.optString("selector", null)); //$NON-NLS-1$
            
            prepend = properties.optString("prepend", null);   //$NON-NLS-1$
            append = properties.optString("append", null);   //$NON-NLS-1$
        }
        catch (JSONException jsone) {
            throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    @Override
    public boolean isValid()
    {
        // Accepts -1 (transparent) up to 0x00FFFFFF; for example 0x00336699 passes, while
        // 0xFF336699 is negative and fails, so manifest colours must leave out the alpha byte.
        return w > 0 && h > 0 && backgroundColor >= 0xFFFFFFFF && backgroundColor <= 0x00FFFFFF;
    }
    
    @Override
    public void registerEventsForManifest(Manifest manifest, String displayableId) throws ManifestException
    {
        for (Iterator<String> iter = eventNames.iterator(); iter.hasNext(); ) {
            String eventName = iter.next();
            // The same listenFunction instance is registered under every name and routes each
            // notification to setDataObject.
            LCNotificationCenter.getDefault().addMessageFunction(eventName, listenFunction);
        }
    }
    
    @Override
    public View loadUIViewForManifest(Manifest manifest) throws ManifestException
    {
        // Repeated calls return the existing view without reloading; refreshes go through onShow.
        if (view != null) {
            return view;
        }
        
        view = new WebView(RootStub.getInstance());
        view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(w, h, 0, 0));
        if (backgroundColor == 0xFFFFFFFF) {
            view.setBackgroundColor(0x00000000);    // totally transparent
        }
        else {
            // OR-ing in 0xFF000000 forces full opacity, so 0x336699 becomes 0xFF336699.
            view.setBackgroundColor(0xFF000000 | backgroundColor);
        }
        
        String loadString;
        // Event data takes priority over the manifest html; prepend and append wrap either body,
        // and null parts become empty strings.
        if (object != null) {
            loadString = (prepend != null ? prepend : "") //$NON-NLS-1$
                    + object.toString()
                    + (append != null ? append : ""); //$NON-NLS-1$
        }
        else {
            loadString = (prepend != null ? prepend : "") //$NON-NLS-1$
                    + (html != null ? html : "")
                    + (append != null ? append : ""); //$NON-NLS-1$
        }
                
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        view.getSettings().setJavaScriptEnabled(true);
        
        // No base URL is given; the text is escaped by UnicodeUtils before loading, and the last
        // argument is a fixed history URL.
        view.loadDataWithBaseURL(null, UnicodeUtils.unicodeEscapeForWeb(loadString),
                "text/html", "utf-8", "http://www.google.com");    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        return view;
    }
    
    public void onShow()
    {
        if (view != null) {
            // The reload is posted with runOnUiThread, so onShow may be called from any thread.
            RootStub.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Builds the page exactly as loadUIViewForManifest does, so the latest
                    // selector output replaces what is shown.
                    String loadString;
                    if (object != null) {
                        loadString = (prepend != null ? prepend : "") //$NON-NLS-1$
                                + object.toString()
                                + (append != null ? append : ""); //$NON-NLS-1$
                    }
                    else {
                        loadString = (prepend != null ? prepend : "") //$NON-NLS-1$
                                + (html != null ? html : "")
                                + (append != null ? append : ""); //$NON-NLS-1$
                    }
                            
                    view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                    view.getSettings().setJavaScriptEnabled(true);
                    
                    view.loadDataWithBaseURL(null, UnicodeUtils.unicodeEscapeForWeb(loadString),
                            "text/html", "utf-8", "http://www.google.com");    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            });
        }
    }
    
    public void onHide()
    {
        // nothing to do
    }
    
    @Override
    public void setDataObject(String eventName, Object dataObject)
    {
        // The selector result, possibly null, replaces the stored object; a null result makes the
        // page fall back to the manifest html.
        object = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);
        onShow();
    }
    
    @Override
    public Object getDataObject()
    {
        return this.object;
    }
    
    @Override
    public LCDisplayable copyWithoutViews()
    {
        // Copies manifest settings only; object and view stay null so the copy builds its own
        // view, while selectorDict and eventNames are shared references.
        LCWebViewHtml copy = new LCWebViewHtml();
        copy.displayableId = this.displayableId;
        copy.w = this.w;
        copy.h = this.h;
        copy.backgroundColor = this.backgroundColor;
        copy.html = this.html;
        copy.selectorDict = this.selectorDict;
        copy.prepend = this.prepend;
        copy.append = this.append;
        copy.eventNames = this.eventNames;
        
        return copy;
    }
    
    /**
     * Created with each instance, so a copy registers its own listener that updates that copy.
     */
    private final NotificationFunction listenFunction = new NotificationFunction() {
        @Override
        public void handleNotification(LCNotification notification)
        {
            setDataObject(notification.eventName, notification.eventContents);
        }
        
        @Override
        public String getDestinationId()
        {
            // Read at call time, so it reports the id set by initialize or copyWithoutViews.
            return displayableId;
        }
        
        @Override
        public String getDestinationClass()
        {
            return "LCWebViewHtml"; //$NON-NLS-1$
        }
    };
}
