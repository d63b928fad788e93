package net.cyvovia.display;

import android.view.View;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;

import org.json.JSONObject;

/**
 * The interface that all other displayable classes must adhere to. The 
 * initialize and isValid methods provide a skeleton of an 
 * initialization and verification sequence. The other instance methods
 * are interactive methods used by the views to connect, using JSON as a
 * common intermediate.
 */
public interface LCDisplayable {

	/**
	 * Reads the manifest properties; throws ManifestException when required ones are missing or
	 * malformed.
	 */
	public void initialize(JSONObject properties, String displayableId) throws ManifestException;

	/**
	 * @return true if the object is valid
	 */
	public boolean isValid();

	/**
	 * Passes the most recent view of this displayable to a backer
	 */
	public View loadUIViewForManifest(Manifest manifest) throws ManifestException;
	
	/**
	 * Method called immediately before the Object is displayed.
	 */
	public void onShow();
	
	/**
	 * Method called immediately before the Object will be removed from view.
	 */
	public void onHide();
	
	/**
	 * Sets the data shown by this displayable.
	 * @param eventName
	 * @param dataObject
	 */
	public void setDataObject(String eventName, Object dataObject);
	
	/**
	 * Method to get the data object
	 */
	public Object getDataObject();
	
	/**
	 * This method is called to ask the LCDisplayable to register for
	 * any system or external events that it is interested 
	 * @param manifest The manifest where the event will be sent
	 * @param displayableId The id of this displayable in the manifest
	 */
	public void registerEventsForManifest(Manifest manifest, String displayableId) throws ManifestException;

	
	/**
	 * @return a copy of this displayable without its views
	 */
	public LCDisplayable copyWithoutViews();
}
