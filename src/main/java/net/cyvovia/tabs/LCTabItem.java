/*
 * Builds one tab from its JSON manifest entry and serves that tab's content view. Calls must come
 * in order: initialize reads the tab's strings, sub-placements and event names; prepareTab
 * resolves each placement to a displayable and keeps the manifest. Only after prepareTab may
 * onShow, onHide and createTabContent run, because they all read the displayable map that
 * prepareTab creates. registerEventsForManifest hooks openTabFunction to each open-tab event, so
 * posting any of those events switches to this tab.
 */
package net.cyvovia.tabs;

import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.display.LCAbsoluteLayout;
import net.cyvovia.display.LCDisplayable;
import net.cyvovia.display.LCPlacement;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestUtils;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the TabHost content factory, but createTabContent ignores its tag and returns one
 * cached layout for every call.
 */
public class LCTabItem implements TabHost.TabContentFactory {

	/**
	 * The log tag string for this class
	 */
	private static final String LOG_TAG = "LCTabItem"; //$NON-NLS-1$
	
	public String tabItemId = null;
	public String tabImage = null;
	public String tabNotSelectedImage = null;
	public String tabSelectedImage = null;
	public String tabTitle = null;
	
	String badgeValue = null;

	/**
	 * Maps each integer tag to its placement; initialize replaces this empty map with the result
	 * of ManifestUtils.newSubPlacements.
	 */
	private Map<Integer, LCPlacement> tagToPlacement = new HashMap<Integer, LCPlacement>();
	/**
	 * Stays null until prepareTab, so onShow, onHide and createTabContent must not be called
	 * before it.
	 */
	private Map<Integer, LCDisplayable> tagToDisplayable = null;
	private List<String> onShowEventNames = new LinkedList<String>();
	private List<String> openTabEventNames = new LinkedList<String>();
	private Manifest manifest = null;

	/**
	 * Built on the first createTabContent call and returned unchanged on every later call.
	 */
	private LCAbsoluteLayout tabView = null;

	
	public void initialize(JSONObject properties, String tabItemId) throws ManifestException {
		this.tabItemId = tabItemId;

		try {
			// getString throws JSONException when a key is missing, so all four keys are required
			// and initialize fails with ManifestException.
			tabImage = properties.getString("tabImage"); //$NON-NLS-1$
			tabNotSelectedImage = properties.getString("tabNotSelectedImage"); //$NON-NLS-1$
			tabSelectedImage = properties.getString("tabSelectedImage"); //$NON-NLS-1$
			tabTitle = properties.getString("tabTitle"); //$NON-NLS-1$
		} catch (JSONException jsone) {
			ManifestException me = new ManifestException("Unable to find tabNotSelectedImage or tabSelectedImage for LCTabItem: " + tabItemId, jsone); //$NON-NLS-1$
			Log.e(LOG_TAG, "initialize", me); //$NON-NLS-1$
			throw me;
		}

		// A missing badge leaves badgeValue null.
		badgeValue = properties.optString("badgeValue", null); //$NON-NLS-1$
		
		// Create the subPlacement maps
		
		try {
			// subPlacements is required; getJSONObject throws when it is absent or not an object.
			JSONObject subPlacements = properties.getJSONObject("subPlacements"); //$NON-NLS-1$
			tagToPlacement = ManifestUtils.newSubPlacements(subPlacements);
		} catch (JSONException jsone) {
			ManifestException me = new ManifestException("Unable to find subPlacements for LCTabItem: " + tabItemId, jsone); //$NON-NLS-1$
			Log.e(LOG_TAG, "initialize", me); //$NON-NLS-1$
			throw me;
		}

		// Collect the events that should open this tab
		
		JSONArray aOpenTabEventNames = properties.optJSONArray("openTabEventNames"); //$NON-NLS-1$
		if (aOpenTabEventNames != null) {
			for (int i = 0; i < aOpenTabEventNames.length(); i++) {
				String openTabEventName = aOpenTabEventNames.optString(i, null);
				// A null entry stops initialize with ManifestException, and names added before it
				// stay in the list.
				if (openTabEventName == null) {
					ManifestException me = new ManifestException("OpenTabEventName not a String in " + tabItemId); //$NON-NLS-1$
					Log.e(LOG_TAG, "initialize", me); //$NON-NLS-1$
					throw me;
				}
				openTabEventNames.add(openTabEventName);
			}
		}
		
		// Find all of the events that should be posted when this tab is shown
		
		JSONArray aOnShowEventNames = properties.optJSONArray("onShowEventNames"); //$NON-NLS-1$
		if (aOnShowEventNames != null) {
			for (int i = 0; i < aOnShowEventNames.length(); i++) {
				String onShowEventName = aOnShowEventNames.optString(i, null);
				if (onShowEventName == null) {
					ManifestException me = new ManifestException("OnShowEventName not a String in " + tabItemId); //$NON-NLS-1$
					Log.e(LOG_TAG, "initialize", me); //$NON-NLS-1$
					throw me;
				}
				onShowEventNames.add(onShowEventName);
			}
		}
	}
	
