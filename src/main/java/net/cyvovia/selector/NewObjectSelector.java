/*
 * Runs an optional sub-selector for its effects only and always returns the input unchanged.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

public class NewObjectSelector implements Selector {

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
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		if (this.subSelector != null) {
			// The sub-selector's result is discarded. It matters only for what it does, such as a
			// SwitchStateSelector changing a displayable's state.
			SelectorUtils.runSubSelector(this.subSelector, object, displayable, selectorChain);
		}
		return object;
	}
}
