package net.cyvovia.display;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
 * A text label displayable whose text can be updated from incoming events.
 */
public class LCLabel implements LCDisplayable 
{

	private static final String LOG_TAG = "LCLabel";

	private String displayableId; // identifier of this displayable

	private int width = 0, height = 0, fontSize = 14, textColor = 0;

	// negative values allow us to determine if no custom background color was
	// supplied
	private int backgroundColor = 0; 

	private String text;

	private String font;

	private String image;

	private TextView view;

	private Map<String, String> selectorDict;

	private List<String> eventNames = new LinkedList<String>();

	private Object object;

	private int alignment = Gravity.LEFT|Gravity.CENTER_VERTICAL;

	private int numberOfLines = 1;

	/**
	 * Maps a text alignment name to a gravity, defaulting to left.
	 * @param aType
	 * @return the gravity for the alignment
	 */
	private int getAlignmentGravity(String aType){
		// Unknown alignment names fall back to left alignment.
		int retval = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		
		if(aType.equalsIgnoreCase("UITextAlignmentLeft")) {
			//No-op
		}
		else if(aType.equalsIgnoreCase("UITextAlignmentRight"))
		{
			retval = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		}
		else if(aType.equalsIgnoreCase("UITextAlignmentCenter"))
		{
			// Gravity.CENTER already centres vertically; the extra flag changes nothing.
			retval = Gravity.CENTER|Gravity.CENTER_VERTICAL;
		}
		
		return retval;
	}
	
	/**
	 * Sets up internal instance variables based on the information retrieved
	 * from the incoming JSON properties.
	 */
	public void initialize(JSONObject properties, String displayableId) throws ManifestException {

		try {
			this.displayableId = displayableId;
			width = properties.getInt("w");
			height = properties.getInt("h");
			// Values above 1 turn off single-line mode in loadUIViewForManifest.
			numberOfLines = properties.optInt("numberOfLines",1); 
			fontSize = properties.optInt("fontSize", 14);
			text = properties.optString("text", "");
			// Colours arrive as RGB without alpha; opaque alpha is added when the view is built.
			// The default 0 gives black.
			textColor = properties.optInt("textColor", 0x00000000);
			// 0xFFFFFFFF is -1 and marks a transparent background.
			backgroundColor = properties.optInt("backgroundColor", 0xFFFFFFFF);
			font = properties.optString("font", "helvetica");
			JSONArray aEventNames = properties.optJSONArray("eventNames");
			
			if (aEventNames != null) {
				for (int i = 0; i < aEventNames.length(); i ++) {
					String eventName = aEventNames.getString(i);
					eventNames.add(eventName);
				}
			}

			// Applied to every incoming event's data; the result replaces the label text.
			selectorDict = SelectorUtils.buildSelectorDict(properties.optJSONObject("selectorDict"), properties.optString("selector", null));
			// Absent alignment keeps left, vertically centred.
			String aTextAlignment = properties.optString("textAlignment", null);
			if(aTextAlignment!=null)
			{
				alignment=getAlignmentGravity(aTextAlignment);
			}
			
		}
		catch (JSONException jsone) {
			throw new ManifestException("The DisplayableId: "+displayableId+" cannot initialize", jsone);
		}
	}

	/**
	 * Returns true if the width and height are both greater than zero, the
	 * fontSize is greater than zero, the textColor is between 0 and
	 * 0x00FFFFFF, the backgroundColor is between -1 and 0x00FFFFFF, and the
	 * font is known to FontUtilities.
	 */
	public boolean isValid() {

		// 0xFFFFFFFF is the int -1, so the background check reads -1 <= backgroundColor <=
		// 0x00FFFFFF.
		return ((width > 0) && (height > 0) && (fontSize > 0)
				&& (textColor >= 0) && (textColor <= 0x00FFFFFF)
				&& (backgroundColor >= 0xFFFFFFFF) && (backgroundColor <= 0x00FFFFFF)
				&& (FontUtilities.fontExists(font)));

	}
	
