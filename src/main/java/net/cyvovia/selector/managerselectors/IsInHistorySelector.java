/*
 * Sends a value to one of two sub-selectors by whether SongDataManager lists it among the recent
 * songs, and returns it unchanged when the matching branch has no sub-selector. initialize reads
 * both optional ids from the JSON, and isValid requires at least one of them.
 */
package net.cyvovia.selector.managerselectors;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.metadata.SongDataManager;
import net.cyvovia.selector.Selector;
import net.cyvovia.selector.SelectorUtils;

import org.json.JSONObject;

public class IsInHistorySelector implements Selector {
	private String isInHistorySelector = null;
	private String isNotInHistorySelector = null;
	
	@Override
	public void initialize(JSONObject json, String selectorId) throws ManifestException {
		isInHistorySelector = json.optString("isInHistorySelector",null);
		isNotInHistorySelector = json.optString("isNotInHistorySelector",null);
	}

	@Override
	public boolean isValid() {
		return isInHistorySelector != null || isNotInHistorySelector != null;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable, Set<String> selectorChain) {
		// The chosen sub-selector's result replaces the value, so whatever it returns is what the
		// caller gets back.
		if(SongDataManager.getInstance().isInRecentSongs(object)) {
			if(isInHistorySelector != null) {
				object = SelectorUtils.runSubSelector(isInHistorySelector, object, displayable, selectorChain);
			}
		} else {
			if(isNotInHistorySelector != null) {
				object = SelectorUtils.runSubSelector(isNotInHistorySelector, object, displayable, selectorChain);
			}
		}
		return object;
	}

}
