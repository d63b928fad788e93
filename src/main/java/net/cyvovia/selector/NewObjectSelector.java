package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

/**
 * Runs its sub-selector only for side effects and always returns the input unchanged.
 */
public class NewObjectSelector implements Selector {

	/**
	 * Static, so the last initialize call sets the sub-selector for every instance.
	 */
	private static String subSelector = null;
	
	@Override
	public void initialize(JSONObject properties, String displayableId) throws ManifestException {	
		NewObjectSelector.subSelector = properties.optString("subSelector",null);
	}
	
	@Override
	public boolean isValid() {
		return true;
	}
	
	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) {
		if (NewObjectSelector.subSelector != null) {
			SelectorUtils.runSubSelector(NewObjectSelector.subSelector, object, displayable, selectorChain);
		}
		return object;
	}
}
