/*
 * Shows a fixed-size WebView whose page is fetched over HTTP on a background thread and then
 * loaded with optional prepend and append text around the body. initialize reads the size, colour,
 * URL, event names, selector settings, wrapper strings and a list of cookie maps from the manifest
 * JSON. loadUIViewForManifest builds the view once, seeds the WebView cookie store, and starts a
 * fetch of the event data's URL or else the manifest URL; with neither, it loads only prepend plus
 * append. Subscribed events reach setDataObject, which stores the selector result and calls onShow
 * to fetch again. requestUrl records the target in loadUrl and starts a thread running
 * ReadConnection, which does the GET off the UI thread and posts the result back to the view.
 */
package net.cyvovia.display;

import android.graphics.Picture;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An LCWebView that loads its HTML from a URL
 * held in a '<code><b>url</b></code>' keyed String
 */
public class LCWebViewUrl implements LCDisplayable
{
    private static final String LOG_TAG = "LCWebViewUrl";   //$NON-NLS-1$
    
    private String displayableId;
    private int w = 0;
    private int h = 0;
    /**
     * 0xFFFFFFFF equals -1, so the default is transparent; other values are read as 24-bit RGB and
     * made opaque when the view is built.
     */
    private int backgroundColor = 0xFFFFFFFF; // -1 means transparent
    /**
     * Fetched when no event data is set; may be null, in which case only the wrapper text is
     * shown.
     */
    private String url = null;
    private Map<String, String> selectorDict;
    private String prepend = null;
    private String append = null;
    private List<String> eventNames = new LinkedList<String>();
    /**
     * One map per manifest cookie object; an entry needs Name and Value, while Domain and Path are
     * optional.
     */
    private List<Map<String, String>> cookieArr = new LinkedList<Map<String, String>>();
    
    /**
     * Latest selector output; its toString() is used as the URL to fetch.
     */
    private Object object;
    private WebView view;
    /**
     * Written by requestUrl and read once at the start of each ReadConnection run.
     */
    private URL loadUrl = null;
    private URL baseURL;
    /**
     * The most recently started fetch thread; it is assigned only under the instance lock.
     */
    private Thread readThread = null;
    
