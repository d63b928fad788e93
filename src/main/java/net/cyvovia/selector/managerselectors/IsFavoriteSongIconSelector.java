/*
 * Picks one of two configured icon strings by whether FavoritesManager marks the value as a
 * favorite song, returning the string itself rather than running it as a sub-selector; isValid
 * needs at least one of the two keys.
 */
package net.cyvovia.selector.managerselectors;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.metadata.FavoritesManager;
import net.cyvovia.selector.Selector;

import org.json.JSONObject;

public class IsFavoriteSongIconSelector implements Selector {
	private String isFavoriteSongIcon = null;
	private String isNotFavoriteSongIcon = null;
	
	@Override
	public void initialize(JSONObject json, String selectorId) throws ManifestException {
		isFavoriteSongIcon = json.optString("isFavoriteSongIcon",null);
		isNotFavoriteSongIcon = json.optString("isNotFavoriteSongIcon",null);
	}

	@Override
	public boolean isValid() {
		return isFavoriteSongIcon != null || isNotFavoriteSongIcon != null;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable, Set<String> selectorChain) {
		if(FavoritesManager.isFavoriteSong(object)) {
			if(isFavoriteSongIcon != null) {
				return isFavoriteSongIcon;
			}
		} else {
			if(isNotFavoriteSongIcon != null) {
				return isNotFavoriteSongIcon;
			}
		}
		// Reached when the matching branch is unset: a favorite with no favorite icon falls back
		// to the non-favorite icon, and null results only when that one is unset too.
		if(isNotFavoriteSongIcon != null) {
			return isNotFavoriteSongIcon;
		}
		return null;
	}

}
