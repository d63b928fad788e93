/*
 * Yields a fixed integer from the manifest, ignoring the input.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticNumberSelector implements Selector {

	/**
	 * The default of 0 never survives initialize(), which throws when staticNumber is missing.
	 */
	private int staticNumber = 0;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
		try {
			this.staticNumber = properties.getInt("staticNumber");
		}
		catch(JSONException jsone) {
			throw new ManifestException("StaticNumberSelector is missing staticNumber", jsone);
		}
	}
	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		
		// The int is autoboxed, so callers receive an Integer, for example as the state a
		// SwitchStateSelector sub-selector must produce.
		return this.staticNumber;
	}

}
