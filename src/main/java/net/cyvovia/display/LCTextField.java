/*
 * Turns a manifest's JSON properties into a single-line Android EditText and keeps it in step with
 * the notification center. initialize reads sizes, colours, font, placeholder, event names and
 * selector settings into fields, and maps keyboard, correction, capitalization and alignment names
 * onto input-type flags and gravity. loadUIViewForManifest builds the view from those fields once.
 * Notifications under the fill-data names pass through the selector into the data object, which is
 * then shown. Each edit stores the text and posts it under every data-updated name.
 */
package net.cyvovia.display;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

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

public class LCTextField implements LCDisplayable, TextWatcher {
	
	private String displayableId;
	
	private String placeholder;
	private String text;
	
	private int backgroundColor = Color.WHITE;
	private int textColor;
	private int width = 0;
	private int height = 0;
	private int fontSize = 17;
	private String font = "Helvetica";
	private int gravityAlignment = Gravity.LEFT | Gravity.BOTTOM;
	/**
	 * Overwritten in initialize by the OR of the secure, keyboard, correction and capitalization
	 * flags, so this starting value only matters when initialize never runs.
	 */
	private int rawInputType = 0xC001;

	/**
	 * Each name here gets a notification carrying the current text after every change to the
	 * field.
	 */
	private List<String> dataUpdatedEventNames = new LinkedList<String>();
	/**
	 * Names whose notifications fill this field through fillDataFunction.
	 */
	private List<String> fillDataEventNames = new LinkedList<String>();
	private Map<String, String> selectorDict;
	
	/**
	 * Selector result from setDataObject. When it is non-null it is shown in place of the manifest
	 * text.
	 */
	private Object object;
	
	private EditText view;
	
	/**
	 * Only the numbers-and-punctuation, number-pad and decimal-pad names give the number class,
	 * and only the phone-pad name gives the phone class. Every other name, including unknown ones
	 * and null, stays plain text.
	 */
	private int getInputTypeForKeyboard(String keyboard) {
		int inputType = InputType.TYPE_CLASS_TEXT;
		if ("UIKeyboardTypeDefault".equalsIgnoreCase(keyboard)) {
		} else if ("UIKeyboardTypeASCIICapable".equalsIgnoreCase(keyboard)) {
		} else if ("UIKeyboardTypeNumbersAndPunctuation".equalsIgnoreCase(keyboard)) {
			inputType = InputType.TYPE_CLASS_NUMBER;
		} else if ("UIKeyboardTypeURL".equalsIgnoreCase(keyboard)) {
		} else if ("UIKeyboardTypeNumberPad".equalsIgnoreCase(keyboard)) {
			inputType = InputType.TYPE_CLASS_NUMBER;
		} else if ("UIKeyboardTypePhonePad".equalsIgnoreCase(keyboard)) {
			inputType = InputType.TYPE_CLASS_PHONE;
		} else if ("UIKeyboardTypeNamePhonePad".equalsIgnoreCase(keyboard)) {
		} else if ("UIKeyboardTypeEmailAddress".equalsIgnoreCase(keyboard)) {
		} else if ("UIKeyboardTypeDecimalPad".equalsIgnoreCase(keyboard)) {
			inputType = InputType.TYPE_CLASS_NUMBER;
		} else if ("UIKeyboardTypeAlphabet".equalsIgnoreCase(keyboard)) {
		}
		return inputType;
	}
	
	/**
	 * Auto-correct is on unless the name is exactly the "No" type (case ignored), which yields no
	 * flag.
	 */
	private int getInputTypeForCorrection(String correction) {
		int inputType = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		if ("UITextAutocorrectionTypeDefault".equalsIgnoreCase(correction)) {
		} else if ("UITextAutocorrectionTypeNo".equalsIgnoreCase(correction)) {
			inputType = 0x0;
		} else if ("UITextAutocorrectionTypeYes".equalsIgnoreCase(correction)) {
		}
		return inputType;
	}
	
	/**
	 * Any name not listed, null included, falls back to sentence capitalization. "None" clears the
	 * flag, and "Words" and "AllCharacters" pick their own flags.
	 */
	private int getInputTypeForCapitalize(String capitalize) {
		int inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		if ("UITextAutocapitalizationTypeNone".equalsIgnoreCase(capitalize)) {
			inputType = 0x0;
		} else if ("UITextAutocapitalizationTypeWords".equalsIgnoreCase(capitalize)) {
			inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		} else if ("UITextAutocapitalizationTypeSentences".equalsIgnoreCase(capitalize)) {
		} else if ("UITextAutocapitalizationTypeAllCharacters".equalsIgnoreCase(capitalize)) {
			inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		}
		return inputType;
	}
	
