/*
 * Builds a multi-state Android button from manifest JSON. initialize reads per-state lists (font
 * size, title, font, image id and press event names), each indexed by state number, plus a map
 * from switch event names to states. registerEventsForManifest resolves the image displayables,
 * makes this button their delegate and subscribes to the switch events; each such notification
 * reaches setDataObject, which runs the selector and then calls changeState. changeState redraws
 * the title, font and background on the UI thread, and bitmaps arrive later through receiveImage.
 * changeState, setDataObject, onShow and getDataObject synchronize on the instance.
 */
package net.cyvovia.display;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.image.LCImage;
import net.cyvovia.image.LCImageDelegate;
import net.cyvovia.manifest.FontUtilities;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCMultiStateButton implements LCDisplayable, LCStatefulDisplayable,
		View.OnTouchListener, LCImageDelegate {
	/**
	 * Read from "w" and "h"; isValid rejects zero or negative values, and the outer frame is laid
	 * out at this size.
	 */
	private int width = 0;
	private int height = 0;
	private String displayableId;

	/**
	 * Built by SelectorUtils from "selectorDict" and "selector"; setDataObject passes it to
	 * runSelector to derive the object handed to images and posted with press events.
	 */
	private Map<String, String> selectorDict = null;
	/**
	 * fontSizes, titles and fonts are parallel per-state lists that isValid requires to be the
	 * same length; a state at or past their end shows no title.
	 */
	private List<Integer> fontSizes = new LinkedList<Integer>();
	private List<String> titles = new LinkedList<String>();
	private List<String> fonts = new LinkedList<String>();
	/**
	 * Per-state image ids; a state at or past the end has no background image.
	 */
	private List<String> imageDisplayableIds = new LinkedList<String>();
	/**
	 * One list of event names per state; the index is the state number, and onTouch fires nothing
	 * for a state without an entry.
	 */
	private List<List<String>> onPressEventNamesArrArr = new LinkedList<List<String>>();
	/**
	 * Maps each switch event name to the index of the inner array it came from; for example
	 * [["a","b"],["c"]] gives a→0, b→0 and c→1.
	 */
	private Map<String, Integer> stateSwitchEventNameToState = new HashMap<String, Integer>();
	private String type = "UIButtonTypeCustom";

	/**
	 * Not checked against the list lengths, so every reader guards with size() > state.
	 */
	private int state = 0;
	/**
	 * Filled once by loadLCImagesForManifest, keyed by image id.
	 */
	private Map<String, LCImage> imageDisplayableIdToLCImage;
	private Button view;
	private View pressedView;
	/**
	 * Selector output from the last setDataObject; it is passed to images and posted with press
	 * events.
	 */
	private Object object;
	private boolean pressed = false;

	/**
	 * The same function object is added for every switch name; it forwards the event name and
	 * contents to setDataObject, which picks the state from the name.
	 */
	private final NotificationFunction stateSwitchFunction = new NotificationFunction() {
		@Override
		public void handleNotification(LCNotification notification) {
			LCMultiStateButton.this.setDataObject(notification.eventName,
					notification.eventContents);
		}

		@Override
		public String getDestinationId() {
			return displayableId;
		}

		@Override
		public String getDestinationClass() {
			return "LCMultiStateButton";
		}
	};

	@Override
	public void initialize(JSONObject properties, String displayableId)
			throws ManifestException {
		// Only "w", "h", "eventNames" and "switchStateEventNames" are required; a missing key or a
		// wrong element type raises JSONException, which is rewrapped as ManifestException.
		try {
			this.displayableId = displayableId;
			width = properties.getInt("w");
			height = properties.getInt("h");
			JSONArray aFontSizes = properties.optJSONArray("fontSize");
			if (aFontSizes != null) {
				for (int i = 0; i < aFontSizes.length(); i++) {
					Integer fontSize = aFontSizes.getInt(i);
					fontSizes.add(fontSize);
				}
			}
			JSONArray aTitles = properties.optJSONArray("title");
			if (aTitles != null) {
				for (int i = 0; i < aTitles.length(); i++) {
					String title = aTitles.getString(i);
					titles.add(title);
				}
			}
			JSONArray aFonts = properties.optJSONArray("font");
			if (aFonts != null) {
				for (int i = 0; i < aFonts.length(); i++) {
					String font = aFonts.getString(i);
					fonts.add(font);
				}
			}
			JSONArray aImages = properties.optJSONArray("image");
			if (aImages != null) {
				for (int i = 0; i < aImages.length(); i++) {
					String image = aImages.getString(i);
					imageDisplayableIds.add(image);
				}
			}
			JSONArray aOnPressEventNamesArrArr = properties
					.getJSONArray("eventNames");
			// Inner array i lists the events that onTouch posts on release while the button is in
			// state i.
			for (int i = 0; i < aOnPressEventNamesArrArr.length(); i++) {
				JSONArray onPressEventNamesArr = aOnPressEventNamesArrArr
						.getJSONArray(i);
				List<String> newOnPressEventNamesArr = new ArrayList<String>(
						onPressEventNamesArr.length());
				for (int j = 0; j < onPressEventNamesArr.length(); j++) {
					String onPressEventName = onPressEventNamesArr
							.getString(j);
					newOnPressEventNamesArr.add(onPressEventName);
				}
				onPressEventNamesArrArr.add(newOnPressEventNamesArr);
			}
			JSONArray aStateSwitchEventNameArrArr = properties
					.getJSONArray("switchStateEventNames");
			for (int i = 0; i < aStateSwitchEventNameArrArr.length(); i++) {
				JSONArray stateSwitchEventNameArr = aStateSwitchEventNameArrArr
						.getJSONArray(i);
				for (int j = 0; j < stateSwitchEventNameArr.length(); j++) {
					String stateSwitchEventName = stateSwitchEventNameArr
							.getString(j);
					// A name is rejected if it appears twice, even within one state, because it
					// must map to exactly one state.
					if (stateSwitchEventNameToState
							.containsKey(stateSwitchEventName)) {
						throw new ManifestException(
								"The LCMultiStateButton has two switchStateEventNames that are the same");
					}
					stateSwitchEventNameToState.put(stateSwitchEventName,
							Integer.valueOf(i));
				}
			}
			properties.optString("type", "UIButtonTypeCustom");
			selectorDict = SelectorUtils.buildSelectorDict(
					properties.optJSONObject("selectorDict"),
					properties.optString("selector", null));
		} catch (JSONException jsone) {
			throw new ManifestException("The DisplayableId: " + displayableId
					+ " cannot initialize", jsone);
		}
	}

	@Override
	public boolean isValid() {
		// Only the size, the lengths of the three text lists, positive font sizes and known font
		// names are checked; image ids and event lists are not.
		if (width <= 0 || height <= 0) {
			return false;
		}
		/*
		 * The number of elements in fontSize, title, and font should all be the
		 * same
		 */
		if (fontSizes.size() != fonts.size()
				|| fontSizes.size() != titles.size()) {
			return false;
		}
		for (Integer fontSize : fontSizes) {
			if (fontSize.intValue() <= 0) {
				return false;
			}
		}
		for (String font : fonts) {
			if (!FontUtilities.fontExists(font)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void changeState(final int newState) {
		// The state is stored at once under the lock, but drawing is deferred to the UI thread,
		// and the runnable reads state when it runs, so a later change may already apply by then.
		synchronized (this) {
			state = newState;
			if (view != null) {
				RootStub.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setText(null); // null because may not have
											// saved text for new state
						int visibility = View.INVISIBLE;
						if (titles.size() > state) {
							view.setText(titles.get(state));
							view.setTypeface(FontUtilities
									.pickTypeFace(fonts.get(state)));
							view.setTextSize(TypedValue.COMPLEX_UNIT_PT,
									fontSizes.get(state));
							visibility = View.VISIBLE;
						}
						// Clears the previous state's background so that, until receiveImage
						// delivers the new bitmap, no old image shows.
						view.setBackgroundColor(Color.TRANSPARENT);
						view.setBackgroundDrawable(null);
						if (imageDisplayableIds.size() > state) {
							String imageDisplayableId = imageDisplayableIds
									.get(state);
							if (imageDisplayableId != null) {
								LCImage cachedImage = imageDisplayableIdToLCImage
										.get(imageDisplayableId);
								// The image gets the selector output and is asked for its bitmap,
								// which comes back through receiveImage.
								cachedImage.setDataObject(null, object);
								cachedImage.requestImage();
							}
							visibility = View.VISIBLE;
						}
						view.setVisibility(visibility);
					}
				});
			}
		}
	}

	/**
	 * Runs once, so later calls keep the map built from the first manifest. Each image gets this
	 * button as its delegate so that its bitmaps reach receiveImage.
	 */
	private void loadLCImagesForManifest(Manifest manifest) {
		if (imageDisplayableIdToLCImage == null) {
			imageDisplayableIdToLCImage = new HashMap<String, LCImage>();
			for (String imageDisplayableId : imageDisplayableIds) {
				LCImage lcImage = (LCImage) manifest
						.getDisplayable(imageDisplayableId);
				imageDisplayableIdToLCImage.put(imageDisplayableId, lcImage);
				lcImage.setDelegate(this);
			}
		}
	}

	@Override
	public void registerEventsForManifest(Manifest manifest,
			final String displayableId) throws ManifestException {

		// Images are resolved here and in loadUIViewForManifest, so either call order works.
		loadLCImagesForManifest(manifest);
		for (Map.Entry<String, LCImage> entry : imageDisplayableIdToLCImage
				.entrySet()) {
			LCImage lcImage = entry.getValue();
			// Each image registers under its own id, not this button's.
			lcImage.registerEventsForManifest(manifest, entry.getKey());
		}
		for (String stateSwitchEventName : stateSwitchEventNameToState.keySet()) {
			LCNotificationCenter.getDefault().addMessageFunction(
					stateSwitchEventName, stateSwitchFunction);
		}
	}

	@Override
	public View loadUIViewForManifest(Manifest manifest)
			throws ManifestException {

		if (view != null) {
			// the frame built by the first call, which holds the button
			return (View) view.getParent();
		}
		view = new Button(RootStub.getInstance());

		view.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// The touch listener returns false, so the Button's own touch handling still runs after
		// onTouch.
		view.setClickable(true);
		view.setOnTouchListener(this);

		// LCImages for backgrounds
		loadLCImagesForManifest(manifest);
		synchronized (this) {
			// Draws the current state, which setDataObject may have set while view was still null,
			// when changeState skipped drawing.
			changeState(state); // change state
		}

		// translucent overlay shown while the button is pressed
		pressedView = new View(RootStub.getInstance());
		pressedView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		FrameLayout frameLayout = new FrameLayout(RootStub.getInstance());
		frameLayout.addView(view, 0); // For on top, index = last index.
		frameLayout.addView(pressedView, 1);

		// Only the frame gets the absolute size; the button and the overlay fill it.
		frameLayout.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));
		return frameLayout;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pressed = true;
			pressedView.setBackgroundColor(0x55000000);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Events fire on release, using the state current at release time; a state past the end
			// of the event lists fires nothing.
			List<String> onPressEventNamesArr = (onPressEventNamesArrArr.size() > state)
					? onPressEventNamesArrArr.get(state) : new LinkedList<String>();
			// Each name is posted with the data object from the last setDataObject.
			for (String onPressEventName : onPressEventNamesArr) {
				LCNotificationCenter.getDefault().postNotification(
						onPressEventName, object, LCMultiStateButton.class);
			}
			pressed = false;
			pressedView.setBackgroundColor(Color.TRANSPARENT);
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A gesture taken over by a parent fires nothing, but the overlay goes.
			pressed = false;
			pressedView.setBackgroundColor(Color.TRANSPARENT);
		}
		return false;
	}

	/**
	 * Requests the current state's image again with the latest object; unlike changeState, it
	 * leaves text and visibility alone. If the state has an image id, loadLCImagesForManifest must
	 * already have run.
	 */
	@Override
	public void onShow() {
		synchronized (this) {
			if (imageDisplayableIds.size() > state) {
				String imageDisplayableId = imageDisplayableIds.get(state);
				if (imageDisplayableId != null) {
					LCImage cachedImage = imageDisplayableIdToLCImage
							.get(imageDisplayableId);
					cachedImage.setDataObject(null, object);
					cachedImage.requestImage();
				}
			}
		}
	}

	@Override
	public void onHide() {
		return;
	}

	/**
	 * A null eventName keeps the current state and only refreshes the object; a switch name moves
	 * to its mapped state. The object is set before changeState, so the redraw and onShow's image
	 * request use the new value.
	 */
	@Override
	public void setDataObject(String eventName, Object dataObject) {
		synchronized (this) {
			int oldState = state;
			int newState = state;
			object = SelectorUtils.runSelector(selectorDict, dataObject, this,
					eventName);
			if (eventName != null) {
				newState = stateSwitchEventNameToState.get(eventName)
						.intValue();
			}
			if (oldState == state) {
				changeState(newState);
			}
			onShow();
		}
	}

	@Override
	public Object getDataObject() {
		synchronized (this) {
			return object;
		}
	}

	@Override
	public void receiveImage(final Bitmap image, final String displayableId) {
		RootStub.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					if (view == null) {
						return;
					}
					if (imageDisplayableIds.size() > state
							&& imageDisplayableIds.get(state).compareTo(
									displayableId) == 0) {
						view.setBackgroundDrawable(new BitmapDrawable(image));
						view.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public LCDisplayable copyWithoutViews() {
		LCMultiStateButton copy = new LCMultiStateButton();
		copy.displayableId = displayableId;
		copy.width = width;
		copy.height = height;
		copy.selectorDict = selectorDict;
		copy.fontSizes = fontSizes;
		copy.titles = titles;
		copy.fonts = fonts;
		copy.imageDisplayableIds = imageDisplayableIds;
		copy.onPressEventNamesArrArr = onPressEventNamesArrArr;
		copy.stateSwitchEventNameToState = stateSwitchEventNameToState;
		copy.type = type;
		return copy;
	}
}