    @Override
    public void initialize(JSONObject properties, String displayableId) throws ManifestException
    {
        try {
            this.displayableId = displayableId;
            // getInt throws for a missing or non-numeric w or h, which is rethrown as a
            // ManifestException.
            w = properties.getInt("w");         //$NON-NLS-1$
            h = properties.getInt("h");         //$NON-NLS-1$
            backgroundColor = properties.optInt("backgroundColor", 0xFFFFFFFF);   //$NON-NLS-1$
            url = properties.optString("url", null);      //$NON-NLS-1$
            
            JSONArray aEventNames = properties.optJSONArray("eventNames");  //$NON-NLS-1$
            if (aEventNames != null) {
                for (int i = 0; i < aEventNames.length(); i++) {
                    String eventName = aEventNames.getString(i);
                    eventNames.add(eventName);
                }
            }
            
            selectorDict = SelectorUtils.buildSelectorDict(properties.optJSONObject("selectorDict"),    //$NON-NLS-1$
                    properties.optString("selector", null)); //$NON-NLS-1$
            
            prepend = properties.optString("prepend", null);   //$NON-NLS-1$
            append = properties.optString("append", null);   //$NON-NLS-1$
            
            // Each element must be a JSON object; any other element makes getJSONObject throw,
            // which surfaces as a ManifestException.
            JSONArray aCookieArr = properties.optJSONArray("cookies");   //$NON-NLS-1$
            if (aCookieArr != null) {
                for (int i = 0; i < aCookieArr.length(); i++) {
                    JSONObject cookieDict = aCookieArr.getJSONObject(i);
                    Map<String, String> cookieMap = new HashMap<String, String>(cookieDict.length());
                    // Every key of the cookie object is copied, so keys other than Name, Value,
                    // Domain and Path are kept but never read.
                    Iterator<String> iter = cookieDict.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = cookieDict.getString(key);
                        cookieMap.put(key, value);
                    }
                    cookieArr.add(cookieMap);
                }
            }
        }
        catch (JSONException jsone) {
            throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    @Override
    public boolean isValid()
    {
        // Accepts -1 (transparent) up to 0x00FFFFFF; 0x00336699 passes, while 0xFF336699 is
        // negative and fails.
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
        // The view, the cookies and the picture listener are set up only on the first call; later
        // calls just return the view.
        if (view == null) {
            view = new WebView(RootStub.getInstance());
            view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(w, h, 0, 0));
            if (backgroundColor == 0xFFFFFFFF) {
                view.setBackgroundColor(0x00000000);    // totally transparent
            }
            else {
                view.setBackgroundColor(0xFF000000 | backgroundColor);
            }
            
            // createInstance must run before CookieSyncManager.getInstance() is used for the sync
            // below.
            CookieSyncManager.createInstance(RootStub.getInstance());
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies are attached to the URL that is about to be fetched; if neither event data
            // nor url exists, none are set.
            String pageUrl = object != null ? object.toString() : url;
            
            for (Iterator<Map<String, String>> iter = cookieArr.iterator(); iter.hasNext(); ) {
                Map<String, String> cookieMap = iter.next();
                String name = cookieMap.get("Name");    //$NON-NLS-1$
                String value = cookieMap.get("Value");  //$NON-NLS-1$
                // Entries lacking Name or Value are logged and skipped here, and again in
                // ReadConnection.
                if (name == null || value == null) {
                    Log.e(LOG_TAG, "readConnection: Badly formatted cookie: " + displayableId //$NON-NLS-1$
                            + "  Missing name or value");    //$NON-NLS-1$
                    continue;
                }
                
                BasicClientCookie cookie = new BasicClientCookie(name, value);
                String domain = cookieMap.get("Domain");    //$NON-NLS-1$
                if (domain != null) {
                    cookie.setDomain(domain);
                }
                String path = cookieMap.get("Path");    //$NON-NLS-1$
                if (path != null) {
                    cookie.setPath(path);
                }
                
                if (pageUrl != null) {
                    // The WebView gets a header-style string; for Name sid, Value 42 and Path /,
                    // it receives "sid=42; path=/".
                    cookieManager.setCookie(pageUrl, cookie.getName() + "=" + cookie.getValue()   //$NON-NLS-1$
                            + (domain != null ? "; domain=" + domain : "")   //$NON-NLS-1$ //$NON-NLS-2$
                            + (path != null ? "; path=" + path : ""));   //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            
            // Pushes the cookies set above into the WebView's store before the page is requested.
            CookieSyncManager.getInstance().sync();
            
            // The same order as onShow: event data first, then the manifest url, then a page made
            // of prepend and append alone.
            if (object != null) {
                requestUrl(this.object.toString());
            }
            else if (url != null) {
                requestUrl(this.url);
            }
            else {
                view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                view.getSettings().setJavaScriptEnabled(true);
                // Without a URL there is no body, so only the wrapper text is loaded, without any
                // fetch.
                view.loadData(UnicodeUtils.unicodeEscapeForWeb((prepend != null ? prepend : "") //$NON-NLS-1$
                    + (append != null ? append : "")), "text/html", "utf-8");   //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // Each time the page draws a new picture, the listener moves focus into the view.
            view.setPictureListener(pictureListener);
        }
        
        return view;
    }
    
    @Override
    public void onShow()
    {
        // Does nothing before the view exists; the first load then happens in
        // loadUIViewForManifest.
        if (view != null) {
            if (object != null) {
                requestUrl(this.object.toString());
            }
            else if (url != null) {
                requestUrl(this.url);
            }
            else {
                view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                view.getSettings().setJavaScriptEnabled(true);
                view.loadData(UnicodeUtils.unicodeEscapeForWeb((prepend != null ? prepend : "") //$NON-NLS-1$
                    + (append != null ? append : "")), "text/html", "utf-8");  //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
    
    public void onHide()
    {
        // nothing to do
    }
    
    @Override
    public void setDataObject(String eventName, Object dataObject)
    {
        // A null selector result makes onShow fall back to the manifest url.
        object = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);
        onShow();
    }

    @Override
    public Object getDataObject()
    {
        return object;
    }

    @Override
    public LCDisplayable copyWithoutViews()
    {
        // Copies manifest settings only; object, view, loadUrl and readThread stay unset so the
        // copy builds and fetches for itself.
        LCWebViewUrl copy = new LCWebViewUrl();
        copy.displayableId = this.displayableId;
        copy.w = this.w;
        copy.h = this.h;
        copy.backgroundColor = this.backgroundColor;
        copy.url = this.url;
        copy.selectorDict = this.selectorDict;
        copy.prepend = this.prepend;
        copy.append = this.append;
        copy.eventNames = this.eventNames;
        // The cookie list is shared with the copy, not duplicated.
        copy.cookieArr = this.cookieArr;

        return copy;
    }
    
    /**
     * An unparsable string is logged and ignored, leaving loadUrl and the shown page unchanged.
     */
    private void requestUrl(String url)
    {
        try {
            loadUrl = new URL(url);
        } catch (MalformedURLException murle) {
            Log.w(LOG_TAG, "requestUrl", murle);    //$NON-NLS-1$
            return;
        }
        
        // Each call starts a new thread, and every such thread runs the single readConnection
        // instance.
        synchronized (this) {
            readThread = new Thread(readConnection, LOG_TAG + "-ReadThread");   //$NON-NLS-1$
            // Daemon status keeps the fetch thread from holding the process open.
            readThread.setDaemon(true);
            readThread.start();
        }
    }
    
    /**
     * Fetches loadUrl with HttpClient on the worker thread, then hands the body to the WebView;
     * every view call is posted to the UI thread.
     */
    private final class ReadConnection implements Runnable
    {
        public void run()
        {
            // Takes a copy of the field so that a later requestUrl cannot change the URL partway
            // through this request; the UI runnable below uses this copy.
            final URL loadUrl = LCWebViewUrl.this.loadUrl;
            try
            {
                // Stops any page still loading while the new one is fetched.
                RootStub.getInstance().runOnUiThread(new Runnable() {
                    public void run()
                    {
                        view.stopLoading();
                    }
                });

                HttpGet httpGet = new HttpGet(loadUrl.toString());
                
                HttpParams httpParams = new BasicHttpParams();
                // The connect and read timeouts are 120000 ms each, so a stalled server can hold
                // this thread for up to two minutes per phase.
                HttpConnectionParams.setConnectionTimeout(httpParams, 120000);      // 120 seconds
                HttpConnectionParams.setSoTimeout(httpParams, 120000);              // 120 seconds
                
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                
                // A new cookie store is built for each request from the manifest cookies, with
                // domain and path when they are given.
                CookieStore cookieStore = new BasicCookieStore();
                for (Iterator<Map<String, String>> iter = cookieArr.iterator(); iter.hasNext(); ) {
                    Map<String, String> cookieMap = iter.next();
                    String name = cookieMap.get("Name");    //$NON-NLS-1$
                    String value = cookieMap.get("Value");  //$NON-NLS-1$
                    if (name == null || value == null) {
                        Log.e(LOG_TAG, "readConnection: Badly formatted cookie: " + displayableId //$NON-NLS-1$
                                + "  Missing name or value");    //$NON-NLS-1$
                        continue;
                    }
                    
                    BasicClientCookie cookie = new BasicClientCookie(name, value);
                    String domain = cookieMap.get("Domain");    //$NON-NLS-1$
                    if (domain != null) {
                        cookie.setDomain(domain);
                    }
                    String path = cookieMap.get("Path");    //$NON-NLS-1$
                    if (path != null) {
                        cookie.setPath(path);
                    }
                    
                    cookieStore.addCookie(cookie);
                }
                httpClient.setCookieStore(cookieStore);

                final HttpResponse response = httpClient.execute(httpGet);

                // Responses outside 200 to 299 are only logged; their body is still loaded below.
                if (response.getStatusLine().getStatusCode() < HttpStatus.SC_OK
                        || response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    Log.w(LOG_TAG, "ReadConnection: Status Code: "   //$NON-NLS-1$
                            + response.getStatusLine().getStatusCode());
                }

                final HttpEntity entity = response.getEntity();
                final Header[] mimeTypes = response.getHeaders("Content-Type"); //$NON-NLS-1$
                String mimeType = "text/html";  //$NON-NLS-1$
                // Only the media type of the first Content-Type header is kept, so "text/html;
                // charset=utf-8" yields "text/html"; with no such header, text/html is assumed.
                if (mimeTypes != null && mimeTypes.length > 0) {
                    mimeType = mimeTypes[0].getValue().split(";")[0];   //$NON-NLS-1$
                }
                final String finalMime = mimeType;
                // The body is read here on the worker thread; the entity's declared charset is
                // also passed to the WebView as the encoding.
                final String body = EntityUtils.toString(entity, EntityUtils.getContentCharSet(entity));
                
                // Drops the last path segment to get a directory for the base URL:
                // "/a/b/page.html" becomes "/a/b", "/page.html" has its slash at index 0 and stays
                // whole, and an empty path stays empty.
                String path = loadUrl.getPath();
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash > 0) {
                    path = path.substring(0, lastSlash);
                }
                final String finalPath = path;
                
                RootStub.getInstance().runOnUiThread(new Runnable() {
                    public void run()
                    {
                        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                        view.getSettings().setJavaScriptEnabled(true);
                        
                        // The base URL joins the protocol, "://", the host and that directory, so
                        // relative links and resources in the fetched body resolve against the
                        // server that sent it.
                        view.loadDataWithBaseURL(loadUrl.getProtocol() + "://"    //$NON-NLS-1$
                                + loadUrl.getHost()
                                + finalPath,
                        (prepend != null ? prepend : "") //$NON-NLS-1$
                                + body
                                + (append != null ? append : ""), //$NON-NLS-1$
                        finalMime,
                        EntityUtils.getContentCharSet(entity),
                        null);
                        
                        // Focus moves into the view once the new content has been set.
                        view.requestFocus(View.FOCUS_DOWN);
                    }
                });
            } catch (IOException ioe) {
                // Network and read failures are only logged; the view keeps whatever remained
                // after stopLoading.
                Log.w(LOG_TAG, "readConnection", ioe);  //$NON-NLS-1$
            }
        }
    }
    
    /**
     * One instance serves every fetch thread; its only per-request state is the loadUrl copy taken
     * in run.
     */
    private final ReadConnection readConnection = new ReadConnection();
    
    private final NotificationFunction listenFunction = new NotificationFunction() {
        @Override
        public void handleNotification(LCNotification notification)
        {
            // Forwards the event name and contents, so the selector result becomes the next URL to
            // fetch.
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
            return "LCWebViewUrl";  //$NON-NLS-1$
        }
    };
    
    /**
     * Static and stateless: it acts on the WebView passed in, so one instance serves every view.
     */
    private static final WebView.PictureListener pictureListener = new WebView.PictureListener() {
        @Override
        public void onNewPicture(WebView webView, Picture pic)
        {
            webView.requestFocus(View.FOCUS_DOWN);
        }
    };
}
