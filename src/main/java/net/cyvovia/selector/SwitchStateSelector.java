/*
 * Switches the displayable to a numeric state taken from a required sub-selector, then returns the
 * input untouched. The state change is its whole purpose.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.display.LCStatefulDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchStateSelector implements Selector {

	private String subSelector;
	
	@Override
	public void initialize(JSONObject properties, String selectorId)
			throws ManifestException 
	{
		try {
			// The sub-selector is required, and its absence aborts manifest loading.
			this.subSelector = properties.getString("subSelector");
		} catch (JSONException e) {
			throw new ManifestException("SwitchStateSelector is missing subSelector");
		}
	}

	@Override
	public boolean isValid() {
		return this.subSelector != null;
	}

	@Override
	public Object runSelector(Object object, LCDisplayable displayable,
			Set<String> selectorChain) 
	{
		// The sub-selector's result must be an Integer, or the cast throws ClassCastException. A
		// null result is passed as a null state.
		Integer state;
		if (this.subSelector != null)
			state = (Integer)SelectorUtils.runSubSelector(this.subSelector, object, displayable, selectorChain);
		else
			state = (Integer)object;
			
		// The displayable must be an LCStatefulDisplayable, or this cast throws.
		LCStatefulDisplayable statefulDisp = (LCStatefulDisplayable)displayable;
		statefulDisp.changeState(state);
		
		// The input, not the state, is returned, so later steps see the value unchanged.
		return object;
	}

}