	private final NotificationFunction listenFunction = new NotificationFunction() {
		public void handleNotification(LCNotification lcNotification) {
			setDataObject(lcNotification.eventName, lcNotification.eventContents);
		}
		
		public String getDestinationId() {
			return displayableId;
		}
		
		public String getDestinationClass() {
			return "LCLabel";
		}
	};
	
	
	public void registerEventsForManifest(Manifest manifest, String displayableId) throws ManifestException {
		Iterator<String> iter = eventNames.iterator();
		while (iter.hasNext()) {
			String eventName = iter.next();
			// One registration per event name, all routed to setDataObject.
			LCNotificationCenter.getDefault().addMessageFunction(eventName, listenFunction);
		}
		
	}

	/**
	 * Looks for a previously created <code>TextView</code>. If one exists,
	 * then we reuse it. If not, we create one. Returns a <code>TextView</code>.
	 */
	public View loadUIViewForManifest(Manifest manifest) throws ManifestException {

		// The first view is reused, so manifest changes after creation do not reach it.
		if (view != null) {
			// we've already created a view for this displayable
			return view;
		}
		else {
			view = new TextView(RootStub.getInstance());
			// Single line unless numberOfLines is above 1, see below.
			view.setSingleLine(true);
			view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));
			if(text!=null){
				view.setText(text);
			}
			if(font!=null){
				view.setTypeface(FontUtilities.pickTypeFace(font));
			}
			// scale the font size relative to a reference height of 576 pixels
			final float textHeightRatio = fontSize/576.f;
			final int deviceHeight = RootStub.getInstance().getResources().getDisplayMetrics().heightPixels;
			if(font!=null){
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceHeight*textHeightRatio);
			}
			
			// now we need to complment our RBG colors with alpha since they come in as
			// RGB values from the manifest.
			
			// FFFFFFFF is the transparent marker
			view.setTextColor(0xFF000000 | textColor);
			// Any other value, including 0 (black), gives an opaque background.
			if (backgroundColor != 0xFFFFFFFF) {
				view.setBackgroundColor(0xFF000000 | backgroundColor);
			}
			else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			view.setGravity(alignment);
			
			// Values of 1 or less keep the single line set above.
			if(numberOfLines>1)
			{
				view.setSingleLine(false);
				view.setMaxLines(numberOfLines);
			}
			// Data from a selector wins over the manifest text.
			if(object!=null)
			{
				view.setText(object.toString());
			}
			else
			{
				view.setText(text);
			}
			
			return view;
		}
	}
	
	/**
	 * Refreshes the label text on the UI thread.
	 */
	public void onShow() {
		if(view==null)
		{
			return;
		}
		// Text changes are posted to the UI thread so callers on any thread can use it.
		RootStub.getInstance().runOnUiThread(new Runnable(){ public void run() {
			if(object!=null)
			{
				view.setText(object.toString());
			}
			else
			{
				view.setText(text);
			}
		}});
	}

	public void onHide() {
	}


	/**
	 * Runs the selector on the incoming data and refreshes the label.
	 * @param eventName
	 * @param dataObject
	 */
	public void setDataObject(String eventName, Object dataObject) {
		// Stores the selected data even before a view exists; loadUIViewForManifest shows it
		// later.
		object = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);
		onShow();
	}

	public Object getDataObject() {
		return object;
	}

	/**
	 * Copies the configuration of this label; views are not copied.
	 */
	public LCDisplayable copyWithoutViews() {
		// Lists and the selector dictionary are shared with this label; the view and received data
		// are not copied.
		LCLabel copy = new LCLabel();
		copy.displayableId = displayableId;
		copy.width = width;
		copy.height = height;
		copy.fontSize = fontSize;
		copy.textColor = textColor;
		copy.backgroundColor = backgroundColor;
		copy.text = text;
		copy.font = font;
		copy.image = image;
		copy.selectorDict = selectorDict;
		copy.eventNames = eventNames;
		copy.alignment = alignment;
		copy.numberOfLines = numberOfLines;
		return copy;
	}
}
