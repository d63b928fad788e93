/*
 * Turns a manifest JSON string into a populated Manifest, failing with a ManifestException when
 * the text is not JSON, when Config is missing or not an object, or when TabItems is missing, not
 * an array of strings, or empty. Config and TabItems are taken out of the parsed object first, so
 * each key left over is treated as a named entry whose "class" field picks what to build. Known
 * class names are created through their no-argument constructors, initialized with their JSON and
 * key, and filed in the Manifest as a full screen, tab item or displayable. Other names are
 * offered to SelectorUtils as selectors. Entries that cannot be matched are logged and skipped.
 */
package net.cyvovia.manifest;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.cyvovia.display.LCActivityIndicatorView;
import net.cyvovia.display.LCBlank;
import net.cyvovia.display.LCButton;
import net.cyvovia.display.LCDisplayable;
import net.cyvovia.display.LCLabel;
import net.cyvovia.display.LCMultiStateButton;
import net.cyvovia.display.LCMultiStateView;
import net.cyvovia.display.LCPickerView;
import net.cyvovia.display.LCSliderView;
import net.cyvovia.display.LCSubView;
import net.cyvovia.display.LCTableView;
import net.cyvovia.display.LCTextField;
import net.cyvovia.display.LCVolumeView;
import net.cyvovia.display.LCWebViewHtml;
import net.cyvovia.display.LCWebViewUrl;
import net.cyvovia.display.LCWebViewWizz;
import net.cyvovia.image.LCApplicationImage;
import net.cyvovia.image.LCCachedImage;
import net.cyvovia.selector.Selector;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tabs.LCFullScreen;
import net.cyvovia.tabs.LCTabItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Responsible for the reading of the given JSON Manifest into a Manifest 
 * Object.
 */
public class ManifestReader {
    
    /** Tag to group Log messages by */
    private static final String LOG_TAG = "ManifestReader";

    /**
     * Not meant to be instantiated
     */
    @SuppressWarnings("unused")
    private ManifestReader(){}
    
