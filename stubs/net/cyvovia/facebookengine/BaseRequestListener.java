// Stand-in for the BaseRequestListener helper class of the Facebook Android SDK examples, with
// only the members this app calls. The real SDK is not available to this build.
package net.cyvovia.facebookengine;

import android.util.Log;

import java.io.IOException;

/** Subclasses implement {@link #onComplete}; errors are only logged. */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    private final static String LOG_TAG = "BaseRequestListener";

    public void onIOException(IOException e, Object state) {
        Log.e(LOG_TAG, "request failed", e);
    }

    public void onFacebookError(int errorCode, String errorMessage, Object state) {
        Log.e(LOG_TAG, "Facebook error " + errorCode + ": " + errorMessage);
    }
}
