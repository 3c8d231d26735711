/*
 * Restarts NotificationStepService after a device boot or an app update, but only if the pedometer
 * was left started. The start is posted to a Handler with a 3000 ms delay. Any failure to start
 * the foreground service is swallowed, so the counter then stays off until JavaScript starts it
 * again.
 */
package com.jalroLia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jalroLia.service.NotificationStepService;
import com.jalroLia.util.Preferences;

public class RebootReceiver extends BroadcastReceiver {

    private Handler mHandler = null;
    private Runnable mRunnable = null;

    @Override
    public void onReceive(final Context context, Intent intent) {

        boolean isPedometerStarted = Preferences.getIsPedometerStarted(context);

        if(!isPedometerStarted) {
            return;
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            mRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent innerIntent = new Intent(context, NotificationStepService.class);

                    try {
                        context.startForegroundService(innerIntent);
                    }
                    catch (Throwable e) {

                    }
                }
            };

            // The no-argument Handler binds to the looper of the thread running onReceive.
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 3000);
        }
    }
}
