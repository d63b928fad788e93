/*
 * Shows one of several child displayables at a time, chosen by a state number that indexes the
 * "subViews" id list. Switch event names from "switchStateEventNames" map to states; their
 * notifications reach setDataObject, which runs the selector and calls changeState. changeState
 * swaps the child on the UI thread, hiding the old child and showing the new one while this view
 * is showing, and the calling thread waits until the swap has run. Children are resolved from the
 * manifest once and looked up by id.
 */
package net.cyvovia.display;

import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCMultiStateView implements LCDisplayable, LCStatefulDisplayable {
	private int width = 0;
	private int height = 0;
	private String displayableId;
	private Map<String, String> selectorDict;

	/**
	 * The index is the state number; isValid requires at least one entry.
	 */
	private List<String> subViewDisplayableIds = new LinkedList<String>();
	private Map<String, Integer> stateSwitchEventNameToState = new HashMap<String, Integer>();

	/**
	 * Built once from the manifest; a missing child fails with ManifestException.
	 */
	private Map<String, LCDisplayable> displayableIdToDisplayable = null;
	private LCAbsoluteLayout view;
	/**
	 * The child whose view is in the layout; changeState compares it by reference to decide
	 * whether the old child must be hidden.
	 */
	private LCDisplayable currentDisplayable;
	private Object object;
	private int state = 0;
	/**
	 * Set by onShow and cleared by onHide, so children get only one matching call per transition.
	 */
	private boolean showing = false;
	/**
	 * Set before the UI work is posted and cleared by it; changeState waits on the monitor until
	 * it clears.
	 */
	private boolean changeStateWait = false;

	private static final String LOG_TAG = "LCMultiStateView";
	
	private final NotificationFunction stateSwitchFunction = new NotificationFunction() {
		@Override
		public void handleNotification(LCNotification notification) {
			LCMultiStateView.this.setDataObject(notification.eventName,
					notification.eventContents);
		}

		@Override
		public String getDestinationId() {
			return displayableId;
		}

		@Override
		public String getDestinationClass() {
			return "LCMultiStateView";
		}
	};

	@Override
	public void initialize(JSONObject properties, String displayableId)
			throws ManifestException {
		try {
			this.displayableId = displayableId;
			width = properties.getInt("w");
			height = properties.getInt("h");
			JSONArray aSubViews = properties.optJSONArray("subViews");
			if (aSubViews != null) {
				for (int i = 0; i < aSubViews.length(); i++) {
					String subView = aSubViews.getString(i);
					subViewDisplayableIds.add(subView);
				}
			}
			JSONArray aStateSwitchEventNameArrArr = properties
					.getJSONArray("switchStateEventNames");
			for (int state = 0; state < aStateSwitchEventNameArrArr.length(); state++) {
				JSONArray stateSwitchEventNameArr = aStateSwitchEventNameArrArr
						.getJSONArray(state);
				for (int i = 0; i < stateSwitchEventNameArr.length(); i++) {
					String stateSwitchEventName = stateSwitchEventNameArr
							.getString(i);
					if (stateSwitchEventNameToState
							.containsKey(stateSwitchEventName)) {
						throw new ManifestException(
								"The LCMultiStateView has two switchStateEventNames that are the same");
					}
					// The outer index is the state; for example [["on"],["off"]] maps on→0 and
					// off→1.
					stateSwitchEventNameToState.put(stateSwitchEventName,
							Integer.valueOf(state));
				}
			}
		} catch (JSONException jsone) {
			throw new ManifestException("The DisplayableId: " + displayableId
					+ " cannot initialize", jsone);
		}
		selectorDict = SelectorUtils.buildSelectorDict(
				properties.optJSONObject("selectorDict"),
				properties.optString("selector", null));
	}

	@Override
	public boolean isValid() {
		if (this.height <= 0 || this.width <= 0
				|| subViewDisplayableIds.size() <= 0) {
			return false;
		}
		return true;
	}

	@Override
	public void changeState(int newState) {
		// wait(100) releases the monitor so the UI runnable can take it and clear changeStateWait;
		// the 100 ms timeout rechecks the flag even if a notify is missed. An interrupt ends the
		// wait early, and the swap may then still be pending.
		synchronized (this) {
			state = newState;
			changeStateWait = true;
			RootStub.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						for (int i = 0; i < view.getChildCount(); i++) {
							View child = view.getChildAt(i);
							view.removeView(child);
						}
						// state is read when the runnable runs, not when it was posted.
						String displayableId = subViewDisplayableIds.get(state);
						if (displayableId != null) {
							boolean changed = false;
							LCDisplayable newDisplayable = displayableIdToDisplayable
									.get(displayableId);
							if (newDisplayable != currentDisplayable) {
								changed = true;
							}
							// The old child is hidden only when a different child replaces it
							// while this view is shown.
							if (changed && showing && currentDisplayable != null) {
								currentDisplayable.onHide();
							}

							currentDisplayable = newDisplayable;
							Manifest subViewManifest = ManifestManager
									.getManifest();
							try {
								View newSubView = currentDisplayable
										.loadUIViewForManifest(subViewManifest);
								newSubView.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width,
										height, 0, 0));
								view.addView(
										newSubView,
										new LCAbsoluteLayout.LayoutParams(width,
												height, 0, 0));
								// The new child gets the selector output, so every switch passes
								// the latest object down.
								currentDisplayable.setDataObject(null, object);
								if (showing) {
									currentDisplayable.onShow();
								}
							} catch (ManifestException me) {
								Log.e(LOG_TAG, "changeState", me);
							}
						}
					}
					// Cleared on every path, including a null view or a failed load, so the
					// waiting thread always wakes.
					synchronized (LCMultiStateView.this) {
						changeStateWait = false;
						LCMultiStateView.this.notify();
					}
				}
			});
			try {
				while (changeStateWait) {
					this.wait(100);
				}
			} catch (InterruptedException ie) {
				return;
			}
		}
	}

	/**
	 * Resolves each subview id once; later calls with another manifest keep the first map.
	 */
	private void loadDisplayableIdToDisplayableForManifest(Manifest manifest)
			throws ManifestException {
		if (displayableIdToDisplayable == null) {
			displayableIdToDisplayable = new HashMap<String, LCDisplayable>();
			for (String subViewDisplayableId : subViewDisplayableIds) {
				LCDisplayable displayable = manifest
						.getDisplayable(subViewDisplayableId);
				if (displayable == null) {
					throw new ManifestException("Displayable "
							+ subViewDisplayableId
							+ " does not exist for LCMultiStateView");
				}
				displayableIdToDisplayable.put(subViewDisplayableId,
						displayable);
			}
		}
	}

	@Override
	public void registerEventsForManifest(Manifest manifest,
			final String displayableId) throws ManifestException {

		// Children are resolved here and in loadUIViewForManifest, so either call order works.
		loadDisplayableIdToDisplayableForManifest(manifest);
		for (Map.Entry<String, LCDisplayable> entry : displayableIdToDisplayable
				.entrySet()) {
			LCDisplayable displayable = entry.getValue();
			displayable.registerEventsForManifest(manifest, entry.getKey());
		}
		for (String stateSwitchEventName : stateSwitchEventNameToState.keySet()) {
			LCNotificationCenter.getDefault().addMessageFunction(
					stateSwitchEventName, stateSwitchFunction);
		}
	}

	@Override
	public View loadUIViewForManifest(Manifest manifest)
			throws ManifestException {
		// Later calls return the same layout; the child inside it is managed by changeState.
		if (view != null) {
			return view;
		}

		view = new LCAbsoluteLayout(RootStub.getInstance());
		view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));

		loadDisplayableIdToDisplayableForManifest(manifest);
		synchronized (this) {
			// Places the child for the current state; before view existed, changeState only stored
			// the state.
			changeState(state); // change state
		}
		return view;
	}

	@Override
	public void onShow() {
		synchronized (this) {
			// A repeated onShow without an onHide does nothing.
			if (!showing) {
				showing = true;
				// only call onShow of the currentDisplayable if no stateChange
				// is scheduled
				boolean switchPending = false;
				// Stops at the first switch name with a queued notification; the pending
				// changeState will then show the new child itself.
				for (String stateSwitchEventName : stateSwitchEventNameToState
						.keySet()) {
					switchPending = LCNotificationCenter.getDefault()
							.hasMessages(stateSwitchEventName);
					if (switchPending) {
						break;
					}
				}
				if (!switchPending && currentDisplayable != null) {
					currentDisplayable.onShow();
				}
			}
		}
	}

	@Override
	public void onHide() {
		synchronized (this) {
			if (showing) {
				showing = false;
				if (currentDisplayable != null) {
					currentDisplayable.onHide();
				}
			}
		}
	}

	@Override
	public void setDataObject(String eventName, Object dataObject) {
		// The new state is picked before the lock is taken. A null eventName keeps the current
		// state and pushes the new object to the child through changeState, which also shows that
		// child when this view is showing.
		int oldState = state;
		int newState = state;
		if (eventName != null) {
			newState = stateSwitchEventNameToState.get(eventName);
		}
		synchronized (this) {
			object = SelectorUtils.runSelector(selectorDict, dataObject, this,
					eventName);
			if (oldState == state) {
				changeState(newState);
			}
		}
	}

	@Override
	public Object getDataObject() {
		synchronized (this) {
			return object;
		}
	}

	@Override
	public LCDisplayable copyWithoutViews() {
		LCMultiStateView copy = new LCMultiStateView();
		copy.displayableId = displayableId;
		copy.width = width;
		copy.height = height;
		copy.selectorDict = selectorDict;
		copy.subViewDisplayableIds = subViewDisplayableIds;
		copy.stateSwitchEventNameToState = stateSwitchEventNameToState;
		return copy;
	}
}
