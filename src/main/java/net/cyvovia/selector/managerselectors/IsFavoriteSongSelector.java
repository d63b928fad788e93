/*
 * Sends a value to one of two sub-selectors by whether FavoritesManager marks it as a favorite
 * song, or returns it unchanged when the matching branch is unset. isValid requires at least one
 * branch once initialize has read them.
 */
package net.cyvovia.selector.managerselectors;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.metadata.FavoritesManager;
import net.cyvovia.selector.Selector;
import net.cyvovia.selector.SelectorUtils;

import org.json.JSONObject;

public class IsFavoriteSongSelector implements Selector {
	private String isFavoriteSongSelector = null;
	private String isNotFavoriteSongSelector = null;
	
	@Override
	public void initialize(JSONObject json, String selectorId) throws ManifestException {
		// The JSON keys are isFavoriteSelector and isNotFavoriteSelector, without the word Song
		// that the field names carry.
		isFavoriteSongSelector = json.optString("isFavoriteSelector",null);
		isNotFavoriteSongSelector = json.optString("isNotFavoriteSelector",null);
	}

	@Override
	public boolean isValid() {
		return isFavoriteSongSelector != null || isNotFavoriteSongSelector != null;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable, Set<String> selectorChain) {
		if(FavoritesManager.isFavoriteSong(object)) {
			if(isFavoriteSongSelector != null) {
				object = SelectorUtils.runSubSelector(isFavoriteSongSelector, object, displayable, selectorChain);
			}
		} else {
			if(isNotFavoriteSongSelector != null) {
				object = SelectorUtils.runSubSelector(isNotFavoriteSongSelector, object, displayable, selectorChain);
			}
		}
		return object;
	}

}
