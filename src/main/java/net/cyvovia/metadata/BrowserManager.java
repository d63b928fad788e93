/*
 * Opens web pages in response to notifications. loadManager maps each event name in the manifest's
 * "browserManagerSetup" section to a URL and registers openBrowser for it. It then registers
 * openUrlInBrowser for the fixed "eventOpenUrlInBrowser" event, whose URL comes from the
 * notification's contents instead of the config. Both handlers launch an ACTION_VIEW intent from
 * the RootStub activity, leaving the choice of app to the system.
 */
package net.cyvovia.metadata;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserManager {

  private static final String LOG_TAG = "BrowserManager";

  private static final Map<String, String> eventNameToUrl = new HashMap<String, String>();

  private static final String EVENT_OPEN_URL_IN_BROWSER = "eventOpenUrlInBrowser";

  private BrowserManager() {
  }

  public static void loadManager() {
    Manifest manifest = ManifestManager.getManifest();
    JSONObject browserManagerDict = manifest.getConfig().optJSONObject("browserManagerSetup");
    if (browserManagerDict != null) {
      // A failing getString stops the loop; keys already read stay registered, and later ones are
      // skipped.
      try {

        Iterator<String> iter = browserManagerDict.keys();
        while (iter.hasNext()) {
          String eventName = iter.next();
          String Url = browserManagerDict.getString(eventName);

          eventNameToUrl.put(eventName, Url);
          LCNotificationCenter.getDefault().addMessageFunction(eventName, openBrowser);
        }

      } catch (JSONException jsone) {
        Log.e(LOG_TAG, "loadManager", jsone);
      }
    }
    // This registration sits outside the null check, so it happens even when the config has no
    // browser section.
    LCNotificationCenter.getDefault().addMessageFunction(EVENT_OPEN_URL_IN_BROWSER, openUrlInBrowser);
  }

  public static void saveState() {
  }

  private static final NotificationFunction openBrowser = new NotificationFunction() {
    @Override
    public void handleNotification(final LCNotification notification) {
      String Url = eventNameToUrl.get(notification.eventName);
      // A null URL, from an unloaded event name, or an empty one starts nothing.
      if (Url != null && Url.length() > 0) {
        RootStub.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Url)));
      }
    }
    @Override
    public String getDestinationId() {
      return "BrowserManager";
    }

    @Override
    public String getDestinationClass() {
      return "BrowserManager";
    }
  };
  
  private static final NotificationFunction openUrlInBrowser = new NotificationFunction() {
    @Override
    public void handleNotification(final LCNotification notification) {
      // Any object works here: its toString becomes the URL, so a String holding the address is
      // used as is.
      Object newObj = notification.eventContents;
      if (newObj != null) {
        String Url = newObj.toString();
        if (Url != null && Url.length() > 0) {
          RootStub.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Url)));
        }
      }
    }

    @Override
    public String getDestinationId() {
      return "BrowserManager";
    }

    @Override
    public String getDestinationClass() {
      return "BrowserManager";
    }
  };
}
