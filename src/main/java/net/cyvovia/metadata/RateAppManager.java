/*
 * Counts app loads in private preferences and, when the manifest config names a rateAppEvent,
 * posts that event on the fifth load.
 */
package net.cyvovia.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;

public class RateAppManager {
    private final static String RATE_APP_EVENT = "rateAppEvent";

    private 
    RateAppManager() {
    }

    public static void
    loadManager() {
        final Manifest manifest = ManifestManager.getManifest();
        final String rateAppEvent =
            manifest.getConfig().optString("rateAppEvent", null);
        final SharedPreferences options =
            RootStub.getInstance().getPreferences(Context.MODE_PRIVATE);
        if (rateAppEvent != null) {
            int numberOfLoads = options.getInt("numberOfLoads", 0);
            numberOfLoads++;
            final SharedPreferences.Editor editor = options.edit();
            editor.putInt("numberOfLoads", numberOfLoads);
            editor.commit();
            // Only a count of exactly 5 posts; later loads keep counting, so the event fires once
            // unless the count is reset.
            if (numberOfLoads == 5)
                LCNotificationCenter.getDefault().postNotification(rateAppEvent,
                                                                   null,
                                                                   RateAppManager.class);
        } else {
            // Without a configured event the count returns to 0, so enabling the event later
            // starts counting from the next load.
            final SharedPreferences.Editor editor = options.edit();
            editor.putInt("numberOfLoads", 0);
            editor.commit();
        }
    }

    public static void
    saveState() {
    }
}
