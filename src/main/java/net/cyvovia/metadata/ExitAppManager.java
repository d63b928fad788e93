/*
 * Ends the app on request. loadManager registers exitApp for "eventExitApp" and a handler for
 * "eventPrepareToLeaveApp" that only sets the leaveApp flag. Once that flag is set, onStop exits
 * too. exitApp stops the audio streaming service, finishes the RootStub activity and kills the
 * process two seconds later.
 */
package net.cyvovia.metadata;

import android.content.Intent;

import net.cyvovia.audio.AudioStreamer;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

public class ExitAppManager {

  private static final String LOG_TAG = "<------- ExitAppManager ------->";

  private static final String EVENT_EXIT_APP = "eventExitApp";
  private static final String EVENT_PREPARE_TO_LEAVE_APP = "eventPrepareToLeaveApp";
  
  /**
   * Set by the prepare handler and never cleared here, so every onStop call after it exits the
   * app.
   */
  private static boolean leaveApp = false;

  private ExitAppManager() {
  }

  public static void loadManager() {
    LCNotificationCenter.getDefault().addMessageFunction(EVENT_EXIT_APP, exitApp);
    LCNotificationCenter.getDefault().addMessageFunction(EVENT_PREPARE_TO_LEAVE_APP, prepareToLeaveApp);
  }

  public static void saveState() {
  }

  private static final NotificationFunction exitApp = new NotificationFunction() {
    @Override
    public void handleNotification(final LCNotification notification) {
      exitApp();
    }

    @Override
    public String getDestinationId() {
      return "ExitAppManager";
    }
    
    @Override
    public String getDestinationClass() {
      return "ExitAppManager";
    }
  };

  private static final NotificationFunction prepareToLeaveApp = new NotificationFunction() {
    @Override
    public void handleNotification(final LCNotification notification) {
      leaveApp = true;
    }

    @Override
    public String getDestinationId() {
      return "ExitAppManager";
    }
    
    @Override
    public String getDestinationClass() {
      return "ExitAppManager";
    }
  };
  
  public static void exitApp() {

    // Unbinding and stopping the service are skipped when the activity is already finishing.
    if (!RootStub.getInstance().isFinishing()) {

      final Intent audioStreamerIntent = new Intent();
      audioStreamerIntent.setClassName(RootStub.getInstance(), AudioStreamer.class.getName());

      // The RootStub instance is passed as the ServiceConnection it was bound with.
      RootStub.getInstance().getApplicationContext().unbindService(RootStub.getInstance());
      RootStub.getInstance().getApplicationContext().stopService(audioStreamerIntent);
    }

    RootStub.getInstance().finish();
    // The background thread waits 2000 ms so finish can complete; an interrupt cuts the wait short
    // and the process is killed at once.
    new Thread(new Runnable() {
      public void run() {
        try {
          Thread.sleep(2000);
        } catch (InterruptedException ie) {
        }

        // kill the process after giving the activity time to finish
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    }).start();

  }
  
  public static void onStop() {
    if (leaveApp) {
      exitApp();
    }
  }

}
