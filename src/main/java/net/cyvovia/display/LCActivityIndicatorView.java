/*
 * Indeterminate progress spinner that is shown and hidden by notification-center events.
 * initialize reads the logical size and two optional lists of event names.
 * registerEventsForManifest binds startSpinning to each start name and stopSpinning to each end
 * name. Both handlers run on the UI thread through RootStub, update isSpinning and toggle the
 * view. loadUIViewForManifest creates the view once, so a spin that started before the view
 * existed is still shown when it is created.
 */
package net.cyvovia.display;

import android.view.View;
import android.widget.ProgressBar;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCActivityIndicatorView implements LCDisplayable {
	/**
	 * Stays null until loadUIViewForManifest creates it, which is why the handlers check for null.
	 */
	private ProgressBar view;
	private String      displayableId;

	private int width = 0;
	private int height = 0;

	private List<String> startEventNames = new LinkedList<String>();
	private List<String> endEventNames = new LinkedList<String>();

	/**
	 * Written only inside the UI-thread runnables and read when the view is created.
	 */
	private boolean isSpinning = false;

	/**
	 * The view is touched only through runOnUiThread, since events may arrive on another thread.
	 */
	private final NotificationFunction startSpinning = new NotificationFunction() {

		@Override
		public void handleNotification(LCNotification notification) {
			// Show the indicator
			RootStub.getInstance().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					isSpinning = true;
					if (view!=null )
						view.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public String getDestinationId() {
			return displayableId;
		}

		@Override
		public String getDestinationClass() {
			return "LCActivityIndicatorView";
		}
	};
	private final NotificationFunction stopSpinning = new NotificationFunction() {
		@Override
		public void handleNotification(LCNotification notification) {
			// Hide the indicator
			RootStub.getInstance().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					if (view!=null )
						view.setVisibility(View.INVISIBLE);
					isSpinning = false;
				}
			});
		}
		@Override
		public String getDestinationId() {
			return displayableId;
		}
		@Override
		public String getDestinationClass() {
			return "LCActivityIndicatorView";
		}
	};

	@Override
	public void initialize(JSONObject properties, String aDisplayableId) throws ManifestException {
		try {
			displayableId   = aDisplayableId;

			// w and h are required, while both event arrays may be absent. Any JSONException is
			// wrapped in a ManifestException naming the displayable.
			width           = properties.getInt("w");
			height          = properties.getInt("h");

			JSONArray aStartEventNames = properties.optJSONArray("startEventNames");
			if (aStartEventNames!=null) {
				for (int i=0; i<aStartEventNames.length(); i++) {
					String startEventName = aStartEventNames.getString(i);
					startEventNames.add(startEventName);
				}
			}
			JSONArray aEndEventNames = properties.optJSONArray("endEventNames");
			if (aEndEventNames!=null) {
				for (int i=0; i<aEndEventNames.length(); i++) {
					String endEventName = aEndEventNames.getString(i);
					endEventNames.add(endEventName);
				}
			}
		} catch (JSONException jsone) {
			throw new ManifestException("The DisplayableId: "+aDisplayableId+" cannot initialize", jsone);
		}
	}

	@Override
	public boolean isValid() {
		// Size must be positive. If any start events are given, at least one end event is also
		// required, or nothing could hide the spinner once started.
		if ( width <= 0 || height <= 0 ) return false;

		if ( startEventNames.size() > 0 && endEventNames.size()==0 ) return false;
		return true;
	}

	@Override
	public void registerEventsForManifest(Manifest manifest, String anId) throws ManifestException {
		// register for the events on the Notification Center

		for (Iterator<String> iter = startEventNames.iterator(); iter.hasNext();) {
			// The same startSpinning instance is registered under every start name.
			String startEventName = iter.next();
			LCNotificationCenter.getDefault().addMessageFunction(startEventName, startSpinning);
		}
		for (Iterator<String> iter = endEventNames.iterator(); iter.hasNext();) {
			String endEventName = iter.next();
			LCNotificationCenter.getDefault().addMessageFunction(endEventName, stopSpinning);
		}
	}

	@Override
	public View loadUIViewForManifest(Manifest manifest) throws ManifestException {
		// Repeat calls return the cached view.
		if (view!=null) {
			return view;
		} else {
			view = new ProgressBar( RootStub.getInstance() );
			// The logical size sits at the origin here, and a placement repositions it later.
			view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));
			view.setIndeterminate(true);
			view.setVisibility(View.INVISIBLE);

			if (isSpinning) { view.setVisibility(View.VISIBLE); }
			return view;
		}
	}
	/* ======================================================================================================================================================================
	 * ======================================================================================================================================================================
	 * Lifecycle events
	 */
	@Override
	public void onShow() { }

	@Override
	public void onHide() { }

	@Override
	public void setDataObject(String eventName, Object dataObject) {
		// Both arguments are ignored, and onShow does nothing here.
		onShow();
	}
	/* ======================================================================================================================================================================
	 * ======================================================================================================================================================================
	 * UI Interface
	 */
	@Override
	public Object getDataObject() { return null; }
	/* ======================================================================================================================================================================
	 * ======================================================================================================================================================================
	 * Clean Up
	 */
	@Override
	public LCDisplayable copyWithoutViews() {
		// The copy shares the two event-name lists by reference. It starts with no view and
		// isSpinning false.
		LCActivityIndicatorView copy = new LCActivityIndicatorView();
		copy.displayableId          = this.displayableId;
		copy.width                  = this.width;
		copy.height                 = this.height;
		copy.startEventNames        = this.startEventNames;
		copy.endEventNames          = this.endEventNames;
		return copy;
	}
}