	/**
	 * The notification center keeps functions in a HashSet per event, so calling this twice still
	 * registers openTabFunction only once per name.
	 */
	public void registerEventsForManifest(Manifest manifest) throws ManifestException {
		Iterator<String> iter = openTabEventNames.iterator();
		while (iter.hasNext()) {
			String openTabEventName = iter.next();
			LCNotificationCenter.getDefault().addMessageFunction(openTabEventName, openTabFunction);
		}
	}

	/**
	 * Every displayable is resolved and registered for events now, even ones never shown, so they
	 * still receive notifications.
	 */
	public void prepareTab(Manifest manifest) throws ManifestException {
		// Now load all of the displayables up front since we want them to get their events, even if they aren't displayed
		tagToDisplayable = new HashMap<Integer, LCDisplayable>(tagToPlacement.size());
		Iterator<Map.Entry<Integer, LCPlacement>> iter = tagToPlacement.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, LCPlacement> entry = iter.next();
			LCDisplayable displayable = manifest.getDisplayable(entry.getValue().getDisplayableId());
			// An unknown displayable id is logged and skipped rather than thrown, so the tab loads
			// with the remaining displayables.
			if (displayable == null) {
				ManifestException me = new ManifestException("The DisplayableId " + entry.getValue().getDisplayableId() +
						" for the placement " + entry.getKey() + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
				Log.e(LOG_TAG, "createTabContent", me); //$NON-NLS-1$
			} else {
				// Register notification functions
				displayable.registerEventsForManifest(manifest, entry.getValue().getDisplayableId());

				// Everything checks out so add it to the map
				tagToDisplayable.put(entry.getKey(), displayable);
			}
		}
		// Kept for createTabContent, which passes it to loadUIViewForManifest.
		this.manifest = manifest;
	}
	
	public void onShow() {
		Iterator<String> iter = onShowEventNames.iterator();
		while (iter.hasNext()) {
			String onShowEventName = iter.next();
			// Each event is posted with null contents and LCTabItem.class as the source.
			LCNotificationCenter.getDefault().postNotification(onShowEventName, null, LCTabItem.class);
		}
		
		// Now remember to call any onShow methods
		Iterator<LCDisplayable> displayableIter = tagToDisplayable.values().iterator();
		while (displayableIter.hasNext()) {
			LCDisplayable displayable = displayableIter.next();
			displayable.onShow();
		}
	}

	public void onHide() {
		Iterator<LCDisplayable> iter = tagToDisplayable.values().iterator();
		while (iter.hasNext()) {
			LCDisplayable displayable = iter.next();
			displayable.onHide();
		}
	}
	
	@Override
	public View createTabContent(String tag) {
		// Example: the first call builds the layout; a second call with any tag returns the same
		// object without building views again.
		if (tabView == null) {
			tabView = new LCAbsoluteLayout(RootStub.getInstance());
			tabView.setLayoutParams(LCAbsoluteLayout.LayoutParams.fullScreenLayout);

			// Now create the view
			Map<Integer, View> tagToView = new HashMap<Integer, View>(tagToPlacement.size());
			
			Iterator<Map.Entry<Integer, LCDisplayable>> iter = tagToDisplayable.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, LCDisplayable> entry = iter.next();
				// A displayable whose view fails to load is logged and left out of tagToView, so
				// addPlacements only gets views that loaded.
				try {
					View view = entry.getValue().loadUIViewForManifest(manifest);
					tagToView.put(entry.getKey(), view);
				} catch (ManifestException me) {
					Log.e(LOG_TAG, "createTabContent", me); //$NON-NLS-1$
				}
			}

			try {
				// A placement failure is logged, and the partly filled layout is still returned.
				ManifestUtils.addPlacements(tagToPlacement, tagToView, tabView);
			} catch (ManifestException me) {
				Log.e(LOG_TAG, "createTabContent", me); //$NON-NLS-1$
			}
			return tabView;
		} else {
			return tabView;
		}
	}
	
	/**
	 * The NotificationFunction object that closes all full screens and switches to this tab
	 */
	private final NotificationFunction openTabFunction = new NotificationFunction() {
		// The notification center calls this on its own handler thread, so the UI work is posted
		// to the UI thread.
		@Override
		public void handleNotification(NotificationFunction.LCNotification notification) {
			RootStub.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					// Full screens are closed first so the tab switch is not hidden behind one.
					RootStub.getInstance().closeAllFullScreens();
					RootStub.getInstance().getTabView().setCurrentTabByTag(tabItemId);
				}
			});
		}
		
		@Override
		public String getDestinationId() {
			// The notification center records this id in the notification's destIds.
			return tabItemId;
		}
		
		@Override
		public String getDestinationClass() {
			return "LCTabItem"; //$NON-NLS-1$
		}
	};
}
