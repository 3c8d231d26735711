/*
 * Checks the app shell from start-up onward, using the activity and React context that
 * ReactHostTest sets up and calling each module method by name the way the bridge does. The tests
 * cover the modules being created, tracker conversions reaching the loopback collector, and opened
 * pushes held back until JS reports initialisation. They also cover scheme intents, the deferred
 * deep link, the notification channel, and SMS sending with its result event. Collector data
 * arrives off the main looper, so those checks poll with await, while main-thread work is driven
 * with idle.
 */
package com.galbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.galbenex.custom_module.DamoaInitializationCheckerModule;
import com.galbenex.custom_module.DamoaLiveModule;
import com.galbenex.custom_module.DamoaSMSSender;
import com.galbenex.custom_module.DamoaUtils;
import com.galbenex.custom_module.KakaoPixelModule;
import com.galbenex.custom_module.Ntracker;
import com.android.internal.telephony.ISms;
import com.jalroLia.JalroLiaModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cloud.ixmerio.sdk.IxmeRio;
import standin.TrackerCollector;

public class AppShellTest extends ReactHostTest {
    @Test
    public void theStartCreatesTheModulesAndInitialisesTheSdks() throws Exception {
        // Each listed type must have been created by the app's packages; the simple name is the
        // assertion message, so a failure names the missing module.
        for (Class<? extends NativeModule> type : List.of(DamoaInitializationCheckerModule.class, DamoaUtils.class,
                DamoaLiveModule.class, DamoaSMSSender.class, Ntracker.class, JalroLiaModule.class, KakaoPixelModule.class)) {
            assertNotNull(type.getSimpleName(), module(type));
        }
        // Start-up must have handed the React context the activity that was set up and given the
        // SDK the application.
        assertSame(activity, react.getCurrentActivity());
        assertSame(app, IxmeRio.application);
        // app_first_open is sent by the tracker on start but reaches the collector on another
        // thread, so the test polls rather than asserting once.
        await(() -> conversions().contains("app_first_open"));
    }

    @Test
    public void conversionsReachTheTracker() throws Exception {
        Ntracker ntracker = module(Ntracker.class);
        // Purchase takes parallel arrays of names, quantities, prices and ids; the amount is
        // quantity times price, 2 × 2000 = 4000, which appears as both the total and pay_amount.
        call(ntracker, "purchase", JavaOnlyArray.of("shirt"), JavaOnlyArray.of(2), JavaOnlyArray.of(2000), JavaOnlyArray.of("p1"));
        // Unlike purchase, addToCart takes its total first (3000.0) and then the items, 1 × 3000.
        call(ntracker, "addToCart", 3000.0, JavaOnlyArray.of("cap"), JavaOnlyArray.of(1), JavaOnlyArray.of(3000), JavaOnlyArray.of("p3"));
        call(ntracker, "signUp", 1000.0);
        // Waiting on the count rather than the contents ensures all three calls have landed before
        // containsAll checks them.
        await(() -> conversions().size() == 5); // after app_first_open and app_open
        assertTrue(conversions().containsAll(List.of(
                "purchase 4000 [{\"quantity\":2,\"pay_amount\":4000,\"id\":\"p1\",\"name\":\"shirt\"}]",
                "cart 3000 [{\"quantity\":1,\"pay_amount\":3000,\"id\":\"p3\",\"name\":\"cap\"}]",
                "signup 1000 []")));
    }

    /** The conversions the tracker delivered to the collector, as "type" or "type amount items". */
    private static List<String> conversions() {
        List<String> conversions = new ArrayList<>();
        try {
            for (TrackerCollector.Batch batch : TestMainApplication.collector.received()) {
                // Heartbeat batches carry no events, so they are read as an empty array.
                JSONArray envelopes = new JSONArray(batch.isHeartbeat() ? "[]" : batch.body());
                for (int i = 0; i < envelopes.length(); i++) {
                    // Only the first event of each envelope is inspected.
                    JSONObject evt = envelopes.getJSONObject(i).getJSONArray("evts").getJSONObject(0);
                    if (evt.has("conv_type")) {
                        // An event with an amount becomes "type amount items", so signUp(1000.0)
                        // reads "signup 1000 []"; one without becomes just its type.
                        conversions.add(evt.getString("conv_type") + (evt.has("amount") ? " " + evt.get("amount") + " " + evt.get("items") : ""));
                    }
                }
            }
        } catch (JSONException e) {
            // Rethrown unchecked because conversions() is called from BooleanSupplier lambdas,
            // which cannot throw JSONException.
            throw new AssertionError(e);
        }
        return conversions;
    }

