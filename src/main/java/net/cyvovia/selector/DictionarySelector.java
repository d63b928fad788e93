/*
 * Reads one key out of a JSON object and hands the value on. initialize() requires the key and
 * takes an optional id of a sub-selector, which runSelector() runs through SelectorUtils on
 * whatever value it found.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionarySelector implements Selector {

	private String key;
	private String subSelector = null;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
		try {
			// getString throws when "key" is absent, so a selector built from a manifest entry
			// without it never exists.
			this.key = properties.getString("key");
		}
		catch(JSONException jsone) {
			throw new ManifestException("DictionarySelector lacking a key",jsone);
		}
		
		this.subSelector = properties.optString("selector", null);
	}
	@Override
	public boolean isValid() {
		return this.key != null;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		Object newObject;
		// A null input is passed to the sub-selector as null rather than cut short, so the
		// sub-selector can still supply a value.
		if (object == null) {
			if (this.subSelector != null) {
				newObject = SelectorUtils.runSubSelector(this.subSelector, object, displayable, selectorChain);
			}
			else {
				newObject = object;
			}
		}
		else if ((object instanceof JSONObject) == false) {
			newObject = null;	
		}
		else {
			JSONObject dict = (JSONObject)object;
			// opt yields null for a missing key, so a missing entry behaves like a null input in
			// the sub-selector.
			Object value = dict.opt(this.key);
			if (this.subSelector != null) {
				newObject = SelectorUtils.runSubSelector(this.subSelector, value, displayable, selectorChain);
			}
			else {
				newObject = value;
			}		
		}
		return newObject;
	}

}
