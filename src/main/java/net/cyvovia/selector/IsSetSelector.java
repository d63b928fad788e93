/*
 * Branches on whether the displayable already has a data object. It does not test the incoming
 * value. Either way the incoming value goes to the chosen sub-selector, or is returned unchanged
 * when none is set.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

public class IsSetSelector implements Selector {

	private String isSetSubSelector = null;
	private String isNotSetSubSelector = null;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
		
		this.isSetSubSelector = properties.optString("isSetSubSelector", null);
		this.isNotSetSubSelector = properties.optString("isNotSetSubSelector", null);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		Object newObject;
		// The decision rests only on displayable.getDataObject(). The object argument merely flows
		// through, so a null input can still take the "set" branch.
		Object origObj = displayable.getDataObject();
		if (origObj != null) {
			if (this.isSetSubSelector != null) {
				newObject = SelectorUtils.runSubSelector(this.isSetSubSelector,
						object, displayable, selectorChain);
			}
			else {
				newObject = object;
			}
		}
		else {
			if (this.isNotSetSubSelector != null) {
				newObject = SelectorUtils.runSubSelector(this.isNotSetSubSelector,
						object, displayable, selectorChain);
			}
			else {
				newObject = object;
			}
		}
		return newObject;
	}

}
