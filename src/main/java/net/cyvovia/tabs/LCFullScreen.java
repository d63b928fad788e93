/*
 * Shows a manifest displayable as a full-screen overlay that opens and closes on
 * notification-center events, animated by a transition named in the manifest. initialize reads the
 * event names, the displayable id and the transition and builds paired animations.
 * registerEventsForManifest must run next: it resolves the sub-displayable, keeps the manifest and
 * subscribes the open and close functions. An open event builds the container once, then on the UI
 * thread swaps in the sub-displayable's view, hands it the event data and animates it in; a close
 * event animates out and asks the root to remove it.
 */
package net.cyvovia.tabs;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

import net.cyvovia.animation.Flip3dAnimation;
import net.cyvovia.display.LCAbsoluteLayout;
import net.cyvovia.display.LCDisplayable;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LCFullScreen object is designed to render a LCDisplayable subclass that
 * fills a UITabView Root View and is shown using a transition. When an event
 * comes in from the NotificationCenter, the current FullScreen object is
 * displayed over the top of the tabs (approximating the behavior of a modal
 * view controller in the iOS SDK) and overlays the trigger activity with an
 * appropriate transition.
 */
public class LCFullScreen {

    private static final String LOG_TAG = "LCFullScreen";

    /**
     * Set by initialize and used as the destination id of both notification functions and as the
     * view tag.
     */
    private String fullScreenId;
    private String subDisplayableId;
    /**
     * Resolved lazily from subDisplayableId and cached, so its events are registered with the
     * manifest only once.
     */
    private LCDisplayable subDisplayable;
    /**
     * Built once by buildUIViewForManifest and reused for every open and close; null until that
     * method first runs.
     */
    private LCAbsoluteLayout fullScreenView;
    /**
     * Both animations are built by initialize from the same transition name, so the close mirrors
     * the open.
     */
    private Animation openTransition;
    private Animation closeTransition;
    private List<String> openEvents;
    private List<String> closeEvents;
    /**
     * Stored by registerEventsForManifest and read by openFullScreen, which has no manifest
     * parameter of its own.
     */
    private Manifest manifest;

    /**
     * Subscribed to every open event; a ManifestException from opening is logged here and not
     * passed back to the notification center.
     */
    private final NotificationFunction openFunction = new NotificationFunction() {

        @Override
        public void handleNotification(final LCNotification notification) {
            try {
                openFullScreen(notification);
	        } catch (ManifestException me) {
	            Log.e(LOG_TAG,"openFunction",me);
	        }
        }

        @Override
        public String getDestinationId() {
            return fullScreenId;
        }

        @Override
        public String getDestinationClass() {
            return LOG_TAG;
        }

    };

    private final NotificationFunction closeFunction = new NotificationFunction() {

        @Override
        public void handleNotification(LCNotification notification) {
            closeFullScreen();
        }

        @Override
        public String getDestinationId() {
            return fullScreenId;
        }

        @Override
        public String getDestinationClass() {
            return LOG_TAG;
        }

    };