	/**
	 * Only right and center change the horizontal part. Every case keeps bottom vertical gravity.
	 */
	private int getGravityForAlignment(String alignment) {
		int gravity = Gravity.LEFT | Gravity.BOTTOM;
		if ("UITextAlignmentLeft".equalsIgnoreCase(alignment)) {
		} else if ("UITextAlignmentRight".equalsIgnoreCase(alignment)) {
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
		} else if ("UITextAlignmentCenter".equalsIgnoreCase(alignment)) {
			gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		}
		return gravity;
	}
	
	@Override
	public void initialize(JSONObject properties, String displayableId) throws ManifestException {
		try {
			this.displayableId = displayableId;
			// getInt throws when "w" or "h" is absent, and the catch below rethrows that as a
			// ManifestException. Every other key here is optional and has a default.
			this.width = properties.getInt("w");
			this.height = properties.getInt("h");

			boolean secure = properties.optBoolean("secure", false);
			String keyboard = properties.optString("keyboard", "UIKeyboardTypeDefault");
			int keyboardInput = getInputTypeForKeyboard(keyboard);
			String correction = properties.optString("correction", "UITextAutocorrectionTypeDefault");
			int correctionInput = getInputTypeForCorrection(correction);
			
			// The default is "None", so a missing key turns capitalization off, while an
			// unrecognised value falls back to sentence caps.
			String capitalize = properties.optString("capitalize", "UITextAutocapitalizationTypeNone");
			int capitalizationInput = getInputTypeForCapitalize(capitalize);
			
			// With "secure" true, the default keyboard and correction, and no capitalization, this
			// gives the password variation ORed with the text class and the auto-correct flag.
			rawInputType = (secure ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0) | keyboardInput | correctionInput | capitalizationInput;
			placeholder = properties.optString("placeholder", null);
			
			String alignment = properties.optString("textAlignment", "UITextAlignmentLeft");
			gravityAlignment = getGravityForAlignment(alignment);
			
			fontSize = properties.optInt("fontSize", 17);
			
			text = properties.optString("text", null);
			
			textColor = properties.optInt("textColor", 0x000000);
			backgroundColor = properties.optInt("backgroundColor", 0xFFFFFF);
						
			font = properties.optString("font", "Helvetica");
			
			JSONArray aDataUpdatedEventNames = properties.optJSONArray("dataUpdatedEventNames");
			int i;
			if (aDataUpdatedEventNames != null) {
				for (i = 0; i < aDataUpdatedEventNames.length(); i++) {
					String dataUpdatedEventName = aDataUpdatedEventNames.getString(i);
					dataUpdatedEventNames.add(dataUpdatedEventName);
				}
			}
			
			JSONArray aFillDataEventNames = properties.optJSONArray("fillDataEventNames");
			if (aFillDataEventNames != null) {
				for (i = 0; i < aFillDataEventNames.length(); i++) {
					String fillDataEventName = aFillDataEventNames.getString(i);
					fillDataEventNames.add(fillDataEventName);
				}
			}
			
			// The map is built from an optional "selectorDict" object and an optional "selector"
			// string. setDataObject later runs incoming data through it.
			selectorDict = SelectorUtils.buildSelectorDict(properties.optJSONObject("selectorDict"), properties.optString("selector", null));
		} catch (JSONException jsone) {
			throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone);
		}
	}
	
	@Override
	public boolean isValid() {
		return width > 0 && height > 0 && fontSize > 0 && textColor >= 0x0 && textColor <= 0xFFFFFF && backgroundColor >= 0xFFFFFFFF && backgroundColor <= 0xFFFFFF && FontUtilities.fontExists(font);
	}

	@Override
	public void registerEventsForManifest(Manifest manifest, String displayableId) throws ManifestException {
		// The same fillDataFunction instance is registered under every name, so any of these
		// events refills this field.
		Iterator<String> iter = fillDataEventNames.iterator();
		while (iter.hasNext()) {
			String fillDataEventName = iter.next();
			LCNotificationCenter.getDefault().addMessageFunction(fillDataEventName, fillDataFunction);
		}
	}

	@Override
	public View loadUIViewForManifest(Manifest manifest) throws ManifestException {
		// The view is created only once. Later calls return the existing view without reapplying
		// properties.
		if (view != null) {
			return view;
		} else {
			view = new EditText(RootStub.getInstance());
			view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));

			view.setInputType(rawInputType);
			if (placeholder != null) {
				view.setHint(placeholder);
			}
			if (text != null) {
				view.setText(text);
			}
			
			view.setTypeface(FontUtilities.pickTypeFace(font));
			// Text size scales with the screen height and treats fontSize as a fraction of 576.
			// For example, fontSize 17 on a 1920-pixel-tall display gives 17/576·1920 ≈ 56.7 px.
			float textHeightRatio = fontSize/576f;
			int deviceHeight = RootStub.getInstance().getResources().getDisplayMetrics().heightPixels;
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceHeight * textHeightRatio);
			// Manifest colours are 24-bit RGB, so full opacity is ORed in. Without it, the top
			// byte of 0 would make the text transparent.
			view.setTextColor(0xFF000000 | textColor);

			view.setGravity(gravityAlignment);
			
			// The field's initial Color.WHITE is passed through as is, and any other value gets
			// full alpha added the same way as the text colour.
			if (backgroundColor == Color.WHITE) {
				view.setBackgroundColor(Color.WHITE);
			} else {
				view.setBackgroundColor(0xFF000000 | backgroundColor);
			}
			
			// The data object takes precedence over the manifest text, and the empty string clears
			// any earlier text.
			if (object != null) {
				view.setText(object.toString());
			} else if (text != null) {
				view.setText(text);
			} else {
				view.setText("");
			}
			
			view.setCompoundDrawablePadding(0);
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// Together with setSingleLine this keeps the field to one line, matching a single-line
			// text input.
			view.setLines(1);
			view.setSingleLine(true);
			
			// The watcher is attached last, so the setText calls above do not post data-updated
			// notifications while the view is being built.
			view.addTextChangedListener(this);
			return view;
		}
	}

	@Override
	public void onShow() {
		// The view is updated on the UI thread, whichever thread calls onShow. Once the watcher is
		// attached, these setText calls also trigger afterTextChanged, so a fill re-posts the
		// shown text.
		RootStub.getInstance().runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				if (view != null) {
					if (object != null) {
						view.setText(object.toString());
					} else if (text != null) {
						view.setText(text);
					} else {
						view.setText("");
					}
				}
			}
		});
	}

	@Override
	public void onHide() {
	}

	@Override
	public void setDataObject(String eventName, Object dataObject) {
		// The selector map, the incoming data and the event name decide what is stored. It can be
		// null, and then the manifest text or an empty string is shown.
		this.object = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);
		onShow();
	}

	@Override
	public Object getDataObject() {
		return object;
	}

	@Override
	public LCDisplayable copyWithoutViews() {
		// The event name lists and the selector map are shared with this instance rather than
		// duplicated, so changing one affects both. The view and data object start empty.
		LCTextField copy = new LCTextField();
		copy.width = this.width;
		copy.height = this.height;
		copy.fontSize = this.fontSize;
		copy.textColor = this.textColor;
		copy.backgroundColor = this.backgroundColor;
		copy.rawInputType = this.rawInputType;
		copy.placeholder = this.placeholder;
		copy.text = this.text;
		copy.font = this.font;
		copy.gravityAlignment = this.gravityAlignment;
		copy.dataUpdatedEventNames = this.dataUpdatedEventNames;
		copy.fillDataEventNames = this.fillDataEventNames;
		copy.selectorDict = this.selectorDict;
		return copy;
	}

	@Override
	public void afterTextChanged(Editable aText) {
		// Keeping the latest text here means a later onShow without a data object shows what the
		// user typed, not the manifest text.
		this.text = aText.toString();
		
		Iterator<String> iter = dataUpdatedEventNames.iterator();
		while (iter.hasNext()) {
			String dataUpdatedEventName = iter.next();
			// The text is posted with LCTextField.class under each data-updated name in list
			// order. With an empty list, edits only update the field.
			LCNotificationCenter.getDefault().postNotification(dataUpdatedEventName, text, LCTextField.class);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * The notification's event name and contents are forwarded to setDataObject. The destination
	 * id and class name identify this field to the notification center.
	 */
	private final NotificationFunction fillDataFunction = new NotificationFunction() {
		
		@Override
		public void handleNotification(LCNotification notification) {
			LCTextField.this.setDataObject(notification.eventName, notification.eventContents);
		}

		@Override
		public String getDestinationId() {
			return displayableId;
		}

		@Override
		public String getDestinationClass() {
			return "LCTextField";
		}
	};
}
