/*
 * Helps the manifest and display code resolve and run selectors by id. buildSelectorDict turns a
 * JSON map of event names to selector ids into a Map whose null key holds a default id.
 * runSelector picks an id from such a map for an event and starts a chain through runSubSelector.
 * runSubSelector looks each id up in the current Manifest and stops on repeats. getSelector
 * instantiates a selector class by short name.
 */
package net.cyvovia.selector;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectorUtils {

	private static final String LOG_TAG = "SelectorUtils";
	
	/**
	 * Private so the class serves only as a holder of static helpers.
	 */
	private SelectorUtils() {
		super();
	}

	/**
	 * For example, defaultSelector "base" with JSON {"click":"sel1"} gives {null:"base",
	 * "click":"sel1"}. With a null defaultSelector, no null key is added.
	 */
	public static Map<String, String> buildSelectorDict(JSONObject selectorDict, String defaultSelector) throws ManifestException {
		Map<String,String> newSelectorDict = new HashMap<String, String>();
		if (defaultSelector != null) {
			newSelectorDict.put(null, defaultSelector);
		}
		
		if (selectorDict!= null) {
			Iterator<String> keyIter = selectorDict.keys();
			while(keyIter.hasNext()) {
				String key = keyIter.next();
				try {
					String value = selectorDict.getString(key);
					newSelectorDict.put(key, value);
				}
				catch(JSONException jsone) {
					// Any non-string value aborts the whole build instead of skipping that entry.
					throw new ManifestException("SelectorId within selectorDict is not a String", jsone);
				}
			}
		}
		
		return newSelectorDict;
	}


	/**
	 * True when the event has its own entry or a default (null key) exists. A null event name
	 * matches only the default. A null map gives false.
	 */
	public static boolean isEventNameInDict(String eventName,
			Map<String, String> selectorDict) {
		boolean retval = false;
		if (selectorDict != null) {
			if (eventName != null) {
				if (selectorDict.containsKey(eventName) == true) {
					retval = true;
				}
				else if (selectorDict.containsKey(null) == true) {
					retval = true;
				}		
			}
			else {
				if (selectorDict.containsKey(null) == true) {
					retval = true;
				}					
			}
		}
		return retval;
	}


	/**
	 * Looks the short class name up first in this package, then in its managerselectors
	 * subpackage. It returns null when neither has the class.
	 */
	@SuppressWarnings("unchecked")
	public static Selector getSelector(String classname) 
	{
		Class<Selector> clazz = null;
		try
		{
			clazz = (Class<Selector>)Class.forName("net.cyvovia.selector." + classname);					
		}
		catch(ClassNotFoundException cnfe)
		{
			try
			{
				clazz = (Class<Selector>)Class.forName("net.cyvovia.selector.managerselectors." + classname);					
			}
			catch(ClassNotFoundException cnfe2)
			{
				return null;
			}
		}
		
		Selector selector = null;
		try
		{
			// newInstance needs an accessible no-argument constructor. Any failure there is logged
			// and the method returns null.
			selector = (clazz != null) ? clazz.newInstance() : null;
		}
		//Because clazz could be null the exceptions below could result in NPE
		//The clazz will not be null because if the above blocks fail then they 
		//will return null and the code will not arrive below.
		//However did not want to catch NPE on purpose so it will be caught by Exception below
		catch(Exception e)
		{
			Log.e(LOG_TAG, "getSelector", e);
		}
		return selector;
	}


	/**
	 * The event's own id wins over the default. For example, event "tap" with map
	 * {null:"base","click":"sel1"} runs "base". selectorDict must not be null. No matching id
	 * gives null.
	 */
	public static Object runSelector(Map<String, String> selectorDict,
			Object onObject, LCDisplayable forDisplayable, String forEventName) {
		Object retObject = null;
		String selectorStr = null;
		if (forEventName != null) {
			selectorStr = selectorDict.get(forEventName);
			if (selectorStr == null) {
				selectorStr = selectorDict.get(null);
			}
		}
		else {
			selectorStr = selectorDict.get(null);
		}
		if (selectorStr != null) {
			// Each top-level run starts a fresh chain, so loop detection does not carry over
			// between runs.
			Set<String> selectorChain = new HashSet<String>();
			retObject = runSubSelector(selectorStr, onObject, forDisplayable, selectorChain);
		}
		return retObject;
	}
	
	public static Object runSubSelector(String subSelector,
			Object onObject, LCDisplayable forDisplayable, Set<String> selectorChain) {

		Object newObject;
		if (subSelector == null) {
			newObject = null;
		} else if (selectorChain.contains(subSelector) == true) {
			Log.w(LOG_TAG, "Selector Loop Detected.  Breaking Out.");
			newObject = onObject;
		} else {
			Manifest manifest = ManifestManager.getManifest();
			// The id is recorded before the selector runs, so a nested reference back to it is
			// caught.
			selectorChain.add(subSelector);
			Selector selector = manifest.getSelector(subSelector);
			if (selector != null) {
				newObject = selector.runSelector(onObject, forDisplayable,
						selectorChain);
			} else {
				Log.e(LOG_TAG, "The Selector: " + subSelector
						+ " does not exist within the Manifest");
				// An unknown id passes the input through rather than yielding null.
				newObject = onObject;
			}
		}

		return newObject;
	}	
}
