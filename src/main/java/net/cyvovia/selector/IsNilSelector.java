/*
 * Branches on whether the input is null. It runs the matching optional sub-selector on the input,
 * or returns the input unchanged when that branch has no sub-selector.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

public class IsNilSelector implements Selector {

	private String isNilSubSelector = null;
	private String isNotNilSubSelector = null;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
		
		this.isNilSubSelector = properties.optString("isNilSubSelector", null);
		this.isNotNilSubSelector = properties.optString("isNotNilSubSelector", null);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		Object newObject;
		if (object == null) {
			if (this.isNilSubSelector != null) {
				// The nil branch's sub-selector receives null as its input. It must produce a
				// value itself or return null.
				newObject = SelectorUtils.runSubSelector(this.isNilSubSelector,
						object, displayable, selectorChain);			
			}
			else {
				newObject = object;
			}
		}
		else {
			if (this.isNotNilSubSelector != null) {
				// A non-null input of any type, including an empty string or empty JSONObject,
				// takes this branch.
				newObject = SelectorUtils.runSubSelector(this.isNotNilSubSelector,
						object, displayable, selectorChain);
			}
			else {
				newObject = object;
			}
		}
		return newObject;
	}

}
