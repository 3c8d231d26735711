/*
 * Runs the app once under Robolectric and prints what each native module hands back, in the order
 * the JS side would call them. The module lookups, call, resolve, idle, await and events are
 * inherited from ReactHostTest, so the modules used are the ones MainActivity's React context
 * created. Before that, TestMainApplication started the tracker collector and put its address in
 * the ntracker.collector.url property, which is why the Ntracker conversions below can reach it.
 * After the modules, the pedometer's started service is built by hand and fed step-counter
 * readings, and the reward server it reports to is stopped in finally.
 */
package com.galbenex;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.galbenex.custom_module.DamoaInitializationCheckerModule;
import com.galbenex.custom_module.DamoaLiveModule;
import com.galbenex.custom_module.DamoaSMSSender;
import com.galbenex.custom_module.DamoaUtils;
import com.galbenex.custom_module.KakaoPixelModule;
import com.galbenex.custom_module.Ntracker;
import com.jalroLia.JalroLiaModule;
import com.jalroLia.service.NotificationStepService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import standin.RewardServer;

/**
 * The start command (README: mvn -B -q test -Pstart), not a test: it starts the stand-in servers and
 * MainActivity through the manifest's MainApplication (see ReactHostTest), then does the JS side's
 * part once, calling the modules the packages created, and prints what came back. The host's part
 * (running the started service, the step sensor) is done as Android would.
 */
public class Start extends ReactHostTest {
    @Test
    public void start() throws Exception {
        RewardServer reward = new RewardServer(); // the tracker's collector starts with the app (TestMainApplication)
        try {
            System.out.println("activity " + activity.getClass().getName() + ", application " + app.getClass().getName());
            // call is used where only the side effect matters; resolve returns the value the
            // method gives back, as PedometerTest shows with true and step counts.
            call(module(DamoaInitializationCheckerModule.class), "complete");
            show("DamoaUtils.makeNotificationChannel", resolve(module(DamoaUtils.class), "makeNotificationChannel"));
            show("DamoaUtils.getGoogleDDL", resolve(module(DamoaUtils.class), "getGoogleDDL"));
            // getConstants is a plain Java method, so it is called directly rather than through
            // the bridge helpers.
            show("DamoaSMSSender constants", module(DamoaSMSSender.class).getConstants());
            call(module(DamoaSMSSender.class), "registerSMSSenderReceiver");
            call(module(KakaoPixelModule.class), "purchase", "start", JavaOnlyArray.of("shoes"), JavaOnlyArray.of(2),
                    JavaOnlyArray.of(15000), JavaOnlyArray.of("p1"));
            // get(0) takes the first line logged under that tag, and it throws if the purchase
            // logged nothing.
            show("KakaoAdTracker", ShadowLog.getLogsForTag("KakaoAdTracker").get(0).msg);
            Ntracker ntracker = module(Ntracker.class);
            // Unlike the Kakao call above, Ntracker's purchase takes no leading name argument,
            // only the item, quantity, price and id arrays.
            call(ntracker, "purchase", JavaOnlyArray.of("shoes"), JavaOnlyArray.of(2), JavaOnlyArray.of(15000), JavaOnlyArray.of("p1"));
            call(ntracker, "addToCart", 15000.0, JavaOnlyArray.of("cap"), JavaOnlyArray.of(1), JavaOnlyArray.of(15000), JavaOnlyArray.of("p2"));
            call(ntracker, "signUp", 0.0);
            // Conversions leave on the tracker's own threads, so the collector's batches are
            // polled until one mentions signup, rather than read at once.
            await(() -> TestMainApplication.collector.received().toString().contains("signup"));

            WritableNativeMap campaign = new WritableNativeMap();
            campaign.putString("campaignAccessKey", "ak1");
            campaign.putString("campaignKey", "ck1");
            call(module(DamoaLiveModule.class), "play", campaign);
            // play starts the player as an activity, and the url extra of that started intent is
            // what is printed.
            show("DamoaLiveModule.play, player started with", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
            call(module(DamoaLiveModule.class), "playPreview", campaign);
            // idle(0) comes before the check so that work playPreview left queued on the looper
            // gets to run.
            idle(0);
            show("DamoaLiveModule.playPreview, popup showing", shadowOf(app).getLatestPopupWindow().isShowing());
            show("DamoaLiveModule.close", resolve(module(DamoaLiveModule.class), "close"));

            JalroLiaModule pedometer = module(JalroLiaModule.class);
            call(pedometer, "setServerBaseUrl", reward.baseUrl());
            call(pedometer, "setUserId", "user-1");
            // The step counter is added before isAvailable, which answers false without one
            // (PedometerTest.isAvailableWithAStepCounter).
            Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
            shadowOf(app.getSystemService(SensorManager.class)).addSensor(stepCounter);
            show("JalroLia.isAvailable", resolve(pedometer, "isAvailable"));
            show("JalroLia.startPedometer", resolve(pedometer, "startPedometer", (Object) null));
            // Robolectric never runs a started service itself, so the intent startPedometer queued
            // is taken and the service is created and started from it.
            Robolectric.buildService(NotificationStepService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // The readings are the counter's totals since boot. As PedometerTest shows, the first
            // reading is the baseline, so today's count ends at 4130 − 4000 = 130.
            for (int sinceBoot : new int[] {4000, 4060, 4130}) {
                shadowOf(app.getSystemService(SensorManager.class))
                        .sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[] {sinceBoot}).build());
            }
            show("JalroLia.getTodayStepCount", resolve(pedometer, "getTodayStepCount"));
            // The report to the reward server is asynchronous, so its stored count for user-1 is
            // awaited before printing.
            await(() -> reward.stepCount("user-1") != null);
            show("reward server, steps of user-1", reward.stepCount("user-1"));
            show("events to JS", events());
        } finally {
            // The reward server runs outside the app, so it is stopped even when a step above
            // throws.
            reward.stop();
        }
    }

    private static void show(String what, Object value) {
        System.out.println(what + " -> " + value);
    }
}
