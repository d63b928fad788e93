/*
 * Converts the input to its toString() form and feeds that string to an optional sub-selector read
 * from the "selector" property.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

public class ToStringSelector implements Selector {

	/**
	 * Read from the "selector" key, unlike the "subSelector" key used by MethodSelector and
	 * others.
	 */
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
		// A null input gives null.
		Object newObject = (object == null) ? null : object.toString();
		// The sub-selector receives the string form, or null, not the original object.
		if (this.subSelector != null) {
			return SelectorUtils.runSubSelector(this.subSelector,
					newObject, displayable, selectorChain);
		}
		return newObject;
	}

}
