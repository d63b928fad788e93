package net.cyvovia.display;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Iterator;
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

/**
 * A button displayable with an optional title and background image. Posts its
 * event names when released and updates title and image from incoming events.
 */
public class LCButton implements LCDisplayable, LCImageDelegate, View.OnTouchListener 
{

	/**
	 * Tag for log output.
	 */
	private static final String LOG_TAG = "LCButton";

	private String displayableId; // identifier of this displayable

	private int width = 0; // horizontal size of frame

	private int height = 0; // vertical size of frame

	private int fontSize = 14; // the size of the font for the label

	private String title;

	private String font;

	private String image;

	private String pressedImageStr;

	private List<String> eventNames = new LinkedList<String>();

	private List<String> listenEventNames = new LinkedList<String>();

	private Button view;

	private LCImage currentImage;

	private Map<String, String> eventSelectorDict;

	private Map<String, String> imageSelectorDict;

	private Map<String, String> titleSelectorDict;

	private Object object;
	private Object newTitleObj;
	private Object imageObject;

	/**
	 * Overwritten in initialize; becomes null when the manifest has no "type", not this default.
	 */
	private String type = "UIButtonTypeCustom";

	private View pressedView;

	private boolean pressed = false;

	/**
	 * Sets up internal instance variables based on the information retrieved
	 * from the incoming JSON properties.
	 */
	public void initialize(JSONObject properties, String displayableId) throws ManifestException {
		try {
			this.displayableId = displayableId;
			// "w" and "h" are required: a missing or non-numeric value throws JSONException,
			// rethrown as ManifestException.
			width = properties.getInt("w");
			height = properties.getInt("h");
			fontSize = properties.optInt("fontSize", 14);  //set the text size
			// Stays null when absent, which later selects the no-title branches in isValid and
			// loadUIViewForManifest.
			title = properties.optString("title", null);
			font = properties.optString("font", "Helvetica"); //set the default to helvetica
			image = properties.optString("image", null);
			// Event names posted on release, in manifest order.
			JSONArray aEventNames = properties.optJSONArray("eventNames");
			int i;
			if (aEventNames != null) {
				for (i = 0; i < aEventNames.length(); i ++) {
					eventNames.add(aEventNames.getString(i));
				}
			}
			// Event names this button listens to; their contents reach setDataObject.
			JSONArray aListenEventNames = properties.optJSONArray("listenEventNames");
			if (aListenEventNames != null) {
				for (i = 0; i < aListenEventNames.length(); i ++) {
					listenEventNames.add(aListenEventNames.getString(i));
				}
			}
			type = properties.optString("type", null);
			// Each selector dictionary is built from an optional dictionary plus an optional
			// single selector name. Event, image and title selectors are kept separate so each can
			// pick a different part of the incoming data.
			eventSelectorDict = SelectorUtils.buildSelectorDict(properties
					.optJSONObject("selectorDict"), properties.optString(
							"selector", null));
			imageSelectorDict = SelectorUtils.buildSelectorDict(properties
					.optJSONObject("imageSelectorDict"), properties.optString(
							"imageSelector", null));
			titleSelectorDict = SelectorUtils.buildSelectorDict(properties
					.optJSONObject("titleSelectorDict"), properties.optString(
							"titleSelector", null));
		} catch (JSONException jsone) {
			throw new ManifestException("The DisplayableId: "
					+ displayableId + " cannot initialize", jsone);
		}
	}

	/**
	 * Returns true if the width and height are both greater than zero,
	 * the fontSize is greater than zero, and, when there is a title, the
	 * font is known to FontUtilities.
	 */
	public boolean isValid() {
		
		// The font is only checked when there is a title, because only a title uses it.
		return ((width > 0) && (height > 0) && (fontSize > 0) && ((title==null) || (FontUtilities.fontExists(font))));
	}
	
	public void registerEventsForManifest(Manifest manifest, String displayableId) {
		// The same listenEventFunction is registered once per listened name, so every listened
		// event ends in setDataObject.
		Iterator<String> iter = listenEventNames.iterator();
		while (iter.hasNext()) {
			String listenEventName = iter.next();
			LCNotificationCenter.getDefault().addMessageFunction(
					listenEventName, listenEventFunction);
		}
	}

	/**
	 * Returns the existing frame if the button was already created; otherwise builds
	 * the button wrapped in a frame with an overlay for the pressed state.
	 */
	public View loadUIViewForManifest(Manifest manifest) {
		//handles the image, background and text
		if(view!=null)
		{
			// Later calls return the FrameLayout that holds the Button, as the first call did.
			return (View) view.getParent();
		}
		view = new Button(RootStub.getInstance());
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		
		if(title!=null)
		{
			view.setText(title);
			view.setTypeface(FontUtilities.pickTypeFace(font));
			view.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
		}
		//set the image (if there is any)
		if(currentImage!=null)
		{
			// An image kept from earlier is rebound to this button so receiveImage gets its
			// bitmap.
			currentImage.setDelegate(this);
			currentImage.requestImage();
		}
		else if(image!=null)
		{
			// The "image" value names another displayable in the manifest; it is cast to LCImage,
			// so a displayable of another type throws ClassCastException here.
			currentImage = (LCImage) manifest.getDisplayable(image);
			currentImage.setDelegate(this);
			currentImage.requestImage();
		}
		
		// With neither image nor title the button is only a transparent touch area.
		if(image==null && title==null)
		{
			//we have a transparent button
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		
		//make it clickable..
		view.setClickable(true);
		// Touch handling drives both the pressed tint and the event posting.
		view.setOnTouchListener(this);
		
		// Data that arrived before the view existed was already selected by setDataObject; what it
		// left null is selected from no data, with a null event name.
		Object newTitleObj = (this.newTitleObj!=null) ? this.newTitleObj : SelectorUtils.runSelector(titleSelectorDict, null, this, null);
		Object imageObject = (this.imageObject!=null) ? this.imageObject : SelectorUtils.runSelector(imageSelectorDict, null, this, null);
		if(currentImage!=null)
		{
			currentImage.setDataObject(null, imageObject);
		}
		if(newTitleObj!=null)
		{
			view.setText(newTitleObj.toString());
		}
		else
		{
			view.setText(title);
		}
		
		// The overlay is added above the button (index 1), so its tint covers the whole button.
		pressedView = new View(RootStub.getInstance());
		pressedView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		FrameLayout fl = new FrameLayout(RootStub.getInstance());
		fl.addView(view,0);
		fl.addView(pressedView,1);
		// The frame takes the manifest size at offset 0,0; the button and overlay fill it.
		fl.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));
		
