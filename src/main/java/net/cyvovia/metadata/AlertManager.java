/*
 * Turns the "alertManagerSetup" section of the manifest config into dialogs shown when
 * notifications arrive. loadManager reads each key as an event name and its value as the dialog
 * message, stores the pair in eventNameToDialogText, and registers one of three handlers with the
 * default notification center according to the key's prefix. When that event is posted, the
 * handler builds an AlertDialog on the RootStub instance showing the stored text. The two-button
 * variants answer by posting a response notification whose name carries the request's suffix, so
 * listeners can tell which prompt was answered. loadManager must run before these events are
 * posted, or no handler is registered.
 */
package net.cyvovia.metadata;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class AlertManager {

  private static final String LOG_TAG = "AlertManager";

  /**
   * The response and request prefixes end in a dot; the text after a request prefix is appended to
   * a response prefix to build the reply event name.
   */
  private static final String EVENT_OK_ALERT_RESPONSE = "eventOkAlertResponse.";
  private static final String EVENT_OKCANCEL_ALERT_REQUEST = "eventOkCancelAlertRequest.";
  private static final String EVENT_CANCEL_ALERT_RESPONSE = "eventCancelAlertResponse.";
  private static final String EVENT_RATECANCEL_ALERT_REQUEST = "eventRateCancelAlertRequest.";

  /**
   * Filled by loadManager and read by the three handlers, which look up the message by the
   * incoming event name; a name that was never loaded gives a null message.
   */
  static final Map<String, String> eventNameToDialogText = new HashMap<String, String>();

  private AlertManager() { }

  public static void loadManager() {
    Manifest manifest = ManifestManager.getManifest();
    JSONObject alertManagerDict = manifest.getConfig().optJSONObject("alertManagerSetup");
    // A JSONException from getString ends the loop, so keys iterated after the failing one are
    // neither stored nor registered, while earlier ones stay in place.
    try {
      if (alertManagerDict != null) {

        Iterator<String> iter = alertManagerDict.keys();
        while (iter.hasNext()) {
          String eventName = iter.next();
          String dialogText = alertManagerDict.getString(eventName);

          eventNameToDialogText.put(eventName, dialogText);

          // The prefix decides the dialog: for example "eventRateCancelAlertRequest.review" gets
          // Cancel and Rate App buttons, and a key with neither request prefix gets a single Ok
          // button that posts no reply.
          if (eventName.startsWith(EVENT_OKCANCEL_ALERT_REQUEST)) {
            LCNotificationCenter.getDefault().addMessageFunction(eventName, showOkayCancelAlert);
          }
          else if (eventName.startsWith(EVENT_RATECANCEL_ALERT_REQUEST)) {
            LCNotificationCenter.getDefault().addMessageFunction(eventName, showRateCancelAlert);
          }
          else {
            LCNotificationCenter.getDefault().addMessageFunction(eventName, showAlert);
          }
        }

      }
    } catch (JSONException jsone) {
      Log.e(LOG_TAG, "loadManager", jsone);
    }
  }

  public static void saveState() {
  }

  private static final NotificationFunction showOkayCancelAlert = new NotificationFunction() {
    @Override
    public void handleNotification(final LCNotification notification) {
      AlertDialog.Builder alertBox = new AlertDialog.Builder(RootStub.getInstance());
      alertBox.setMessage(eventNameToDialogText.get(notification.eventName));
      alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // With the event "eventOkCancelAlertRequest.quit", substring drops the 26-character
          // prefix and leaves "quit", so this posts "eventCancelAlertResponse.quit" with null
          // contents.
          LCNotificationCenter.getDefault().postNotification(EVENT_CANCEL_ALERT_RESPONSE + notification.eventName.substring(EVENT_OKCANCEL_ALERT_REQUEST.length()), null, AlertManager.class);
        }
      });
      alertBox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          LCNotificationCenter.getDefault().postNotification(EVENT_OK_ALERT_RESPONSE + notification.eventName.substring(EVENT_OKCANCEL_ALERT_REQUEST.length()), null, AlertManager.class);
        }
      });
      alertBox.show();
    }
    // All three handlers report the same destination id and class.
    @Override
    public String getDestinationId() {
      return "AlertManager";
    }

    @Override
    public String getDestinationClass() {
      return "AlertManager";
    }
  };

  private static final NotificationFunction showRateCancelAlert = new NotificationFunction() {
    @Override
    public void handleNotification(final LCNotification notification) {
      AlertDialog.Builder alertBox = new AlertDialog.Builder(RootStub.getInstance());
      alertBox.setMessage(eventNameToDialogText.get(notification.eventName));
      alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          LCNotificationCenter.getDefault().postNotification(EVENT_CANCEL_ALERT_RESPONSE + notification.eventName.substring(EVENT_RATECANCEL_ALERT_REQUEST.length()), null, AlertManager.class);
        }
      });
      // The rate button posts the same response prefix as the Ok button of the other dialog, e.g.
      // "eventOkAlertResponse.review", so a listener sees no difference between the two dialog
      // kinds in the reply name.
      alertBox.setPositiveButton("Rate App", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          LCNotificationCenter.getDefault().postNotification(EVENT_OK_ALERT_RESPONSE + notification.eventName.substring(EVENT_RATECANCEL_ALERT_REQUEST.length()), null, AlertManager.class);
        }
      });
      alertBox.show();
    }
    @Override
    public String getDestinationId() {
      return "AlertManager";
    }

    @Override
    public String getDestinationClass() {
      return "AlertManager";
    }
  };
  
  private static final NotificationFunction showAlert = new NotificationFunction() {
    @Override
    public void handleNotification(final LCNotification notification) {
      AlertDialog.Builder alertBox = new AlertDialog.Builder(RootStub.getInstance());
      alertBox.setMessage(eventNameToDialogText.get(notification.eventName));
      // The button only closes the dialog; nothing is posted.
      alertBox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      alertBox.show();
    }
    @Override
    public String getDestinationId() {
      return "AlertManager";
    }

    @Override
    public String getDestinationClass() {
      return "AlertManager";
    }
  };

}
