/*
 * Base for placements that put a displayable's view into an LCAbsoluteLayout, each identified by
 * an integer tag and naming through aboveTag the placement it sits above. initialize requires
 * aboveTag and rejects a placement naming itself.
 */
package net.cyvovia.display;

import android.util.Log;
import android.view.View;

import net.cyvovia.manifest.ManifestException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LCPlacement
{
	private static final String LOG_TAG = "LCPlacement";
	protected Integer tag;
	protected Integer aboveTag;
	
	public LCPlacement() { }
	
	public void initialize(JSONObject properties, Integer tag) throws ManifestException
	{
		this.tag = tag;
		
		try {
			this.aboveTag = properties.getInt("aboveTag");
		} catch (JSONException jsone) {
			Log.e(LOG_TAG, "initialize", jsone);
			throw new ManifestException("The aboveTag for the Placement " + tag + " is missing", jsone);
		}
		// Compared by intValue because == on two Integer objects tests identity, which can differ
		// for equal values.
		if (this.tag.intValue() == this.aboveTag.intValue()) {
			ManifestException me = new ManifestException("The Placement " + tag + " has itself as an aboveTag");
			Log.e(LOG_TAG, "initialize", me);
			throw me;
		}
	}
	
	public abstract View placeViewIntoView(LCAbsoluteLayout view, View parent) throws ManifestException;
	public abstract boolean isValid();
	
	public Integer getTag() { return this.tag; }
	public Integer getAboveTag() { return this.aboveTag; }
	
	public abstract String getDisplayableId();
}