		return fl;
	}

	/**
	 * Darkens the button while pressed and posts the event names on release.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			pressed = true;
			// Alpha 0x55 is 85/255, so black at about a third opacity darkens the button.
			pressedView.setBackgroundColor(0x55000000);
		}
		else if(event.getAction()==MotionEvent.ACTION_UP)
		{
			Iterator<String> iter = eventNames.iterator();
			while (iter.hasNext()) {
				String eventName = iter.next();
				// Each event carries the data last selected by the event selector, or null if none
				// arrived.
				LCNotificationCenter.getDefault().postNotification(eventName,
						object, LCButton.class);
			}
			pressed = false;
			pressedView.setBackgroundColor(Color.TRANSPARENT);
		}
		else if(event.getAction()==MotionEvent.ACTION_CANCEL)
		{
			// A gesture taken over by a parent posts nothing, but the tint goes.
			pressed = false;
			pressedView.setBackgroundColor(Color.TRANSPARENT);
		}
		// Returning false leaves the Button's own touch handling running.
		return false;
	}

	/**
	 * Refreshes the image and title on the UI thread.
	 */
	public void onShow() 
	{
		if(view==null)
		{
			return;
		}
		// View updates are posted to the UI thread so that setDataObject can be called from any
		// thread.
		RootStub.getInstance().runOnUiThread(new Runnable(){

			public void run() {
				if(currentImage!=null)
				{
					currentImage.setDataObject(null, imageObject);
				}
				if(view!=null)
				{
					if(newTitleObj!=null)
					{
						view.setText(newTitleObj.toString());
					}
					else
					{
						view.setText(title);
					}
				}
			}});
	}

	public void onHide() {
	}

	/**
	 * Runs the title, image and event selectors on the incoming data and
	 * refreshes the button.
	 * @param eventName
	 * @param dataObject
	 */
	public void setDataObject(String eventName, Object dataObject) {
		// All three selectors run on the same incoming data; the results are stored before onShow
		// reads them.
		newTitleObj = SelectorUtils.runSelector(titleSelectorDict, dataObject, this, eventName);
		imageObject = SelectorUtils.runSelector(imageSelectorDict, dataObject, this, eventName);
		object = SelectorUtils.runSelector(eventSelectorDict, dataObject, this,
				eventName);
		onShow();
	}

	public Object getDataObject() {
		return object;
	}

	/**
	 * Uses the received bitmap as background if it matches the image for the
	 * current pressed state.
	 */
	public void receiveImage(final Bitmap aImage , final String displayableId) {
		RootStub.getInstance().runOnUiThread(new Runnable(){

			public void run() {
				// Bitmaps are used only if their id matches the image for the current pressed
				// state; others are dropped.
				if( (pressed && displayableId.equals(pressedImageStr)) || 
						(!pressed && currentImage!=null && displayableId.equals(currentImage
								.getDisplayableId())) )
				{
					// Runs on the UI thread, after the view was created in loadUIViewForManifest.
					view.setBackgroundDrawable(new BitmapDrawable(aImage));
				}
			}});
		
	}

	/**
	 * Copies the configuration of this button; views are not copied.
	 */
	public LCDisplayable copyWithoutViews() {
		// Lists and selector dictionaries are shared with this button, not duplicated. The view,
		// image and received data start empty in the copy.
		LCButton copy = new LCButton();
		copy.displayableId = displayableId;
		copy.width = width;
		copy.height = height;
		copy.fontSize = fontSize;
		copy.title = title;
		copy.font = font;
		copy.image = image;
		copy.pressedImageStr = pressedImageStr;
		copy.imageSelectorDict = imageSelectorDict;
		copy.titleSelectorDict = titleSelectorDict;
		copy.eventSelectorDict = eventSelectorDict;
		copy.eventNames = eventNames;
		copy.listenEventNames = listenEventNames;
		copy.type = type;
		return copy;
	}

	/**
	 * Forwards notifications for the listened events to setDataObject.
	 */
	private final NotificationFunction listenEventFunction = new NotificationFunction() {
		public void handleNotification(LCNotification lcNotification) {
			// Passes the event name on so the selectors can act on it.
			setDataObject(lcNotification.eventName,
					lcNotification.eventContents);
		}

		public String getDestinationId() {
			// Ties the registration to this displayable's id.
			return displayableId;
		}
		
		public String getDestinationClass() {
			return "LCButton";
		}
	};
}
