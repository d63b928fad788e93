/*
 * Branches on whether the input's runtime class has a given simple name. Each branch may name a
 * sub-selector, which receives the input unchanged. A branch without a sub-selector yields null.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONException;
import org.json.JSONObject;

public class IsClassSelector implements Selector {

	private String classStr;
	private String isClassSubSelector = null;
	private String isNotClassSubSelector = null;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
		try {
			this.classStr = properties.getString("classStr");
		}
		catch(JSONException jsone) {
			throw new ManifestException("IsClassSelector is missing classStr",jsone);
		}
		
		this.isClassSubSelector = properties.optString("isClassSubSelector", null);
		this.isNotClassSubSelector = properties.optString("isNotClassSubSelector", null);
	}

	@Override
	public boolean isValid() {
		return this.classStr != null ;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		// The match is case-insensitive on the simple name only. For example, classStr
		// "jsonobject" matches an org.json JSONObject. It would also match any other class named
		// JSONObject in a different package.
		Object newObject;
		// A null input is not of the class.
		boolean isClass = object != null && object.getClass().getSimpleName().equalsIgnoreCase(this.classStr);
	
		if (isClass == true) {
			if (this.isClassSubSelector != null) {
				return SelectorUtils.runSubSelector(this.isClassSubSelector, object,
						displayable, selectorChain);
			}	
			// Without a branch sub-selector the result is null, even when the class matched; it is
			// not the input.
			newObject = null;
		}else {
			if (this.isNotClassSubSelector != null) {
				return SelectorUtils.runSubSelector(this.isNotClassSubSelector, object,
					displayable, selectorChain);
			}	
			newObject = null;
		}	
		return newObject;
	}

}
