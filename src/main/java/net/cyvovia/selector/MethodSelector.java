/*
 * Calls a public, no-argument method named by the "selector" property on the input by reflection.
 * The result, or the input itself when no such method exists or the call throws, then goes to an
 * optional "subSelector".
 */
package net.cyvovia.selector;

import java.lang.reflect.Method;
import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodSelector implements Selector {

	private String selector;
	private String subSelector = null;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
		try {
			this.selector = properties.getString("selector");
		}
		catch(JSONException jsone) {
			throw new ManifestException("MethodSelector is missing a selector",jsone);
		}
		
		this.subSelector = properties.optString("subSelector", null);
	}

	@Override
	public boolean isValid() {
		return this.selector != null;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		Object newObject;
		if (object == null) {
			newObject = null;
		}
		else {
			// getMethods lists public methods including inherited ones, so names from superclasses
			// and interfaces can also match.
			Method[] methods = object.getClass().getMethods();
			newObject = object;
			try {
				for(int i=0; i<methods.length; i++) {
					if (methods[i].getName().equals(this.selector) == true) {
						// Only the first public method with this name and zero parameters is
						// called. For example, "length" on a JSONArray calls length() and yields
						// its count boxed as an Integer.
						if (methods[i].getParameterTypes().length == 0) {
							newObject = methods[i].invoke(object);
							break;
						}
					}
				}
			}
			catch(Exception e) {
				//NPE, InvocationTE, IllegalAccessE, IllegalArgumentE	
				//Just return the object.
			}
			// The sub-selector runs even when the reflective call failed. In that case it receives
			// the original input.
			if (this.subSelector != null) {
				newObject = SelectorUtils.runSubSelector(this.subSelector,
						newObject, displayable, selectorChain);
			}
		}
		return newObject;
	}

}
