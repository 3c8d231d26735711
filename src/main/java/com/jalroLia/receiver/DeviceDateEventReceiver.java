/*
 * Resets the day's step count when a broadcast arrives during the morning half of the day while
 * the pedometer is started. It clears the stored count under today's formatted date key. It then
 * sends a local broadcast that makes NotificationStepService redraw its notification from the
 * stored values.
 */
package com.jalroLia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalroLia.util.Preferences;
import com.jalroLia.util.StepCounterMessageConstant;

import java.util.Calendar;

public class DeviceDateEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        boolean isPedometerStarted = Preferences.getIsPedometerStarted(context);

        if(!isPedometerStarted) {
            return;
        }

        Calendar date = Calendar.getInstance();
        // Calendar.AM == 0, Calendar.PM == 1
        int amPm = date.get(Calendar.AM_PM);
        // Broadcasts received in the PM half are ignored, so only a morning delivery triggers the
        // reset.
        if (amPm != Calendar.AM){
            return;
        }

        Preferences.clearStepCount(context, Preferences.formatDate(date.getTime()));

        Intent stepCounterIntent = new Intent(StepCounterMessageConstant.INTENT);
        stepCounterIntent.putExtra(StepCounterMessageConstant.CLEAR_STEP_COUNT, 0);

        LocalBroadcastManager.getInstance(context).sendBroadcast(stepCounterIntent);
    }
}
