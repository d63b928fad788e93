package net.cyvovia.twitterengine;

import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;

/**
 * Holds the app's one Twitter session. twitter4j reads its REST base URL, OAuth consumer
 * key/secret and access token/secret from its own configuration (twitter4j.* system properties
 * or twitter4j.properties); no credentials are kept here.
 */
public class TwitterSessionManager {

    private final static String LOG_TAG = "TwitterSessionManager";

    private TwitterSessionManager() {

    }

    /**
     * Guards twitter; every read and write of it in this class holds this lock.
     */
    final static Object twitterLock = new Object();
    static Twitter twitter = null;

    /**
     * Returns the signed-in session, setting it up on the first call. Returns null when signing in
     * fails (for example when no credentials are configured); the next call tries again.
     */
    public static Twitter getTwitter() {
        synchronized (twitterLock) {
            if (twitter == null) {
                // Signing in happens under the lock, so concurrent callers wait for one attempt
                // instead of each signing in.
                loginRequest();
            }
            return twitter;
        }
    }

    /** Drops the session; the next getTwitter() signs in again. */
    public static void logout() {
        synchronized (twitterLock) {
            if (twitter != null) {
                // The session is shut down before it is dropped, so its resources are released.
                twitter.shutdown();
                twitter = null;
            }
        }
    }

    private static void loginRequest() {
        // Re-entered from getTwitter, which already holds the lock; Java locks are re-entrant.
        synchronized (twitterLock) {
            Twitter session = new TwitterFactory().getInstance();
            try {
                // One call to check the configured credentials are accepted
                User user = session.verifyCredentials();
                Log.i(LOG_TAG, "signed in as @" + user.getScreenName());
                // Stored only after verification, so getTwitter never returns a session whose
                // credentials were refused.
                twitter = session;
            } catch (TwitterException te) {
                Log.w(LOG_TAG, "loginRequest", te);
            } catch (IllegalStateException ise) {
                // No consumer key/secret or user/password configured
                Log.w(LOG_TAG, "loginRequest", ise);
            }

            // A session that failed to sign in is shut down, not kept.
            if (twitter != session) {
                session.shutdown();
            }
        }
    }

}
