/*
 * Shows a fixed-size WebView that loads either a configured URL or a string picked from incoming
 * event data, and hands taps to an external browser. initialize reads the configuration.
 * registerEventsForManifest subscribes one shared notification function, and its events flow into
 * setDataObject. The selector result is kept in object and, when non-null, takes precedence over
 * url. setDataObject and loadUIViewForManifest only set the needsLoad and needsShown flags and
 * then call onShow, which applies them on the UI thread; page scripts call back into Java through
 * the HtmlCallback bridge.
 */
package net.cyvovia.display;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCWebViewWizz
    extends WebViewClient
    implements LCDisplayable {
    private static final String LOG_TAG = "LCWebViewWizz";

    private int width = 0;
    private int height = 0;
    /**
     * 0xFFFFFFFF is the int -1 and marks the default opaque white; any other value is a plain RGB
     * colour without an alpha byte.
     */
    private int backgroundColor = 0xFFFFFFFF;
    private String html = "";
    private String prepend = null;
    private String append = null;
    private String url = null;
    private String displayableId;

    private Map<String, String> selectorDict;

    private List<String> eventNames = new LinkedList<String>();

    private WebView view;

    /**
     * Last selector result; when non-null, its toString() replaces url as the page to load or
     * open.
     */
    private Object object = null;

    /**
     * needsLoad asks the next onShow to call loadUrl and is cleared after every run; needsShown
     * decides visibility on each onShow.
     */
    private boolean needsLoad = false;
    private boolean needsShown = false;

    private final HtmlCallback callback = new HtmlCallback();

    /**
     * "w" and "h" are required, so a missing or non-integer value surfaces as a ManifestException;
     * the other keys fall back to defaults. Event names are appended, so a second call keeps the
     * earlier ones.
     */
    @Override
    public void initialize(JSONObject properties, String displayableId)
        throws ManifestException {
        try {
            this.displayableId = displayableId;
            this.width = properties.getInt("w");
            this.height = properties.getInt("h");
            this.backgroundColor = properties.optInt("backgroundColor", 0xFFFFFFFF);
            this.url = properties.optString("url", null);

            JSONArray aEventNames = properties.optJSONArray("eventNames");
            if (aEventNames != null) {
                for (int i = 0; i < aEventNames.length(); i++) {
                    String eventName = aEventNames.getString(i);
                    eventNames.add(eventName);
                }
            }

            selectorDict =
                    SelectorUtils.buildSelectorDict(properties.optJSONObject("selectorDict"),
                                                    properties.optString("selector", null));

        } catch (JSONException jsone) {
            throw new ManifestException("The DisplayableId: " + displayableId +
                                        " cannot initialize", jsone);
        }
    }

    @Override
    public boolean isValid() {
        // Accepts only positive sizes and a colour from -1 through 0xFFFFFF, which is the white
        // marker or an RGB value with no alpha byte; for example 0x80FF0000 is a negative int
        // below -1, so it fails.
        return (width > 0) && (height > 0) && (backgroundColor >= 0xFFFFFFFF) &&
                (backgroundColor <= 0xFFFFFF);
    }

    /**
     * Subscribed under every configured event name; each delivery replaces the shown content
     * through setDataObject.
     */
    private final NotificationFunction eventFunction = new NotificationFunction() {
        @Override
        public void handleNotification(LCNotification notification) {
            setDataObject(notification.eventName, notification.eventContents);
        }

        @Override
        public String getDestinationId() {
            return displayableId;
        }

        @Override
        public String getDestinationClass() {
            return "LCWebViewWizz";
        }

    };

    @Override
    public void registerEventsForManifest(Manifest manifest, String displayableId)
        throws ManifestException {
        Iterator<String> iter = eventNames.iterator();
        while (iter.hasNext()) {
            String eventName = iter.next();
            LCNotificationCenter.getDefault().addMessageFunction(eventName, eventFunction);
        }
    }

    @Override
    public View loadUIViewForManifest(Manifest manifest)
        throws ManifestException {

        // The view is built once and reused, so later calls return the same instance with its
        // current state.
        if (view != null) {
            return view;
        }

        view = new WebView(RootStub.getInstance());

        view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));
        view.setWebViewClient(this);
        // Starts hidden; onShow makes it visible only when needsShown is set.
        view.setVisibility(View.INVISIBLE);

        // On touch release, open the iframe's (or the page's) source externally
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release is acted on. The script takes the first iframe, or else the
                // document, and passes its src to the bridge, falling back to loadDefault when
                // there is no src.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.loadUrl("javascript:" +
                                 "var iFrame = document.getElementsByTagName('iframe').item(0);" +
                                 "if (iFrame) {" + "  if (iFrame.src) {" +
                                 "    callback.loadSrc(iFrame.src);" + "   } else {" +
                                 "    callback.loadDefault();" + "   }" + "} else {" +
                                 "  if (document.src) {" + "    callback.loadSrc(document.src);" +
                                 "   } else {" + "    callback.loadDefault();" + "   }" + "}");
                }
                // Returning true consumes every touch, so the page never gets its own taps or
                // scrolling and only the external open happens.
                return true;
            }

        });

        // The white marker is used as is; any other value gets a full alpha byte forced on, so
        // 0x336699 becomes 0xFF336699.
        if (backgroundColor == 0xFFFFFFFF) {
            view.setBackgroundColor(0xFFFFFFFF);
        } else {
            view.setBackgroundColor(0xFF000000 | backgroundColor);
        }

        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // JavaScript is needed both for the injected touch script and for the bridge registered
        // next.
        view.getSettings().setJavaScriptEnabled(true);

        // Exposes HtmlCallback to page scripts under the global name callback, which the touch
        // script calls.
        view.addJavascriptInterface(callback, "callback");

        // With a configured url, the first onShow loads and reveals it; without one, the view
        // stays hidden until setDataObject supplies content.
        needsLoad = url != null;
        needsShown = url != null;

        onShow();

        return view;
    }

    @Override
    public void onShow() {
        // View changes must happen on the UI thread, so object and the flags are read when the
        // runnable runs, not when onShow is called.
        RootStub.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String loadString = null;

                // Same choice as setDataObject: the selector result wins over the configured url.
                if (object == null) {
                    loadString = url;
                } else {
                    loadString = object.toString();
                }

                if (view != null) {
                    if (needsShown) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }

                    // Loads only on request, so an onShow call with no new data and no fresh view
                    // leaves the page as it is.
                    if ((loadString != null) && needsLoad) {
                        view.setWebViewClient(LCWebViewWizz.this);
                        view.loadUrl(loadString);
                    }
                }
                // Cleared on every run, including when view is null, so each load request is used
                // at most once.
                needsLoad = false;
            }
        });
    }

    @Override
    public void onHide() {
    }

    /**
     * Bridge object called from page JavaScript; both of its paths end in openExternally.
     */
    private class HtmlCallback {
        public HtmlCallback() {

        }

        /**
         * Opens the current content, which is the selector result if any and url otherwise; with
         * neither, nothing happens.
         */
        public void loadDefault() {
            String s = null;

            if (object == null) {
                s = url;
            } else {
                s = object.toString();
            }

            if (s != null) {
                openExternally(s);
            }
        }

        /**
         * A null src from the script falls back to the current content.
         */
        public void loadSrc(String src) {
            if (src != null) {
                openExternally(src);
            } else {
                loadDefault();
            }
        }
    }

    /**
     * Builds a VIEW intent in the browsable category with no fixed component, so the system
     * chooses the app. A URI without a scheme, such as a relative path, has a null scheme and is
     * ignored.
     */
    private static void openExternally(String s) {
        Uri uri = Uri.parse(s);
        // the page may hand the bridge any URI; only web pages are opened
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        RootStub.getInstance().startActivity(intent);
    }

    @Override
    public void setDataObject(String eventName, Object dataObject) {
        // The selector picks the value to show out of the event data; a null result means falling
        // back to url.
        object = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);
        String loadString = null;

        if (object == null) {
            loadString = url;
        } else {
            loadString = object.toString();
        }

        // A new load is requested only for a non-null selector result, while the view stays
        // visible if either the result or url gives something to show; for example, a null result
        // with url set keeps the current page shown without reloading it.
        needsLoad = object != null;
        needsShown = loadString != null;

        onShow();
    }

    @Override
    public Object getDataObject() {
        return object;
    }

    /**
     * Copies configuration only, so the view, the current data object, displayableId and the flags
     * start fresh. eventNames and selectorDict are the same instances as in this object, so a
     * change to one affects both.
     */
    @Override
    public LCDisplayable copyWithoutViews() {
        LCWebViewWizz copy = new LCWebViewWizz();
        copy.width = width;
        copy.height = height;
        copy.backgroundColor = backgroundColor;
        copy.html = html;
        copy.selectorDict = selectorDict;
        copy.prepend = prepend;
        copy.append = append;
        copy.eventNames = eventNames;
        copy.url = url;
        return copy;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    /**
     * On a load error the view is blanked and hidden, and both flags are cleared, so later onShow
     * calls keep it hidden until setDataObject requests content again.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        view.setVisibility(View.INVISIBLE);
        view.loadUrl("about:blank");
        needsLoad = false;
        needsShown = false;
    }
}
