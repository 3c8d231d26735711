/*
 * Tests the pedometer as JS and Android drive it: the module's startPedometer queues a start of
 * NotificationStepService, which each test creates and starts through Robolectric, and then feeds
 * step-counter readings to via the shadow SensorManager. Today's count is read back through the
 * module's getTodayStepCount and from the title of the foreground notification with id 8301.
 * Preferences holds the started flag, the user id and today's count, and the tests read or write
 * it directly to check or prepare what the module, the service and the broadcast receivers share.
 * Reports go to a RewardServer on loopback when a server url and user id have been set.
 */
package com.jalroLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.WritableNativeMap;
import com.galbenex.ReactHostTest;
import com.jalroLia.service.NotificationStepService;
import com.jalroLia.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import standin.RewardServer;

public class PedometerTest extends ReactHostTest {
    /**
     * One step-counter sensor is shared by a test's readings; a test has to add it to the
     * SensorManager shadow itself, which is what makes isAvailable true.
     */
    private final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);

    private JalroLiaModule pedometer() {
        return module(JalroLiaModule.class);
    }

    /** JS starts the pedometer; returns the service start it asked for. */
    private Intent startPedometer() throws Exception {
        WritableNativeMap options = new WritableNativeMap();
        options.putString("notificationTargetDeeplink", "sampleshop://steps");
        assertEquals(true, resolve(pedometer(), "startPedometer", options));
        // getNextStartedService takes the intent off Robolectric's queue, so a later call sees
        // only starts made after this one.
        return shadowOf(app).getNextStartedService();
    }

    private static NotificationStepService run(Intent start) {
        // Robolectric does not run started services, so the service is created and then started
        // with flags 0 and start id 1, as the system would do.
        return Robolectric.buildService(NotificationStepService.class, start).create().startCommand(0, 1).get();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8301);
    }

    private String notificationTitle() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * The value is the counter's total since boot, as a hardware step counter reports it, not the
     * steps of this event.
     */
    private void step(int sinceBoot) {
        shadowOf(app.getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[] {sinceBoot}).build());
    }

    private Object todayStepCount() throws Exception {
        return resolve(pedometer(), "getTodayStepCount");
    }

    @Test
    public void startAndStop() throws Exception {
        Intent start = startPedometer();
        assertEquals(NotificationStepService.class.getName(), start.getComponent().getClassName());
        assertTrue(Preferences.getIsPedometerStarted(app));
        NotificationStepService service = run(start);
        assertEquals(8301, shadowOf(service).getLastForegroundNotificationId());
        // Before any reading the notification already shows a count of 0.
        assertEquals("0 걸음", notificationTitle());
        // The notification's content intent carries the deeplink given in startPedometer's
        // options.
        assertEquals("sampleshop://steps", shadowOf(notification().contentIntent).getSavedIntent().getDataString());

        assertEquals(true, resolve(pedometer(), "stopPedometerUpdates"));
        assertEquals(NotificationStepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Preferences.getIsPedometerStarted(app));
    }

    @Test
    public void stepsAreCountedShownAndReportedEvery100() throws Exception {
        RewardServer reward = new RewardServer();
        try {
            call(pedometer(), "setServerBaseUrl", reward.baseUrl());
            call(pedometer(), "setUserId", "u1");
            shadowOf(app.getSystemService(SensorManager.class)).addSensor(stepCounter);
            run(startPedometer());

            step(1000);
            step(1150);
            await(() -> Integer.valueOf(150).equals(reward.stepCount("u1")));
            step(1180);
            step(1260);
            await(() -> Integer.valueOf(260).equals(reward.stepCount("u1")));
            assertEquals(2, reward.reports());
            assertEquals(260, todayStepCount());
            assertEquals("260 걸음", notificationTitle());
        } finally {
            reward.stop();
        }
    }

    @Test
    public void aRebootMidDayKeepsCountingFromTheFirstReading() throws Exception {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(stepCounter);
        run(startPedometer());
        step(1000);
        step(1150);
        // Tracing: 1000 is the baseline, 1150 gives 150, and 20 is lower than the last reading, so
        // it counts as a counter restarted from 0 and adds 20 steps (170); 50 then adds 30 (200).
        step(20);
        assertEquals(170, todayStepCount());
        step(50);
        assertEquals(200, todayStepCount());
    }

    @Test
    public void isAvailableWithAStepCounter() throws Exception {
        assertEquals(false, resolve(pedometer(), "isAvailable"));
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(stepCounter);
        assertEquals(true, resolve(pedometer(), "isAvailable"));
    }

    @Test
    public void setUserIdNullClears() throws Exception {
        call(pedometer(), "setUserId", "u1");
        call(pedometer(), "setUserId", (Object) null);
        // A null user id is stored as the empty string, not as null.
        assertEquals("", Preferences.getUserId(app));
    }

    @Test
    public void rebootRestartsTheServiceOnlyWhenStarted() throws Exception {
        // The pedometer was never started here, so a boot broadcast must leave the queue of
        // started services empty.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver is given 3000 ms of looper time (idle(3000)) before the queue is checked.
        idle(3000);
        assertNull(shadowOf(app).getNextStartedService());

        // startPedometer sets the started flag and takes its own start off the queue, so the start
        // checked below can only come from the package-replaced broadcast.
        startPedometer();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle(3000);
        assertEquals(NotificationStepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void dateChangeInTheMorningClearsTodaysCount() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            Intent start = startPedometer();
            atLocalHour(18);
            // Today's count is written straight into Preferences to stand for steps already
            // counted that day.
            Preferences.setTodayStepCount(app, 500);
            app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            idle(0);
            assertEquals(500, todayStepCount());

            atLocalHour(6);
            Preferences.setTodayStepCount(app, 500);
            // At 6 o'clock the service is running when the date changes, and both the stored count
            // and the notification title go back to 0.
            run(start);
            assertEquals("500 걸음", notificationTitle());
            app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            idle(0);
            assertEquals(0, todayStepCount());
            assertEquals("0 걸음", notificationTitle());
        } finally {
            // atLocalHour changes the JVM-wide default zone, so it is put back for the tests that
            // follow.
            TimeZone.setDefault(zone);
        }
    }

    /** Sets the default time zone so that it is now that hour of the day there. */
    private static void atLocalHour(int hour) {
        // The offset is kept in −12..+11. Example: for hour 6 at 23:00 UTC, 6 − 23 + 12 = −5,
        // floorMod(−5, 24) = 19, and 19 − 12 = 7, so the zone is GMT+07:00, where it is 23 + 7 =
        // 30, that is 6 o'clock.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // %+03d always writes a sign and two digits, so the id is like GMT+07:00 or GMT-05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }
}
