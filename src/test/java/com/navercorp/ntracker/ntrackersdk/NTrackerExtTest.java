/*
 * Each test gives the host an ANDROID_ID, starts a TrackerCollector on a free loopback port and
 * passes its address to the tracker through the ntracker.collector.url system property;
 * collectorAnswering swaps in a MockWebServer whose answers the test chooses. init and start stand
 * for MainApplication and the first activity, and restart stands for a new process: processEnds
 * stops the tracker's executors and callbacks, while its shared preferences and SQLite database
 * stay for the next init. Assertions read every batch the active server received, parse the event
 * envelopes, and poll with await while idling the main looper.
 */
package com.navercorp.ntracker.ntrackersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.galbenex.custom_module.Ntracker;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.navercorp.ntracker.ntrackersdk.ext.Dispatcher;
import com.navercorp.ntracker.ntrackersdk.ext.TrackerCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.TrackerCollector;
import standin.TrackerCollector.Batch;

/**
 * The tracker as the app runs it: initialised before the first activity (as MainApplication does),
 * conversions from the Ntracker React module, and the batches that reach the collector.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NTrackerExtTest {
    /**
     * The system property through which the tests give the tracker its collector address; tearDown
     * clears it so one test's server does not carry over to the next.
     */
    private static final String URL = "ntracker.collector.url";
    private static final String VENDING = "com.android.vending";
    private static final String AD_ID = "com.google.android.gms.ads.identifier.service.START";
    private static final String REFERRER = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private Application app;
    private TrackerCollector collector;
    private MockWebServer mock;
    /**
     * MockWebServer records requests on its own threads while the test thread reads them, hence
     * the synchronized list; received() reads a copy.
     */
    private final List<Batch> mockBatches = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before init because the tracker's initialisation reads the ANDROID_ID, which
        // Robolectric lacks until one is set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2b1a0e9d8c7b");
        collector = TrackerCollector.start(0);
        System.setProperty(URL, collector.url());
    }

    @After
    public void tearDown() throws Exception {
        // The tracker's threads are stopped first, so none is still sending when its collector
        // goes away.
        processEnds();
        collector.stop();
        if (mock != null) {
            mock.shutdown();
        }
        System.clearProperty(URL);
    }

    @Test
    public void theFirstStartSendsFirstOpenAndOpenTheNextOnlyOpen() throws Exception {
        init();
        start();
        // The first start of an install sends app_first_open and app_open; after restart the
        // stored state survives, so only app_open follows.
        await(() -> opens().size() == 2);
        assertEquals(List.of("app_first_open", "app_open"), opens());
        restart();
        start();
        await(() -> opens().size() == 3);
        assertEquals(List.of("app_first_open", "app_open", "app_open"), opens());
    }

    @Test
    public void aSessionStartsAndEndsWithAHeartbeatWhoseAnswerSamplesTheNextStart() throws Exception {
        // Heartbeats are answered with a sampling rate of 0 and every other batch with an empty
        // body.
        collectorAnswering((path, body) -> new MockResponse().setBody(path.endsWith("/heartbeat") ? "{\"samplingRate\":0,\"samplingInfos\":[]}" : ""));
        init();
        ActivityController<Activity> activity = start();
        assertEquals("Activity", evt(await("session_start")).getString("screen_name"));
        await(() -> received().stream().anyMatch(Batch::isHeartbeat));
        activity.pause().stop();
        // One heartbeat was sent during the session, and session_end reports that count.
        assertEquals(1, evt(await("session_end")).getInt("heartbeat_cnt"));
        // The sampling answer only takes effect at the next init: this run still samples purchase,
        // the restarted one no longer does.
        assertTrue(TrackerCore.instance.shouldSample("purchase"));
        restart();
        assertFalse(TrackerCore.instance.shouldSample("purchase"));
    }

    @Test
    public void aHeartbeatAnsweredWithAnErrorKeepsTheStoredSampling() throws Exception {
        // A stored sampling of rate 0 is placed before init; a heartbeat answered with 400 must
        // not replace it, so purchase stays unsampled after restart.
        app.getSharedPreferences("NTracker_SharedPreference", 0).edit()
                .putString("NTracker_SamplingInfo", "{\"samplingRate\":0,\"samplingInfos\":[]}").commit();
        collectorAnswering((path, body) -> new MockResponse().setResponseCode(path.endsWith("/heartbeat") ? 400 : 200)
                .setBody("{\"message\":\"bad request\"}"));
        init();
        start();
        await(() -> received().stream().anyMatch(Batch::isHeartbeat));
        Thread.sleep(500); // the answer is handled on the heartbeat's own thread
        restart();
        assertFalse(TrackerCore.instance.shouldSample("purchase"));
    }

    @Test
    public void eventsKeptInSqliteWhileTheCollectorIsDownArriveWhenItAnswers() throws Exception {
        // The collector is stopped before init, so every delivery fails and the events stay in the
        // database, where 4 rows are awaited.
        collector.stop();
        init();
        start();
        new Ntracker(new ReactApplicationContext(app)).signUp(1000);
        await(() -> rows() == 4); // app_first_open, app_open, session_start, signup
        collector = TrackerCollector.start(0);
        System.setProperty(URL, collector.url());
        restart();
        start();
        // After restart with a live collector, the stored signup arrives marked with one retry,
        // and the table then empties.
        assertEquals(1, evt(await("signup")).getInt("nlog_retry"));
        await(() -> rows() == 0);
    }

    @Test
    public void aBadRequestDropsTheBatchAServerErrorKeepsIt() throws Exception {
        int[] signups = {0};
        // Any batch with a cart is answered 400 and only the first signup batch 500, later ones
        // 200; so cart arrives once (dropped) and signup twice (kept and resent). count sees both
        // because every request is recorded, whatever its answer.
        collectorAnswering((path, body) -> new MockResponse().setResponseCode(body.contains("\"cart\"") ? 400
                : body.contains("\"signup\"") && signups[0]++ == 0 ? 500 : 200));
        init();
        start();
        await("session_start");
        Ntracker ntracker = new Ntracker(new ReactApplicationContext(app));
        ntracker.addToCart(100, JavaOnlyArray.of(), JavaOnlyArray.of(), JavaOnlyArray.of(), JavaOnlyArray.of());
        await("cart");
        ntracker.signUp(0);
        await(() -> count("signup") == 2);
        assertEquals(1, count("cart"));
    }

    @Test
    public void aConversionThatCannotBeSerializedDoesNotStopTheOnesAfterIt() throws Exception {
        init();
        start();
        Ntracker ntracker = new Ntracker(new ReactApplicationContext(app));
        // JSON has no NaN, so this conversion cannot be serialized; the signup awaited next is the
        // one with amount 0, showing the failed one neither arrived nor stopped it.
        ntracker.signUp(Double.NaN);
        ntracker.signUp(0);
        assertEquals(0, evt(await("signup")).getInt("amount"));
    }

    @Test
    public void clickIdsOfTheInstallReferrerGoIntoTheConversionsAttribution() throws Exception {
        installPlayStore();
        // The advertising id action is made unbindable so that only the install referrer service
        // answers.
        shadowOf(app).declareActionUnbindable(AD_ID);
        ComponentName service = new ComponentName(VENDING, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(REFERRER));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(REFERRER).setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle referrer = new Bundle();
                        // The click ids sit in the referrer's query string, and the assertions
                        // below expect them to come out by name in attribution_info.
                        referrer.putString("install_referrer", "utm_source=ad&gfa_click_id=G1&sa_click_id=S1");
                        referrer.putLong("referrer_click_timestamp_seconds", 1700000000L);
                        referrer.putLong("install_begin_timestamp_seconds", 1700000100L);
                        return referrer;
                    }
                });
        init();
        start();
        new Ntracker(new ReactApplicationContext(app)).signUp(0);
        JSONObject attribution = evt(await("signup")).getJSONObject("attribution_info");
        assertEquals("G1", attribution.getString("gfa_click_id"));
        assertEquals("S1", attribution.getString("sa_click_id"));
    }

    @Test
    public void theAdvertisingIdReachesTheEventsAndIsReportedOnce() throws Exception {
        installPlayStore();
        // The binder answers transaction code 1 with the id string and every other code with the
        // int 0.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AD_ID).setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        reply.writeNoException();
                        if (code == 1) {
                            reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                });
        init();
        ActivityController<Activity> activity = start();
        JSONObject firstAdid = await("app_first_adid");
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", firstAdid.getJSONObject("usr").getString("adid"));
        // Two sessions are run and both session_ends awaited, so the single app_first_adid shows
        // the id was reported once, not once per start.
        activity.pause().stop();
        start().pause().stop();
        await(() -> count("session_end") == 2);
        assertEquals(1, count("app_first_adid"));
    }

    // --- the app as it starts and ends

    private void init() {
        NTrackerExt.initialize(app, "galbenex");
    }

    private static ActivityController<Activity> start() {
        // setup() runs the activity through create, start and resume; each call builds a new
        // activity instance.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** What ends with the app's process: the tracker's threads and callbacks; its stored files stay. */
    private void processEnds() {
        // The executor check covers a tracker that was never initialised or whose dispatcher has
        // no delivery executor yet.
        Dispatcher dispatcher = Dispatcher.instance;
        if (dispatcher != null && dispatcher.getDelivery().getExecutor() != null) {
            dispatcher.getDelivery().getExecutor().shutdownNow();
            dispatcher.getDispatcher().getDispatcherExecutor().shutdownNow();
        }
        // Clearing the singleton makes the next init build a new dispatcher, as a new process
        // would.
        Dispatcher.instance = null;
        ((List<?>) ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks")).clear();
    }

    /**
     * Only in-memory state is dropped; preferences and the SQLite database remain, which the
     * first-open, sampling and retry tests depend on.
     */
    private void restart() {
        processEnds();
        init();
    }

    private void installPlayStore() {
        PackageInfo vending = new PackageInfo();
        vending.packageName = VENDING;
        vending.applicationInfo = new ApplicationInfo();
        vending.applicationInfo.packageName = VENDING;
        vending.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(vending);
    }

    /** Points the tracker at a collector that answers each batch with answer(path, body). */
    private void collectorAnswering(BiFunction<String, String, MockResponse> answer) throws Exception {
        mock = new MockWebServer();
        mock.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is read once here, recorded, and the same path and text are given to
                // the test's answer.
                Batch batch = new Batch(request.getPath(), request.getBody().readUtf8());
                mockBatches.add(batch);
                return answer.apply(batch.path(), batch.body());
            }
        });
        mock.start(InetAddress.getLoopbackAddress(), 0);
        // From now on the tracker sends to the mock, and received() reads its batches instead of
        // the collector's.
        System.setProperty(URL, mock.url("/nlog/sdk/v1/").toString());
    }

    // --- what the collector received

    private List<Batch> received() {
        return mock != null ? new ArrayList<>(mockBatches) : collector.received();
    }

    /** Every event envelope received, in order. */
    private List<JSONObject> envelopes() throws Exception {
        List<JSONObject> envelopes = new ArrayList<>();
        for (Batch batch : received()) {
            JSONArray array = new JSONArray(batch.body());
            // Heartbeat batches are skipped, but their bodies are still parsed, so every body has
            // to be a JSON array.
            for (int i = 0; i < array.length() && !batch.isHeartbeat(); i++) {
                envelopes.add(array.getJSONObject(i));
            }
        }
        return envelopes;
    }

    private static JSONObject evt(JSONObject envelope) throws Exception {
        // Only the first event of each envelope is looked at.
        return envelope.getJSONArray("evts").getJSONObject(0);
    }

    private static String type(JSONObject envelope) throws Exception {
        // Conversions carry conv_type, other events only type; optString falls back to type when
        // conv_type is absent.
        return evt(envelope).optString("conv_type", evt(envelope).getString("type"));
    }

    private int count(String type) throws Exception {
        int n = 0;
        for (JSONObject envelope : envelopes()) {
            // Every received envelope counts, including ones the server answered with an error.
            n += type(envelope).equals(type) ? 1 : 0;
        }
        return n;
    }

    private List<String> opens() throws Exception {
        List<String> opens = new ArrayList<>();
        for (JSONObject envelope : envelopes()) {
            // Matches app_first_open and app_open.
            if (type(envelope).startsWith("app_") && type(envelope).endsWith("open")) {
                opens.add(type(envelope));
            }
        }
        return opens;
    }

    /** The first envelope of that event or conversion type, once it has arrived. */
    private JSONObject await(String type) throws Exception {
        await(() -> count(type) > 0);
        for (JSONObject envelope : envelopes()) {
            if (type(envelope).equals(type)) {
                return envelope;
            }
        }
        throw new AssertionError(type);
    }

    /** Runs the main looper (where bound services answer) until the condition holds, up to 15 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 300 rounds of 50 ms give the 15 s; the looper is idled each round so bound services can
        // answer, and the final assertTrue fails once time runs out.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private int rows() {
        // Before the tracker has written anything the file is absent, which counts as 0 rows.
        File file = app.getDatabasePath("ntracker_ext_log_v1.db");
        if (!file.exists()) {
            return 0;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return (int) DatabaseUtils.queryNumEntries(db, "NTRACKER_EVENTS");
        }
    }
}
