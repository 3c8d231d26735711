/*
 * Receives Braze push broadcasts, logs received and deleted notifications, and routes opened ones
 * to their deep link through BrazeNotificationUtils. Before routing, it polls
 * DamoaInitializationCheckerModule's completion flag on the main looper. deepLinkOpenRetryCount is
 * shared by onReceive and the poll and caps how long it waits.
 */
package com.galbenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braze.push.BrazeNotificationUtils;
import com.galbenex.custom_module.DamoaInitializationCheckerModule;

public class BrazeBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = BrazeBroadcastReceiver.class.getName();

  /**
   * Counts polls in the current wait. It is reset only when initialization is seen, and it stays
   * at the limit once polling gives up.
   */
  private int deepLinkOpenRetryCount = 0;

  /**
   * With the 200 ms delay, 100 polls cap the wait at about 20 seconds.
   */
  static final int DEEP_LINK_OPEN_RETRY_MAX_COUNT = 100;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Braze broadcasts these actions as they are, with no package prefix.
    String PUSH_RECEIVED = "com.braze.push.intent.NOTIFICATION_RECEIVED";
    String PUSH_OPENED = "com.braze.push.intent.NOTIFICATION_OPENED";
    String PUSH_DELETED = "com.braze.push.intent.NOTIFICATION_DELETED";

    String action = intent.getAction();
    Log.d(TAG, String.format("Received intent with action %s", action));
    if (PUSH_RECEIVED.equals(action)) {
      Log.d(TAG, "Received push notification.");
    } else if (PUSH_OPENED.equals(action)) {
      // A count already at the limit means an earlier wait on this instance ran out, so this open
      // routes at once without polling.
      if (deepLinkOpenRetryCount >= DEEP_LINK_OPEN_RETRY_MAX_COUNT) {
        openDeepLink(context, intent);
      } else {
        openDeepLinkForRetry(context, intent);
      }
    } else if (PUSH_DELETED.equals(action)) {
      Log.d(TAG, "Received push notification deleted intent.");
    } else {
      Log.d(TAG, String.format("Ignoring intent with unsupported action %s", action));
    }
  }

  private void openDeepLink(Context context, Intent intent) {
    BrazeNotificationUtils.routeUserWithNotificationOpenedIntent(context, intent);
  }
   
  // Waits for app initialization before routing, polling every 200 ms up to the retry limit.
  private void openDeepLinkForRetry(final Context context, final Intent intent) {
    if(DamoaInitializationCheckerModule.getCompletion()) {
      deepLinkOpenRetryCount = 0;
      openDeepLink(context, intent);
    }
    else {
      new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
        // Ends polling without routing once the limit is reached.
        if (deepLinkOpenRetryCount >= DEEP_LINK_OPEN_RETRY_MAX_COUNT) {
          return;
        }
        deepLinkOpenRetryCount++;
        openDeepLinkForRetry(context, intent);
      }, 200);
    }
  }

}
