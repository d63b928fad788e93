/*
 * Positions one displayable at fixed manifest coordinates. initialize reads x, y, optional w and
 * h, an enabled flag and the displayableId. isValid checks their ranges. placeViewIntoView then
 * replaces the subview's layout params with new LCAbsoluteLayout.LayoutParams at x and y, keeping
 * the view's existing logical size for any dimension left at -1.
 */
package net.cyvovia.display;

import android.util.Log;
import android.view.View;

import net.cyvovia.manifest.ManifestException;

import org.json.JSONException;
import org.json.JSONObject;

public class CoordinatePlacement extends LCPlacement {
	private static final String LOG_TAG = "CoordinatePlacement";		// used for logging errors
	private int x;
	private int y;
	/**
	 * A value of -1 means keep the subview's current logical size for that dimension.
	 */
	private int width = -1;
	private int height = -1;
	private boolean enabled = true;
	private String displayableId;
	
	//{ "x" : 0, "y" :0, "w" : -1, "h" : -1, "e" : "true", "displayableId" : "cameraCorner" }
	@Override
	public void initialize(JSONObject properties, Integer aTag) throws ManifestException {
		super.initialize(properties, aTag);
		try {
			// x, y and displayableId are required; w, h and e are optional. Any JSONException is
			// logged and rethrown as a ManifestException.
			x = properties.getInt("x");
			y = properties.getInt("y");
			width = properties.optInt("w", -1);
			height = properties.optInt("h",-1);
			enabled = properties.optBoolean("e", true);
			displayableId = properties.getString("displayableId");

		} catch (JSONException jsone) {
			ManifestException me = new ManifestException("Missing Property in CoordinatePlacement", jsone);
			Log.e(LOG_TAG, "initialize", jsone);
			throw me;
		}
	}
	
	@Override
	public boolean isValid() {
		boolean isValid = true;

		// Coordinates must be non-negative, and each dimension must be -1 or positive. For
		// example, w=-1 or w=50 is valid, while w=0 or w=-2 is invalid.
		if (x < 0 || y < 0) {
			isValid = false;
		} else if (width < -1 || width == 0) {
			isValid = false;
		} else if (height < -1 || height == 0 ) {
			isValid = false;
		}
		
		return isValid;
	}
	
	@Override
	public View placeViewIntoView(LCAbsoluteLayout superView, View subView) throws ManifestException {
		if (subView==null) throw new ManifestException("The Tag: " + tag + " does not exist for displayable Id: "+ displayableId);

		// The subview must already carry LCAbsoluteLayout.LayoutParams, or this cast throws
		// ClassCastException.
		LCAbsoluteLayout.LayoutParams oldLayout = (LCAbsoluteLayout.LayoutParams) subView.getLayoutParams();

		// For example, with w=-1 and an old lcWidth of 100, the new params get lcWidth 100 at the
		// configured x and y.
		LCAbsoluteLayout.LayoutParams layout = 
			new LCAbsoluteLayout.LayoutParams(width != -1 ? width : oldLayout.lcWidth, 
											 height != -1 ? height : oldLayout.lcHeight, 
											 x, 
											 y);

		subView.setLayoutParams(layout);
		return subView;
	}
	
	@Override
	public String getDisplayableId() {
		return displayableId;
	}
}
