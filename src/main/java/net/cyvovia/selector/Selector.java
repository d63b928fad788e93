/*
 * Defines the contract every selector meets. initialize() reads its manifest properties, isValid()
 * reports whether it is usable, and runSelector() maps an input to an output for one displayable.
 */
package net.cyvovia.selector;

import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

public interface Selector {

	public abstract void initialize(JSONObject properties, String selectorId) throws ManifestException;
	public abstract boolean isValid();
	
	/**
	 * selectorChain carries the ids already run in the current top-level run. Implementations pass
	 * it on to SelectorUtils.runSubSelector unchanged so loops can be caught.
	 */
	public abstract Object runSelector(Object object, LCDisplayable displayable, Set<String> selectorChain);
	
	
}
