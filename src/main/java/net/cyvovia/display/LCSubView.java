/*
 * Builds a fixed-size container that places child displayables at tagged placements read from its
 * JSON properties, and passes one selected data object down to all of them. initialize stores the
 * size, placements, event names and selector. registerEventsForManifest or loadUIViewForManifest
 * then resolves each placement's displayableId through the Manifest into tagToDisplayable. onShow,
 * onHide and passDownObject walk that map, so one of those two methods must run before them.
 * Load-data notifications and direct setDataObject calls both go through the selector, store the
 * result in object and push it to every child with a null event name.
 */
package net.cyvovia.display;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestUtils;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCSubView implements LCDisplayable {
	private static final String LOG_TAG = "LCSubView";
	
	private String displayableId;
	private int width = 0;
	private int height = 0;
	/**
	 * Placement for each integer tag; stays null when the properties have no subPlacements. Its
	 * tags are the keys shared by tagToDisplayable and tagToView.
	 */
	private Map<Integer, LCPlacement> tagToPlacement = null;
	private Map<String, String> selectorDict = null;
	private List<String> onShowEventNames = new LinkedList<String>();
	private List<String> loadDataEventNames = new LinkedList<String>();
	/**
	 * Last value the selector produced; it is kept while no view exists so loadUIViewForManifest
	 * can pass it down later.
	 */
	private Object object;
	
	private LCAbsoluteLayout view = null;
	
	/**
	 * Built once, lazily, from tagToPlacement; null until registerEventsForManifest or
	 * loadUIViewForManifest runs.
	 */
	private Map<Integer, LCDisplayable> tagToDisplayable = null;
	/**
	 * Child views by tag; set only by a load, and a load refuses to start if this is already set
	 * while view is null.
	 */
	private Map<Integer, View> tagToView;
	
	/**
	 * w and h are required ints, and a missing or non-int value raises JSONException, rethrown as
	 * ManifestException naming the id. Event-name arrays are optional and are appended in order.
	 */
	public void initialize(JSONObject properties, String displayableId) throws ManifestException {
        try {
    		this.displayableId = displayableId;
    		
    		height = properties.getInt("h");
    		width = properties.getInt("w");
    		
    		JSONObject subPlacements = properties.optJSONObject("subPlacements");
    		if(subPlacements != null) {
    			tagToPlacement = ManifestUtils.newSubPlacements(subPlacements);
    		}
    		
    		JSONArray aOnShowEventNames = properties.optJSONArray("onShowEventNames");
    		if(aOnShowEventNames != null) {
				for(int i = 0; i < aOnShowEventNames.length(); ++i) {
					String onShowEventName = aOnShowEventNames.getString(i);
					onShowEventNames.add(onShowEventName);
	            }
    		}
    		
    		JSONArray aLoadDataEventNames = properties.optJSONArray("loadDataEventNames");
    		if(aLoadDataEventNames != null) {
				for(int i = 0; i < aLoadDataEventNames.length(); ++i) {
					String loadDataEventName = aLoadDataEventNames.getString(i);
					loadDataEventNames.add(loadDataEventName);
	            }
    		}
    		
    		// Reads "selectorDict" as the other displayables do, or else the older key "selectDict".
    		selectorDict = SelectorUtils.buildSelectorDict(properties.optJSONObject(properties.has("selectorDict") ? "selectorDict" : "selectDict"), properties.optString("selector", null));
    	}
    	catch (JSONException jsone) {
    		throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone);
    	}
	}
	
	public boolean isValid() {
		return (height > 0) && (width > 0);
	}
	
	/**
	 * Resolves each tag's displayableId through the Manifest only on the first call, and later
	 * calls reuse the map. A placement whose id the Manifest cannot resolve aborts with
	 * ManifestException.
	 */
	private void buildTagToDisplayableForManifest(Manifest manifest) throws ManifestException {
		if(tagToDisplayable == null) {
			tagToDisplayable = new HashMap<Integer, LCDisplayable>(tagToPlacement.size());
			
			Iterator<Entry<Integer, LCPlacement>> iter = tagToPlacement.entrySet().iterator();
			while(iter.hasNext()) {
				Entry<Integer, LCPlacement> entry =  iter.next();
				String displayableId = entry.getValue().getDisplayableId();
				LCDisplayable displayable =  manifest.getDisplayable(displayableId);
				if(displayable == null) {
					throw new ManifestException("The placement " + entry.getKey() + " lacks a displayableId, or has a bad displayableId");
				}
				tagToDisplayable.put(entry.getKey(), displayable);
			}
		}
	}
	
	/**
	 * Each child registers under its own placement's displayableId, not this view's. Then
	 * loadDataFunction is subscribed once per load-data event name.
	 */
	public void registerEventsForManifest(Manifest manifest, String displayableId) throws ManifestException {
		buildTagToDisplayableForManifest(manifest);
		
		Iterator<Entry<Integer, LCDisplayable>> iter = tagToDisplayable.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<Integer, LCDisplayable> entry =  iter.next();
			LCDisplayable displayable = entry.getValue();
	    	LCPlacement placement = tagToPlacement.get(entry.getKey());
	    	displayable.registerEventsForManifest(manifest, placement.getDisplayableId());
		}
		
		Iterator<String> eventNameIter = loadDataEventNames.iterator();
		while(eventNameIter.hasNext()) {
	    	String loadDataEventName = eventNameIter.next();
	        LCNotificationCenter.getDefault().addMessageFunction(loadDataEventName, loadDataFunction);
		}
	}
	
    /**
     * One handler serves every load-data event; it hands the event name along with the contents to
     * setDataObject, which passes both to the selector.
     */
    private final NotificationFunction loadDataFunction = new NotificationFunction() {
		public void handleNotification(LCNotification notification) {
			setDataObject(notification.eventName, notification.eventContents);
		}
		public String getDestinationId() {
			return null;
		}
		public String getDestinationClass() {
			return null;
		}
	};
	
	private void passDownObject() {
		Iterator<Entry<Integer, LCDisplayable>> iter = tagToDisplayable.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<Integer, LCDisplayable> entry =  iter.next();
			LCDisplayable displayable = entry.getValue();
			displayable.setDataObject(null, object);
		}
	}
	
	/**
	 * Builds the layout on the first call and returns the same instance afterwards. Each child is
	 * loaded by tag into tagToView, and both maps, keyed by the same tags, go to
	 * ManifestUtils.addPlacements with the layout.
	 */
	public View loadUIViewForManifest(Manifest manifest) throws ManifestException {
		if(view == null) {
			view = new LCAbsoluteLayout(RootStub.getInstance());
			view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));
			// Color 0 leaves the container itself fully transparent.
			view.setBackgroundColor(0);
			
			if(tagToView != null) {
				throw new ManifestException("LCSubView not properly unloaded.  viewArr is not null");
			}
			
			buildTagToDisplayableForManifest(manifest);
			
			tagToView = new HashMap<Integer, View>(tagToPlacement.size());
			List<LCPlacement> placementArr = new ArrayList<LCPlacement>(tagToPlacement.size());
			
			Iterator<Entry<Integer, LCPlacement>> iter = tagToPlacement.entrySet().iterator();
			while(iter.hasNext()) {
				Entry<Integer, LCPlacement> entry =  iter.next();
				LCPlacement placement =  entry.getValue();
				placementArr.add(placement);
				
				LCDisplayable displayable = tagToDisplayable.get(entry.getKey());
				if(displayable == null) {
					throw new ManifestException("The placement " + entry.getKey() + " lacks a displayableId, or has a bad displayableId");
				}
				
				View subView = displayable.loadUIViewForManifest(manifest);
				tagToView.put(entry.getKey(), subView);
			}
			ManifestUtils.addPlacements(tagToPlacement, tagToView, view);
			
			// Passes down the object selected before the view existed, so children show data that
			// arrived before loading.
			passDownObject();
	        
			return view;
		}
		else {
			return view;
		}
	}
	
	/**
	 * Posts each onShow event with the current object before cascading onShow to every child.
	 */
	public void onShow() {
		Iterator<String> iter = onShowEventNames.iterator();
		while(iter.hasNext()) {
			String onShowEventName = iter.next();
			LCNotificationCenter.getDefault().postNotification(onShowEventName, this.object, LCSubView.class);
		}
		
		Iterator<LCDisplayable> displayableIter = tagToDisplayable.values().iterator();
        while(displayableIter.hasNext()) {
        	LCDisplayable subDisplayable = displayableIter.next();
            subDisplayable.onShow();
        }
	}

	public void onHide() {
		Iterator<LCDisplayable> iter = tagToDisplayable.values().iterator();
        while(iter.hasNext()) {
        	LCDisplayable subDisplayable = iter.next();
            subDisplayable.onHide();
        }
	}
	
	/**
	 * Replaces object with the selector's output and pushes it to the children at once, whether or
	 * not their views are loaded.
	 */
	public void setDataObject(String eventName, Object dataObject) {
		object = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);
		passDownObject();
	}
	
	public Object getDataObject() {
		return object;
	}
	
	/**
	 * Copies configuration only: the view, child maps and object start empty, while placements,
	 * event-name lists and the selector map are shared by reference with the original.
	 */
	public LCDisplayable copyWithoutViews() {
		LCSubView copy = new LCSubView();
		copy.displayableId = this.displayableId;
		copy.height = this.height;
		copy.width = this.width;
		copy.tagToPlacement = this.tagToPlacement;
		copy.onShowEventNames = this.onShowEventNames;
		copy.loadDataEventNames = this.loadDataEventNames;
		copy.selectorDict = this.selectorDict;
		return copy;
	}
	
	@Override
	public String toString() {
		return displayableId;
	}
}