    @Test
    public void openedPushIsRoutedOnceInitialised() throws Exception {
        // With activity checking on, startActivity fails for an intent no activity resolves, so
        // each routed intent must resolve.
        shadowOf(app).checkActivities(true);
        // Before initialisation completes, the opened push is held: nothing starts even after 1000
        // ms.
        app.sendBroadcast(new Intent("com.braze.push.intent.NOTIFICATION_OPENED").setPackage("com.galbenex").putExtra("uri", "sampleshop://event/7"));
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Completing initialisation releases the held uri, which starts within 200 ms.
        call(module(DamoaInitializationCheckerModule.class), "complete");
        idle(200);
        assertEquals("sampleshop://event/7", shadowOf(app).getNextStartedActivity().getDataString());

        // Once initialised, a push is routed at once (idle 0) and resolves to MainActivity.
        app.sendBroadcast(new Intent("com.braze.push.intent.NOTIFICATION_OPENED").setPackage("com.galbenex").putExtra("uri", "sampleshop://event/8"));
        idle(0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("sampleshop://event/8", opened.getDataString());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }

    @Test
    public void startSchemeIntent() throws Exception {
        DamoaUtils utils = module(DamoaUtils.class);
        shadowOf(app).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);

        assertEquals(true, resolve(utils, "startSchemeIntent", "intent:#Intent;component=com.galbenex/.MainActivity;end"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertEquals(true, resolve(utils, "startSchemeIntent", "intent://item/1#Intent;scheme=shop;package=com.not.installed;end"));
        assertEquals("market://details?id=com.not.installed", shadowOf(app).getNextStartedActivity().getDataString());

        // A string extra without a value cannot be parsed; the promise resolves false rather than
        // rejecting.
        assertEquals(false, resolve(utils, "startSchemeIntent", "intent:#Intent;S.broken;end"));
    }

    @Test
    public void googleDeferredDeepLinkIsReadOnce() throws Exception {
        // The deep link is stored under "deeplink" in this preferences file; the first read
        // returns it and the second returns "", so it is consumed on reading.
        app.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE).edit()
                .putString("deeplink", "sampleshop://promo").commit();
        assertEquals("sampleshop://promo", resolve(module(DamoaUtils.class), "getGoogleDDL"));
        assertEquals("", resolve(module(DamoaUtils.class), "getGoogleDDL"));
    }

    @Test
    public void makeNotificationChannelReplacesTheDefaultOne() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // An existing default channel is created first so the test can show the call deletes it
        // and adds damoa_default_high at high importance.
        manager.createNotificationChannel(new NotificationChannel("damoa_default", "old", NotificationManager.IMPORTANCE_DEFAULT));
        assertEquals(true, resolve(module(DamoaUtils.class), "makeNotificationChannel"));
        assertNull(manager.getNotificationChannel("damoa_default"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("damoa_default_high").getImportance());
    }

    @Test
    public void smsIsSentInPartsAndItsResultEmitted() throws Exception {
        DamoaSMSSender sms = module(DamoaSMSSender.class);
        assertEquals(Map.of("smsSendEvent", "DAMOA_SMS_SEND_RESULT"), sms.getConstants());

        // With SEND_SMS denied, send asks the current activity for the permission instead of
        // sending.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        call(sms, "send", "01012345678", "hi");
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The host's SMS service (a device with telephony): Robolectric has none.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            // The proxy only supplies asBinder, which is enough for the service to be registered
            // and looked up.
            public IBinder asBinder() {
                return new Binder();
            }
        }));
        ShadowServiceManager.setServiceAvailability("isms", true);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // The receiver must be registered before sending, or the sent-result broadcast would emit
        // nothing.
        call(sms, "registerSMSSenderReceiver");
        // 200 characters exceed one SMS, so the text is split into two parts, each with its own
        // sent intent.
        String text = "x".repeat(200);
        call(sms, "send", "01012345678", text);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("01012345678", sent.getDestinationAddress());
        assertEquals(text, String.join("", sent.getParts()));
        List<PendingIntent> sentIntents = sent.getSentIntents();
        assertEquals(2, sentIntents.size());

        // Firing the first part's sent intent with RESULT_OK, then running the looper, delivers
        // the broadcast that emits send=true.
        sentIntents.get(0).send(app, Activity.RESULT_OK, null);
        idle(0);
        assertEquals(List.of("DAMOA_SMS_SEND_RESULT {send=true}"), events());
    }
}
