/*
 * Compares a song's rating from RatingsManager against a fixed threshold from the manifest and
 * runs the sub-selector for equal, lower or higher, returning the value unchanged when that branch
 * is unset. The threshold is required while all three branch ids are optional, and isValid needs
 * at least one of them.
 */
package net.cyvovia.selector.managerselectors;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.metadata.RatingsManager;
import net.cyvovia.selector.Selector;
import net.cyvovia.selector.SelectorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingSelector implements Selector {
	private int rating;
	private String isEqualSelector = null;
	private String isHigherSelector = null;
	private String isLowerSelector = null;
	
	@Override
	public void initialize(JSONObject json, String selectorId) throws ManifestException {
		try {
			// A missing or non-integer rating key throws JSONException, which becomes a
			// ManifestException naming the selector id.
			rating = json.getInt("rating");
			isHigherSelector = json.optString("isHigherSelector",null);
			isLowerSelector = json.optString("isLowerSelector",null);
			isEqualSelector = json.optString("isEqualSelector",null);
		} catch (JSONException jsone) {
			throw new ManifestException("The Selector: " + selectorId + " cannot initialize",jsone);
		}
	}

	@Override
	public boolean isValid() {
		return isHigherSelector != null || isLowerSelector != null || isEqualSelector != null;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable, Set<String> selectorChain) {
		int songRating = RatingsManager.getSongRating(object);
		// With a threshold of 3, a song rated 3 takes isEqualSelector, 2 takes isLowerSelector and
		// 5 takes isHigherSelector.
		if(songRating == rating) {
			if(isEqualSelector != null) {
				object = SelectorUtils.runSubSelector(isEqualSelector, object, displayable, selectorChain);
			}
		} else if(songRating < rating) {
			if(isLowerSelector != null) {
				object = SelectorUtils.runSubSelector(isLowerSelector, object, displayable, selectorChain);
			}
		} else if(songRating > rating) {
			if(isHigherSelector != null) {
				object = SelectorUtils.runSubSelector(isHigherSelector, object, displayable, selectorChain);
			}
		}
		return object;
	}

}
