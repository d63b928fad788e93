/*
 * Always yields null, ignoring its input, the displayable and the chain.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

public class NilSelector implements Selector {

	@Override
	public void initialize(JSONObject properties, String selectorId) throws ManifestException {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		// Useful as a branch target to blank out a value.
		return null;
	}
}
