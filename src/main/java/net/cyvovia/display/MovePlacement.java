/*
 * Moves a view that already exists to manifest coordinates by replacing its layout params, and can
 * keep its earlier width or height.
 */
package net.cyvovia.display;

import android.util.Log;
import android.view.View;

import net.cyvovia.manifest.ManifestException;

import org.json.JSONException;
import org.json.JSONObject;

public class MovePlacement extends LCPlacement {

    private static final String LOG_TAG = "MovePlacement";

    private int x = 0;
    private int y = 0;
    private int height = 0;
    private int width = 0;
    private String displayableId;

    @Override
    public void initialize(JSONObject properties, Integer tag) throws ManifestException {
        super.initialize(properties, tag);

        try {
            x = properties.getInt("x");
            y = properties.getInt("y");
            width = properties.getInt("w");
            height = properties.getInt("h");
            displayableId = properties.getString("displayableId");
        } catch (JSONException jsone) {
            ManifestException me =
                new ManifestException("Missing Property in CoordinatePlacement", jsone);
            Log.e(LOG_TAG, "initialize", jsone);
            throw me;
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public View placeViewIntoView(LCAbsoluteLayout superView, View subView)
        throws ManifestException {

        if (subView == null) {
            throw new ManifestException("The MovePlacement " + tag +
                                        " cannot find a view with its Tag");
        }

        // The cast requires subView to already carry LCAbsoluteLayout params; any other kind
        // throws ClassCastException.
        LCAbsoluteLayout.LayoutParams oldLayout = (LCAbsoluteLayout.LayoutParams)subView.getLayoutParams();

        // A width or height of -1 keeps the old value, while x and y are always replaced; for
        // example, w=-1 and h=50 on a 120x80 view give 120x50 at (x, y).
        LCAbsoluteLayout.LayoutParams layout =
            new LCAbsoluteLayout.LayoutParams((width != -1) ? width : oldLayout.lcWidth,
                             (height != -1) ? height : oldLayout.lcHeight, x, y);

        subView.setLayoutParams(layout);

        return subView;
    }

    @Override
    public String getDisplayableId() {
        return displayableId;
    }

}