    /**
     * Constructs a Manifest object from the given JSON String, or an exception will 
     * be thrown for some reason the JSON does not represent a valid Manifest.
     * @param jsonStr A JSON String you want to represents as a Manifest object
     * @return The Manifest representation of the given JSON
     * @throws ManifestException If there is any error with the JSON String to prevent a valid construction
     * of the given JSON as a Manifest object
     */
    public static Manifest readManifest(final String jsonStr) throws ManifestException {
        final Manifest manifest = new Manifest();

        // Table from the "class" value in the JSON to the type built for it; it is rebuilt on
        // every call.
        final Map<String, Class> nameToClass = new HashMap<String, Class>(4);
        nameToClass.put("LCApplicationImage", LCApplicationImage.class);
        nameToClass.put("LCCachedImage", LCCachedImage.class);
        nameToClass.put("LCTabItem", LCTabItem.class);
        nameToClass.put("LCFullScreen", LCFullScreen.class);
        
        nameToClass.put("LCButton", LCButton.class);
        nameToClass.put("LCSubView", LCSubView.class);
        nameToClass.put("LCMultiStateButton", LCMultiStateButton.class);
        nameToClass.put("LCLabel", LCLabel.class);
        nameToClass.put("LCActivityIndicatorView", LCActivityIndicatorView.class);
        nameToClass.put("LCPickerView", LCPickerView.class);
        nameToClass.put("LCTableView", LCTableView.class);
        nameToClass.put("LCMultiStateView", LCMultiStateView.class);
        nameToClass.put("LCVolumeView", LCVolumeView.class);
        nameToClass.put("LCWebViewHtml", LCWebViewHtml.class);
        nameToClass.put("LCWebViewUrl", LCWebViewUrl.class);
        nameToClass.put("LCSliderView", LCSliderView.class);
        nameToClass.put("LCTextField", LCTextField.class);
        nameToClass.put("LCWebViewWizz", LCWebViewWizz.class);
        // An entry whose class is "LCiAd" is built as an LCBlank.
        nameToClass.put("LCiAd", LCBlank.class);
        
        final JSONObject json;
        try {
            // A parse failure is wrapped so callers only handle ManifestException; ManifestManager
            // then falls back or returns null.
            json = new JSONObject( new JSONTokener(jsonStr) );
        } catch ( final JSONException jsone ) {
            final ManifestException me = new ManifestException("Given jsonStr is not valid JSON", jsone);
            Log.w(LOG_TAG, "readManifest", me);
            throw me;
        }
        try {
            // Checking presence separately from type lets a missing Config and a non-object Config
            // report different messages.
            json.get("Config");
        } catch (final JSONException jsone ) {
            final ManifestException me = new ManifestException("The Config object is missing form the Manifest", jsone);
            Log.e(LOG_TAG, "readManifest", me);
            throw me;
        }
        try {
            final JSONObject config = json.getJSONObject("Config");
            manifest.setConfig( config );
        } catch ( final JSONException jsone ) {
            final ManifestException me = new ManifestException("The Config value is not an Object in the Manifest", jsone);
            Log.e(LOG_TAG, "readManifest", me);
            throw me;
        }
        // Removing Config keeps the entry loop from treating it as an entry. The Manifest still
        // holds the Config object it already took.
        json.remove("Config");
        try {
            json.get("TabItems");
        } catch (final JSONException jsone ) {
            final ManifestException me = new ManifestException("The TabItems object is missing form the Manifest", jsone );
            Log.e(LOG_TAG, "readManifest", me);
            throw me;
        }
        try {
            final JSONArray tabItems = json.getJSONArray("TabItems");
            final ArrayList<String> tabItemStrs = new ArrayList<String>(tabItems.length());
            for (int i = 0; i < tabItems.length(); i++) {
                final String tabItemStr = tabItems.getString(i);
                tabItemStrs.add( tabItemStr );
            }
            // Tab items are stored before the emptiness check, but a throw discards the whole
            // Manifest anyway.
            manifest.setTabItems( tabItemStrs );
            // An empty TabItems array counts as invalid even though it parsed. Non-string elements
            // have already failed in getString.
            if( tabItemStrs.size() == 0 ){
                final ManifestException me = new ManifestException("The TabItems do not have any values within the array" );
                Log.e(LOG_TAG, "readManifest", me);
                throw me;
            }
        } catch ( final JSONException jsone ) {
            final ManifestException me = new ManifestException("The TabItems value is not an Array in the Manifest, or is malformed", jsone );
            Log.e(LOG_TAG, "readManifest", me);
            throw me;
        }
        // After both removals, the keys still in json are all entries to build.
        json.remove("TabItems");
        final Iterator<String> keyIter = json.keys();
        while( keyIter.hasNext() ){
            final String key = keyIter.next();
            // Scalar or array values at top level are skipped with a warning instead of failing
            // the whole manifest.
            final JSONObject jsonObject = json.optJSONObject(key);
            if ( jsonObject == null ) {
                Log.w(LOG_TAG, "readManifest: The Key: " + key + " does not map to an Object, but to something else");
                continue;
            }
            final String className = jsonObject.optString("class", null);
            if (className == null) {
                Log.w(LOG_TAG, "readManifest: The class for the Key: " + key + " is missing");
                continue;
            }
            // Names not in the table get one more chance as selectors; the map lookup always comes
            // first.
            final Class clazz = nameToClass.get(className);
            if (clazz == null) {
                // Try looking it up in the Selectors
                final Selector selector = SelectorUtils.getSelector( className );
                // A selector is initialized with its own JSON and key and stored by key. It
                // bypasses instantiation and the validity checks below.
                if( selector != null ){
                    selector.initialize(jsonObject, key);
                    manifest.addSelector( key, selector );
                    continue;
                } else {
                    Log.w(LOG_TAG, "readManifest: The class: " + className + " was not found for the Key: " + key);
                    continue;
                }
            }

            final Object object; 
            try {
                // Any failure here, whether from access, instantiation or the constructor itself,
                // aborts the whole read.
                object = clazz.newInstance();
            } catch ( final Exception ie ) {
                final ManifestException me = new ManifestException("The class: " + className + " lacks an empty constructor, and cannot be built", ie);
                Log.e(LOG_TAG, "readManifest", me);
                throw me;
            }
            // The first matching instanceof branch decides how the object is stored. Full screens
            // and displayables must pass isValid or the read fails. Tab items are stored without a
            // validity check.
            if (object instanceof LCFullScreen) {
                final LCFullScreen fullScreen = (LCFullScreen) object;
                fullScreen.initialize(jsonObject, key);
                if (fullScreen.isValid()) {
                    manifest.addFullScreen(key, fullScreen);
                } else {
                    final ManifestException me = new ManifestException("The LCFullScreen: " + key + " in the Manifest is not valid");
                    Log.e(LOG_TAG, "readManifest", me);
                    throw me;
                }
            } else if (object instanceof LCTabItem) {
                final LCTabItem tabItem = (LCTabItem) object;
                tabItem.initialize(jsonObject, key);
                manifest.addTabItem(key, tabItem);
            } else if (object instanceof LCDisplayable) {
                final LCDisplayable displayable = (LCDisplayable) object;
                displayable.initialize(jsonObject, key);
                if (displayable.isValid()) {
                    manifest.addDisplayable(key, displayable);
                } else {
                    final ManifestException me = new ManifestException("The LCDisplayable: " + key + " in the Manifest is not valid");
                    Log.e(LOG_TAG, "readManifest", me);
                    throw me;
                }
            } else {
                // A type listed in the table that is none of the three kinds is logged and
                // dropped, not thrown.
                Log.w(LOG_TAG, "The key: " + key + " has an unknown class of " + object.getClass().toString());
            }
        }
        // Duplicate keys cannot occur here because the JSON object holds each key once. The
        // returned Manifest reflects every valid entry present when parsing ended.
        return manifest;
    }
    
}
