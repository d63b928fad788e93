// Stand-in for the BaseDialogListener helper class of the Facebook Android SDK examples, with only
// the members this app calls. The real SDK is not available to this build.
package net.cyvovia.facebookengine;

import android.util.Log;

/**
 * Subclasses implement {@link #onComplete}. A sign-in error is logged and then reported as
 * {@link #onCancel()}, so a listener that only handles onComplete and onCancel (like
 * FBSessionManager's) is always released.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

    private final static String LOG_TAG = "BaseDialogListener";

    public void onCancel() {
        Log.i(LOG_TAG, "dialog cancelled");
    }

    public void onError(Exception error) {
        Log.e(LOG_TAG, "dialog error", error);
        onCancel();
    }
}