    /**
     * Maps a transition name, compared ignoring case, to the opening animation. Null or
     * unrecognised names end in the fallback below, which builds the same slide as CoverVertical.
     * FlipHorizontal and PartialCurl build the same flip, given half the screen size, such as 240
     * and 400 on a 480 by 800 display.
     */
    private Animation getOpenTransitionForString(String aTrans) {
        Animation result = null;
        DisplayMetrics metrics = new DisplayMetrics();
        RootStub.getInstance().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        if (aTrans == null
                || aTrans.equalsIgnoreCase("UIModalTransitionStyleCoverVertical")) {
            // Slides the view from one of its own heights above its position down to rest, over
            // 800 ms with acceleration; setFillAfter keeps the end state once the animation
            // finishes.
            result = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF,
					0);
            result.setDuration(800);
            result.setInterpolator(new AccelerateInterpolator());
            result.setFillAfter(true);
        }
        else if (aTrans.equalsIgnoreCase("UIModalTransitionStyleFlipHorizontal")) {
            result = new Flip3dAnimation(0, 90, metrics.widthPixels / 2,
                    metrics.heightPixels / 2);
            result.setDuration(500);
            result.setFillAfter(true);
        }
        else if (aTrans.equalsIgnoreCase("UIModalTransitionStyleCrossDisolve")) {
            result = new AlphaAnimation(0.0f, 1.0f);
            result.setDuration(500);
            result.setFillAfter(true);
        }
        else if (aTrans.equalsIgnoreCase("UIModalTransitionStylePartialCurl")) {
            result = new Flip3dAnimation(0, 90, metrics.widthPixels / 2,
                    metrics.heightPixels / 2);
            result.setDuration(500);
            result.setFillAfter(true);
        }
        if (result == null) {
            result = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF,
					0);
            result.setDuration(800);
            result.setInterpolator(new AccelerateInterpolator());
            result.setFillAfter(true);
        }
        return result;
    }

    /**
     * Builds the closing counterpart for the same name: each case reverses the matching open
     * animation, and null or unknown names again fall back to the vertical slide.
     */
    private Animation getCloseTransitionForString(String aTrans) {
        Animation result = null;
        DisplayMetrics metrics = new DisplayMetrics();
        RootStub.getInstance().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        if ((aTrans == null)
                || aTrans.equalsIgnoreCase("UIModalTransitionStyleCoverVertical")) {
        	// Slides from the resting position up by one of the view's own heights, the reverse of
        	// the open slide.
        	result = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
        			Animation.RELATIVE_TO_SELF, -1);
            result.setDuration(800);
            result.setInterpolator(new AccelerateInterpolator());
            result.setFillAfter(true);
        }
        else if (aTrans.equalsIgnoreCase("UIModalTransitionStyleFlipHorizontal")) {
            result = new Flip3dAnimation(0, -90, metrics.widthPixels / 2,
                    metrics.heightPixels / 2);
            result.setDuration(500);
            result.setFillAfter(true);
        }
        else if (aTrans.equalsIgnoreCase("UIModalTransitionStyleCrossDisolve")) {
            // The cross-dissolve close fades from 1 to 0, the open fade reversed.
            result = new AlphaAnimation(1.0f, 0.0f);
            result.setDuration(500);
            result.setFillAfter(true);
        }
        else if (aTrans.equalsIgnoreCase("UIModalTransitionStylePartialCurl")) {
            result = new Flip3dAnimation(0, -90, metrics.widthPixels / 2,
                    metrics.heightPixels / 2);
            result.setDuration(500);
            result.setFillAfter(true);
        }
        if (result == null) {
        	result = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
        			Animation.RELATIVE_TO_SELF, -1);
            result.setDuration(800);
            result.setInterpolator(new AccelerateInterpolator());
            result.setFillAfter(true);
        }
        return result;
    }

    /**
     * Initialization function that accepts a JSON Object which provides the
     * necessary configuration information for this Displayable.
     * 
     * @param json
     *            - JSON configuration dictionary
     * @param aId
     *            - Id of this Display Object
     * @throws ManifestException, when a JSON key is missing
     */
    public void initialize(JSONObject json, String aId) throws ManifestException {
        // The id is stored before parsing, so even a failed initialize leaves fullScreenId set.
        // Event arrays are copied into lists in order with duplicates kept; a missing transition
        // key selects the vertical slide.
        try {
            fullScreenId = aId;
            JSONArray aOpenEvents = json.getJSONArray("openEvents");
            openEvents = new ArrayList<String>(aOpenEvents.length());
            for (int i = 0; i < aOpenEvents.length(); i++) {
                openEvents.add(aOpenEvents.getString(i));
            }
            JSONArray aCloseEvents = json.getJSONArray("closeEvents");
            closeEvents = new ArrayList<String>(aCloseEvents.length());
            for (int i = 0; i < aCloseEvents.length(); i++) {
                closeEvents.add(aCloseEvents.getString(i));
            }
            subDisplayableId = json.getString("displayableId");
            String aTransition = json.optString("transition", null);
            openTransition = getOpenTransitionForString(aTransition);
            closeTransition = getCloseTransitionForString(aTransition);
        } catch (JSONException jsone) {
            throw new ManifestException("The Full Screen: " + aId + " cannot initialize", jsone);
        }
    }

    /**
     * Requires at least one open and one close event; it reads lists that only initialize creates,
     * so it must run after initialize.
     */
    public boolean isValid() {
        if (openEvents.size() == 0)
            return false;

        if (closeEvents.size() == 0)
            return false;

        return true;
    }

    private LCDisplayable getSubDisplayableForManifest(Manifest aManifest) throws ManifestException {
        // Only the first call looks the displayable up and registers its events; later calls
        // return the cached one, so any manifest passed afterwards is ignored.
        if (subDisplayable == null) {
            subDisplayable = aManifest.getDisplayable(subDisplayableId);
            if (subDisplayable == null) {
                throw new ManifestException("The displayableId "
                        + subDisplayableId + " does not exist for the LCFullScreen");
            }
            subDisplayable.registerEventsForManifest(aManifest, subDisplayableId);
        }
        return subDisplayable;
    }

    public void registerEventsForManifest(Manifest aManifest, String aId) throws ManifestException {
        // Resolving the sub-displayable first makes an unknown displayableId fail before any
        // notification function is subscribed.
        getSubDisplayableForManifest(aManifest);
        manifest = aManifest;
        for (String openEvent : openEvents) {
            LCNotificationCenter.getDefault().addMessageFunction(openEvent,
                    openFunction);
        }
        for (String closeEvent : closeEvents) {
            LCNotificationCenter.getDefault().addMessageFunction(closeEvent,
                    closeFunction);
        }
    }

    public View buildUIViewForManifest(Manifest aManifest) throws ManifestException {
        // Once built, the same container is returned every time; its child is swapped by
        // openFullScreen, not here.
        if (fullScreenView != null) {
            return fullScreenView;
        }
        getSubDisplayableForManifest(aManifest);

        DisplayMetrics metrics = new DisplayMetrics();
        RootStub.getInstance().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);

        fullScreenView = new LCAbsoluteLayout(RootStub.getInstance());
        fullScreenView.setLayoutParams(LCAbsoluteLayout.LayoutParams.fullScreenLayout);
        fullScreenView.setBackgroundColor(0xFF000000);
        fullScreenView.setTag(fullScreenId);

        return fullScreenView;
    }

    /**
     * When we receive a message to show, we find the view to show and add it as
     * a sub-view of the Window which is the controlling container for the view.
     * We then set the view to be visible and start its open transition.
     * 
     * @param notification
     */
    public void openFullScreen(final NotificationFunction.LCNotification notification) throws ManifestException {

        // Builds the container on the calling thread, so fullScreenView is non-null by the time
        // the runnable and the root call use it.
        buildUIViewForManifest(manifest);

        RootStub.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	try {
                // Clearing the container first keeps a repeated open from stacking a second copy
                // of the sub-view.
                fullScreenView.removeAllViews();
                View subView = subDisplayable.loadUIViewForManifest(manifest);
                fullScreenView.addView(subView);
                
                // A null notification opens the screen without pushing any event data into the
                // sub-displayable.
                if (notification != null) {
                    subDisplayable.setDataObject(notification.eventName, notification.eventContents);
                }
                // onShow runs after the sub-view is attached and its data set, and before the open
                // animation starts.
                onShow();
                fullScreenView.startAnimation(openTransition);
            	} catch (ManifestException me) {
            		Log.w(LOG_TAG, "openFullScreen", me);
            	}
            }
        });
        
        // Nothing here waits for the runnable, so when it was posted from another thread the root
        // can receive the container before the sub-view is added.
        RootStub.getInstance().openFullScreenView(fullScreenView, this);
    }
    
    /**
     * Forwards the show event to the sub-displayable.
     */
    public void onShow() {
    	// Relies on subDisplayable having been resolved by registerEventsForManifest or
    	// buildUIViewForManifest.
    	subDisplayable.onShow();
    }
    
    /**
     * Forwards the hide event to the sub-displayable.
     */
    public void onHide() {
    	subDisplayable.onHide();
    }
    
    /**
     * When we receive a message to hide, we start the close transition and ask the
     * root to close the full screen view if it has been built. The root then removes
     * the view, which its parent keeps drawing until that transition ends.
     */
    public void closeFullScreen() {
        // A close event arriving before the container was ever built does nothing.
        if (fullScreenView != null) {
            RootStub.getInstance().runOnUiThread(new Runnable() {
                public void run() { fullScreenView.startAnimation(closeTransition); }
            });
            RootStub.getInstance().closeFullScreenView(fullScreenView, this);
        }
    }

}
