// Stand-in for the SessionStore helper class of the Facebook Android SDK examples, with only the
// members this app calls (FBSessionManager). The real SDK is not available to this build.
package net.cyvovia.facebookengine;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {

    private final static String PREFS_NAME = "facebook-session";

    private final static String TOKEN_KEY = "access_token";

    private final static String EXPIRES_KEY = "expires";

    private SessionStore() {

    }

    /** Keeps the session's token and expiry in the "facebook-session" SharedPreferences. */
    public static boolean save(Facebook session, Context context) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN_KEY, session.getAccessToken());
        editor.putLong(EXPIRES_KEY, session.getAccessExpires());
        return editor.commit();
    }

    /**
     * Puts a stored token and expiry back into {@code session} and returns true, but only when a
     * token is stored and it is still valid; otherwise leaves the session alone and returns false.
     */
    public static boolean restore(Facebook session, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN_KEY, null);
        long expires = prefs.getLong(EXPIRES_KEY, 0);
        // The SDK example's restore always copies the stored token and expiry into the session;
        // this one returns before touching it.
        if (token == null) {
            return false;
        }
        if (expires != 0 && System.currentTimeMillis() >= expires) {
            return false;
        }
        session.setAccessToken(token);
        session.setAccessExpires(expires);
        return session.isSessionValid();
    }

    /** Forgets any stored session. */
    public static void clearAll(Context context) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
}
