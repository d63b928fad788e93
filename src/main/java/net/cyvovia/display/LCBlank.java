/*
 * Placeholder displayable that shows nothing. It is always valid, registers no events, ignores its
 * properties and data, and supplies a plain View. loadUIViewForManifest creates that View on the
 * first call and returns the same instance afterwards.
 */
package net.cyvovia.display;

import android.view.View;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.root.RootStub;

import org.json.JSONObject;

public class LCBlank implements LCDisplayable {

	private String displayableId;
	private View view = null;

	@Override
	public void initialize(JSONObject properties, String aDisplayableId)
	throws ManifestException {	
		// Only the id is kept; the properties are ignored.
		displayableId = aDisplayableId;
	}

	@Override
	public boolean isValid() { return true; }

	@Override
	public void registerEventsForManifest(Manifest manifest, String displayableId) { /* no - op */ }

	@Override
	public View loadUIViewForManifest(Manifest manifest) {
		// The view is created once and cached for later calls.
		if (view!=null) return view;

		view = new View(RootStub.getInstance());
		// Zero logical size and position, which the LayoutParams scaling turns into zero pixels.
		view.setLayoutParams(new LCAbsoluteLayout.LayoutParams(0, 0, 0, 0));
		return view;
	}
	/* ======================================================================================================================================================================
	 * ======================================================================================================================================================================
	 * Lifecycle events
	 */
	@Override
	public void onShow() { /* no - op */ }

	@Override
	public void onHide() { /* no - op */  }

	@Override
	public void setDataObject(String eventName, Object dataObject) { /* no - op */ }
	/* ======================================================================================================================================================================
	 * ======================================================================================================================================================================
	 * UI Interface
	 */
	@Override
	public Object getDataObject() { return null; }
	/* ======================================================================================================================================================================
	 * ======================================================================================================================================================================
	 * Clean Up
	 */
	@Override
	public LCDisplayable copyWithoutViews() {
		// The copy gets no displayableId, so its id stays null until initialize is called on it.
		return new LCBlank();
	}
}
