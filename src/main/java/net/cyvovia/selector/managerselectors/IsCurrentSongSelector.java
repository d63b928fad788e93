/*
 * Routes a value to one of two sub-selectors, depending on whether SongDataManager reports it as
 * the current song. initialize reads both optional sub-selector ids from the manifest JSON, and
 * isValid needs at least one of them. runSelector picks the branch and passes the value,
 * displayable and selector chain on through SelectorUtils.
 */
package net.cyvovia.selector.managerselectors;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.metadata.SongDataManager;
import net.cyvovia.selector.Selector;
import net.cyvovia.selector.SelectorUtils;

import org.json.JSONObject;

public class IsCurrentSongSelector implements Selector {
	private String isCurrentSongSelector = null;
	private String isNotCurrentSongSelector = null;
	
	@Override
	public void initialize(JSONObject json, String selectorId) throws ManifestException {
		isCurrentSongSelector = json.optString("isCurrentSongSelector",null);
		isNotCurrentSongSelector = json.optString("isNotCurrentSongSelector",null);
	}

	@Override
	public boolean isValid() {
		return isCurrentSongSelector != null || isNotCurrentSongSelector != null;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable, Set<String> selectorChain) {
		// When the matching branch has no sub-selector configured, the input object is returned
		// unchanged.
		if(SongDataManager.getInstance().isCurrentSong(object)) {
			if(isCurrentSongSelector != null) {
				object = SelectorUtils.runSubSelector(isCurrentSongSelector, object, displayable, selectorChain);
			}
		} else {
			if(isNotCurrentSongSelector != null) {
				object = SelectorUtils.runSubSelector(isNotCurrentSongSelector, object, displayable, selectorChain);
			}
		}
		return object;
	}

}
