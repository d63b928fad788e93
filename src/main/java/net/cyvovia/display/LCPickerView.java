/*
 * Shows a list of strings in a scrolling wheel and announces the string the user settles on.
 * initialize reads the size, open and selection event names and selector from manifest JSON, and
 * registerEventsForManifest subscribes openFunction to every open event. Each open event runs the
 * selector over its contents, replaces selections with a new list and, on the UI thread, loads
 * that list into the wheel and makes it visible. When scrolling stops the wheel is hidden again
 * and the item under it is posted under every selection event name and every prefixed name.
 */
package net.cyvovia.display;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.picker.OnWheelScrollListener;
import net.cyvovia.picker.WheelView;
import net.cyvovia.picker.adapters.ArrayWheelAdapter;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCPickerView implements LCDisplayable, OnWheelScrollListener
{
	private String displayableId;
	/**
	 * Replaced as a whole by setDataObject rather than edited in place; volatile so the UI-thread
	 * runnable and the scroll callback see the latest reference.
	 */
	private volatile List<String> selections;
	
	private WheelView view;
	private List<String> openEventNames = new LinkedList<String>();
	private List<String> selectionEventNames = new LinkedList<String>();
	/**
	 * Prefixes joined to the chosen string with a dot to form extra event names.
	 */
	private List<String> selectionEventPrepends = new LinkedList<String>();
	private String columnTitle = null;
	private int width = 0;
	private int height = 0;

	/**
	 * Latest selector result; loadUIViewForManifest seeds selections from it.
	 */
	private Object object;
	private Map<String, String> selectorDict;

	/**
	 * Registered for every open event name; it identifies itself to the notification center by
	 * displayableId and the class name.
	 */
	private final NotificationFunction openFunction = new NotificationFunction() {
		public void handleNotification(LCNotification notification) {
			setDataObject(notification.eventName, notification.eventContents);
			RootStub.getInstance().runOnUiThread(new Runnable() {
				public void run()
				{
					// The snapshot is taken when the runnable runs, so it shows whatever
					// selections holds at that moment.
					// an open event before the wheel is built (e.g. the topics arriving at start)
					// only keeps the data object; loadUIViewForManifest builds from it
					if (view == null) return;
					ArrayWheelAdapter<String> adapter =
						new ArrayWheelAdapter<String>(RootStub.getInstance(), selections.toArray(new String[selections.size()]));
					view.setViewAdapter(adapter);
					view.setVisibility(View.VISIBLE);
				}
			});
		}

		public String getDestinationId() { return displayableId; }
		public String getDestinationClass() { return "LCPickerView"; }
	};
	
	public LCPickerView() { }
	
	public void initialize(JSONObject properties, String displayableId)
		throws ManifestException
	{
		try
		{
			this.displayableId = displayableId;
			// w and h are required: a missing or non-integer value throws JSONException, rethrown
			// below as ManifestException, while every other key is optional.
			width = properties.getInt("w");
			height = properties.getInt("h");
			
			JSONArray aOpenEventNames = properties.optJSONArray("openEventNames");
			if (aOpenEventNames != null)
			{
				for (int i = 0; i < aOpenEventNames.length(); ++i)
				{
					String openEventName = aOpenEventNames.getString(i);
					openEventNames.add(openEventName);
				}
			}
			
			// Either source may be absent, since the opt calls give null for a missing key.
			selectorDict = SelectorUtils
				.buildSelectorDict(properties.optJSONObject("selectorDict"), properties.optString("selector", null));
			
			JSONArray aSelectionEventNames = properties.optJSONArray("selectionEventNames");
			if (aSelectionEventNames != null)
			{
				for (int i = 0; i < aSelectionEventNames.length(); ++i)
				{
					String selectionEventName = aSelectionEventNames.getString(i);
					selectionEventNames.add(selectionEventName);
				}
			}
			
			JSONArray aSelectionEventNamePrepends = properties.optJSONArray("selectionEventNamePrepends");
			if (aSelectionEventNamePrepends != null)
			{
				for (int i = 0; i < aSelectionEventNamePrepends.length(); ++i)
				{
					String selectionEventNamePrepend = aSelectionEventNamePrepends.getString(i);
					selectionEventPrepends.add(selectionEventNamePrepend);
				}
			}
			
			columnTitle = properties.optString("columnTitle", null);
		}
		catch (JSONException jsone)
		{
			throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone);
		}
	}
	
	public boolean isValid()
	{
		// Needs something to open it and somewhere to send the pick: openEventNames [a] with only
		// a prefix list [p] is valid, but no open event is invalid whatever else is set.
		return openEventNames.size() >= 1 && (selectionEventNames.size() >= 1 || selectionEventPrepends.size() >= 1);
	}
	
	public void registerEventsForManifest(Manifest manifest, String displayableId)
		throws ManifestException
	{
		Iterator<String> iter = openEventNames.iterator();
		while (iter.hasNext())
		{
			String openEventName = iter.next();
			// Every name maps to the same openFunction, so each arriving open event refills and
			// shows the wheel.
			LCNotificationCenter.getDefault().addMessageFunction(openEventName, this.openFunction);
		}
	}

	public View loadUIViewForManifest(Manifest manifest)
		throws ManifestException
	{
		// The wheel is built once; later calls return it as is and do not rebuild selections.
		if (this.view != null) return this.view;

		// set up the view
		this.view = new WheelView(RootStub.getInstance());
		this.view.addScrollingListener(this);
		this.view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(this.width, this.height, 0, 0));
		// Starts hidden; an open event makes it visible and a finished scroll hides it.
		this.view.setVisibility(View.INVISIBLE);

		// get the selection up
		if (this.object != null) {
			// A Collection yields one string per element in iteration order; any other object
			// becomes a single entry.
			if (object instanceof Collection<?>) {
				this.selections = new ArrayList<String>(((Collection<?>) this.object).size());

				Iterator<?> iter = ((Collection<?>) this.object).iterator();
				while (iter.hasNext()) {
					Object item = iter.next();
					this.selections.add(item.toString());
				}

			} else {
				this.selections = new ArrayList<String>(1);
				this.selections.add(object.toString());
			}
		} else {
			// With no data yet the list holds one placeholder; no adapter is set here, so only
			// openFunction puts a list into the wheel.
			this.selections = new ArrayList<String>(1);
			this.selections.add("No Selections");
		}

		return this.view;
	}
	
	public void onShow() {
		if (this.view != null)
			this.view.invalidateWheel(true);
	}

	public void onHide() { }
	
	public void setDataObject(String eventName, Object dataObject)
	{
		// The selector result, not the raw event contents, becomes the data object and the source
		// of the choices.
		this.object = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);

		if (this.object != null) {
			List<String> rawObjects;

			// A JSONArray gives one entry per index via opt(i).toString(), so [1,"b"] becomes
			// ["1","b"]; any other object is one entry, and null leaves an empty list.
			if (this.object instanceof JSONArray) {
				JSONArray arrDataObject = (JSONArray) this.object;
				rawObjects = new ArrayList<String>(arrDataObject.length());

				for (int i = 0; i < arrDataObject.length(); i++) {
					rawObjects.add(arrDataObject.opt(i).toString());
				}
			} else {
				rawObjects = new ArrayList<String>(1);
				rawObjects.add(this.object.toString());
			}
			this.selections = rawObjects;
		} else {
			this.selections = new ArrayList<String>(0);
		}
		 // Only invalidates the wheel; a new adapter holding the list is set only by openFunction.
		 this.onShow();
	}
	
	public Object getDataObject() { return this.object; }
	
	public LCDisplayable copyWithoutViews()
	{
		// The copy shares the selections list, event-name lists and selector map with this
		// instance, and starts with no view and no data object.
		LCPickerView copy = new LCPickerView();
		
		copy.displayableId = this.displayableId;
		copy.selections = this.selections;
		copy.openEventNames = this.openEventNames;
		copy.selectionEventNames = this.selectionEventNames;
		copy.selectionEventPrepends = this.selectionEventPrepends;
		copy.columnTitle = this.columnTitle;
		copy.selectorDict = this.selectorDict;
		copy.width = this.width;
		copy.height = this.height;
		
		return copy;
	}

	public void onScrollingStarted(WheelView wheel) { }

	public void onScrollingFinished(final WheelView wheel) {
		RootStub.getInstance().runOnUiThread(new Runnable() {
			public void run()
			{
				// Only the hiding runs on the UI thread; the choice below is read and posted on
				// the calling thread.
				LCPickerView.this.view.setVisibility(View.INVISIBLE);
			}
		});

		// An open event may have left fewer selections (none when its selector gave null) than the
		// wheel showed; then there is no item at the wheel's index and nothing is picked.
		List<String> selections = this.selections;
		if (wheel.getCurrentItem() >= selections.size()) return;
		String selectionStr = selections.get(wheel.getCurrentItem());
		Iterator<String> iter = this.selectionEventNames.iterator();
		while (iter.hasNext()) {
			String selectionEventName = iter.next();
			// Each plain name is posted with the chosen string as contents, tagged with
			// LCPickerView.class.
			LCNotificationCenter.getDefault().postNotification(selectionEventName, selectionStr, LCPickerView.class);
		}
		iter = this.selectionEventPrepends.iterator();
		while (iter.hasNext()) {
			String selectionEventPrepend = iter.next();
			// Prefix and choice are joined by a dot: prefix "topic" and choice "News" post
			// "topic.News", carrying "News" as contents.
			LCNotificationCenter.getDefault().postNotification(selectionEventPrepend + '.' + selectionStr, selectionStr, LCPickerView.class);
		}
	}
}
