/*
 * Yields a fixed string read from the manifest and ignores every argument.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticStringSelector implements Selector {

	private String staticString;

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
		try {
			// A missing "staticString" makes initialize() throw, so a built instance normally
			// holds a non-null string.
			this.staticString = properties.getString("staticString");
		}
		catch(JSONException jsone) {
			throw new ManifestException("StaticStringSelector is missing statString", jsone);
		}
	}
	@Override
	public boolean isValid() {
		return this.staticString != null;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		// The same String instance is returned on every call, whatever the input or displayable.
		return this.staticString;
	}

}
