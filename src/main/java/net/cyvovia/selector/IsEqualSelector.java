/*
 * Branches on whether the input equals the data object of the displayable being served. The equal
 * and not-equal sub-selectors each receive the input. A branch with no sub-selector passes the
 * input through unchanged.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

public class IsEqualSelector implements Selector {

	private String isEqualSubSelector = null;
	private String isNotEqualSubSelector = null;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {		
		this.isEqualSubSelector = properties.optString("isEqualSubSelector", null);
		this.isNotEqualSubSelector = properties.optString("isNotEqualSubSelector", null);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		Object newObject;
		// The comparison is against the displayable's current data object, so displayable must not
		// be null.
		Object dispObject = displayable.getDataObject();
		// The identity check lets two nulls count as equal; a null input with a non-null data
		// object is not equal.
		if (object == dispObject || (object != null && object.equals(dispObject)==true)) {	
			if (this.isEqualSubSelector != null) {
				newObject = SelectorUtils.runSubSelector(this.isEqualSubSelector,
						object, displayable, selectorChain);
			}
			else {
				newObject = object;
			}
		}
		else {
			// Reaching here means the first test failed. Either the input is null while the data
			// object is not, or the input's equals() returned false.
			if (object == null || object.equals(dispObject)==false) {
				if (this.isNotEqualSubSelector != null) {
					newObject = SelectorUtils.runSubSelector(
							this.isNotEqualSubSelector, object, displayable,
							selectorChain);
				}
				else {
					newObject = object;
				}
			}
			else {
				newObject = object;
			}
		}
		return newObject;
	}

}
