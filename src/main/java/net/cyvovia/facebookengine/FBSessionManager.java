/*
 * Keeps one shared Facebook client for the app, created on first use and signed in through dialogs
 * shown on the UI thread. The requesting thread holds facebookLock and waits on it until a dialog
 * handler clears wait and notifies. It then sends an FQL query for the user's uid, whose answer
 * arrives later in uidRequestLis. The client, the wait flag and uid are static, so every caller
 * sees the same session; logout drops only the client, while resetAccessToken clears only the
 * stored session.
 */
package net.cyvovia.facebookengine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.metadata.SocialDataManager;
import net.cyvovia.root.RootStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FBSessionManager {

    private final static String LOG_TAG = "FBSessionManager";

    // Default application id, used when the manifest config has no "facebookAppId"
    private final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    private final static String FACEBOOK_OAUTH_KEY = "YOUR_FACEBOOK_OAUTH_KEY";

    private final static String FACEBOOK_OAUTH_SECRET = "YOUR_FACEBOOK_OAUTH_SECRET";

    private FBSessionManager() {

    }

    /**
     * -1 until the uid query answers, and again after a response that cannot be parsed.
     */
    private static long uid = -1;

    public static long getUid() {
        return uid;
    }

    final static Object facebookLock = new Object();
    static Facebook facebook = null;
    /**
     * Set to true by loginRequest and cleared by whichever dialog handler ends the login; guarded
     * by facebookLock.
     */
    static boolean wait = true;

    /**
     * Must be called off the UI thread, because a missing client makes it block until a login
     * dialog handled on that thread is answered.
     */
    public static Facebook getFacebook() {
        synchronized (facebookLock) {
            if (facebook == null) {
                loginRequest();
            }
        }
        return facebook;
    }

    /**
     * Only the in-memory client is dropped; the saved session stays, so the next getFacebook
     * offers to reuse it.
     */
    public static void logout() {
        synchronized (facebookLock) {
            facebook = null;
        }
    }

    private static final AsyncFacebookRunner.RequestListener logoutRequestListener = new BaseRequestListener() {
        public void onComplete(String response, Object state) {
        }
    };

    /**
     * Both outcomes release the waiting thread; success saves the session, and cancel turns social
     * features off.
     */
    static final Facebook.DialogListener loginDialogListener = new BaseDialogListener() {
        public void onComplete(Bundle values) {
            synchronized (facebookLock) {
                // handle a success
                SessionStore.save(facebook, RootStub.getInstance());
                wait = false;
                facebookLock.notify();
            }
        }

        public void onCancel() {
            synchronized (facebookLock) {
                SocialDataManager.turnOffSocial();
                wait = false;
                facebookLock.notify();
            }
        }
    };

    private static void loginRequest() {
        synchronized (facebookLock) {
            wait = true;

            RootStub.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Manifest manifest = ManifestManager.getManifest();
                    JSONObject config = manifest.getConfig();
                    // -1 marks a missing id. A configured 1234 becomes the client id "1234";
                    // otherwise the default id is used.
                    long facebookAppId = config.optLong("facebookAppId", -1);
                    if (facebookAppId != -1) {
                        facebook = new Facebook(Long.toString(facebookAppId));
                    } else {
                        facebook = new Facebook(FACEBOOK_APP_ID);
                    }

                    // With a saved session, the user chooses between reusing it and signing in
                    // again; without one, authorization starts directly.
                    if (SessionStore.restore(facebook, RootStub.getInstance())) {

                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(RootStub.getInstance());
                        builder.setMessage("Use previous Facebook connection?")
                                .setCancelable(false).setPositiveButton("Yes",
                                                                        new DialogInterface.OnClickListener() {

                                                                            public void onClick(DialogInterface dialog,
                                                                                                int id) {
                                                                                // Reusing the restored session needs no further
                                                                                // call, so this handler releases the waiter itself.
                                                                                synchronized (facebookLock) {
                                                                                    dialog.cancel();
                                                                                    wait = false;
                                                                                    facebookLock.notify();
                                                                                }
                                                                            }
                                                                        }).setNegativeButton("No",
                                                                                             new DialogInterface.OnClickListener() {
                                                                                                 public void onClick(DialogInterface dialog,
                                                                                                                     int id) {
                                                                                                     // The stored session is wiped before a new
                                                                                                     // authorization; loginDialogListener releases the
                                                                                                     // waiter once that ends.
                                                                                                     SessionStore.clearAll(RootStub.getInstance());
                                                                                                     facebook.authorize(RootStub.getInstance(),
                                                                                                                        new String[] {
                                                                                                                            "user_status",
                                                                                                                            "status_update",
                                                                                                                            "publish_stream" },
                                                                                                                        -1,
                                                                                                                        loginDialogListener);
                                                                                                 }
                                                                                             });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        facebook.authorize(RootStub.getInstance(),
                                           new String[] { "user_status", "status_update",
                                               "publish_stream" }, -1, loginDialogListener);
                    }
                }
            });

            // wait() gives up facebookLock so the UI-thread handlers can take it and notify. The
            // loop keeps waiting through wakeups that come before wait is cleared, and an
            // interrupt ends the waiting early.
            try {

                // Block until the login dialog on the UI thread reports back
                while (wait) {
                    facebookLock.wait();
                }

            } catch (InterruptedException e) {
            }

            // The uid is fetched asynchronously, so getUid can still return -1 right after login.
            if (facebook != null) {
                AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
                Bundle params = new Bundle();
                params.putString("query", "SELECT uid FROM user WHERE uid = me()");
                params.putString("method", "facebook.fql.query");
                asyncRunner.request(null, params, uidRequestLis);
            }
        }
    }

    private final static BaseRequestListener uidRequestLis = new BaseRequestListener() {
        // Takes uid from each row, so with several rows the last one wins; for example,
        // [{"uid":42}] sets 42, while malformed JSON or a row without uid resets it to -1.
        public void onComplete(final String response, final Object state) {
            try {
                JSONArray responseArr = new JSONArray(new JSONTokener(response));
                for (int i = 0; i < responseArr.length(); i++) {
                    JSONObject res = responseArr.getJSONObject(i);
                    uid = res.getLong("uid");
                }
            } catch (JSONException jsone) {
                Log.w(LOG_TAG, "uidRequestLis", jsone);
                uid = -1;
            }

        }

    };

    /**
     * Clears only the saved session; a client already in memory is kept until logout.
     */
    public static void resetAccessToken() {
        SessionStore.clearAll(RootStub.getInstance());
    }

}
