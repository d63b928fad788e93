/*
 * Returns the displayable's existing data object, unless a sub-selector is configured.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

public class OldObjectSelector implements Selector {

	private String subSelector = null;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
	
		this.subSelector = properties.optString("subSelector",null);
	}
	
	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable, Set<String> selectorChain) {
		Object newObject;
		if (this.subSelector != null) {
			// With a sub-selector set, the data object is not consulted. The sub-selector receives
			// the current input and its result is returned.
			newObject = SelectorUtils.runSubSelector(this.subSelector, object, displayable, selectorChain);
		}
		else {
			// displayable must be non-null here, because its data object becomes the result.
			newObject = displayable.getDataObject();
		}
		return newObject;
	}

}
