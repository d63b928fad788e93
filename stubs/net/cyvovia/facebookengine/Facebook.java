// Stand-in for the Facebook Android SDK class com.facebook.android.Facebook, with only the
// members this app calls (FBSessionManager, SocialDataManager, SessionStore, AsyncFacebookRunner).
// The real SDK is not available to this build.
package net.cyvovia.facebookengine;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

    /** How long a token handed out by {@link #authorize} stays valid: one hour. */
    private final static long SESSION_LIFETIME_MILLIS = 60L * 60L * 1000L;

    /**
     * Receives the outcome of {@link Facebook#authorize}. A sign-in error is reported through
     * {@link #onError}; {@link BaseDialogListener} turns it into {@link #onCancel()}.
     */
    public interface DialogListener {

        void onComplete(Bundle values);

        void onCancel();

        void onError(Exception error);
    }

    private final String appId;

    private volatile String accessToken = null;

    // Expiry time in milliseconds since the epoch; 0 means the token does not expire.
    private volatile long accessExpires = 0;

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("appId must not be null");
        }
        this.appId = appId;
    }

    /**
     * Plain sign-in stand-in: there is no login dialog. It sets an access token derived from the
     * application id, valid for one hour, and reports success at once by calling
     * {@code listener.onComplete(new Bundle())} on the calling thread. The activity, permissions
     * and activity code are accepted and ignored.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode,
                          DialogListener listener) {
        setAccessToken("standin-token-" + appId);
        setAccessExpires(System.currentTimeMillis() + SESSION_LIFETIME_MILLIS);
        listener.onComplete(new Bundle());
    }

    /** True when a token is set and has not expired. */
    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }
}
