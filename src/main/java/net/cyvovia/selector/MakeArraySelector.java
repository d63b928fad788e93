/*
 * Makes sure the value is a JSONArray before an optional sub-selector sees it. An existing array
 * is kept as it is, and anything else becomes a one-element array.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MakeArraySelector implements Selector {

	private String subSelector = null;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
		this.subSelector = properties.optString("selector", null);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable, Set<String> selectorChain) {
		Object newObject;
		if (object instanceof JSONArray) {
			newObject = object;
		}
		else {
			// Every non-array input is wrapped, so a JSONObject input x becomes [x].
			JSONArray array = new JSONArray();
			newObject = array;
			array.put(object);
		}
		// The sub-selector receives the array, not the original input.
		if (this.subSelector != null) {
			return SelectorUtils.runSubSelector(this.subSelector,
					newObject, displayable, selectorChain);	
		}
		return newObject;
	}

}
