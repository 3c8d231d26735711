package com.galbenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.navercorp.ntracker.ntrackersdk.ext.Dispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.ixmerio.sdk.IxmeRio;

/**
 * The app as JS sees it: MainActivity started through the manifest's MainApplication, the native
 * modules its packages created, called the way the bridge calls them (by name, private ones too),
 * with the promises they resolve and the events they emit (MainApplication runs as
 * TestMainApplication, with the tracker's collector on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReactHostTest {
    protected Application app;
    protected Activity activity;
    protected ReactApplicationContext react;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // The React context is read only after MainActivity is set up, as the current context of
        // the host's instance manager.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        react = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /** What ends with the app's process: the tracker's threads, and the SDKs' state kept in statics. */
    @After
    public void processEnds() {
        // The tracker's executors are shut down so that no thread outlives this test and delivers
        // into the next one. The executor can be null when the tracker never got that far.
        Dispatcher tracker = Dispatcher.instance;
        if (tracker != null && tracker.getDelivery().getExecutor() != null) {
            tracker.getDelivery().getExecutor().shutdownNow();
            tracker.getDispatcher().getDispatcherExecutor().shutdownNow();
        }
        // Statics are cleared so the next test's app initialises the SDKs afresh.
        Dispatcher.instance = null;
        IxmeRio.activityLifecycleCallbacks = null;
        // TestMainApplication starts a new collector on every onCreate, so each one is stopped
        // here.
        TestMainApplication.collector.stop();
    }

    protected <T extends NativeModule> T module(Class<T> type) {
        return react.getNativeModule(type);
    }

    /** Calls the module's @ReactMethod of that name with the arguments JS passed. */
    protected static Object call(NativeModule module, String name, Object... args) throws Exception {
        // The first declared method with that name wins, so overloads are not told apart. The
        // arguments must match its parameters in number and type. A throw inside the method
        // arrives wrapped in InvocationTargetException.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                method.setAccessible(true);
                return method.invoke(module, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a @ReactMethod whose last parameter is a Promise; returns what it resolved with. */
    protected static Object resolve(NativeModule module, String name, Object... args) throws Exception {
        Promise promise = new Promise();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        // The promise goes last, where the bridge puts it.
        all[args.length] = promise;
        call(module, name, all);
        // Fails if the method rejected, or had not resolved by the time it returned.
        assertTrue(name + " resolved", promise.isResolved());
        return promise.getValue();
    }

    /** The events emitted to JS so far, as "name data". */
    protected List<String> events() {
        List<String> events = new ArrayList<>();
        for (Object[] call : react.getJSCalls()) {
            // call[0] is the event name and call[1] its data.
            events.add(call[0] + " " + call[1]);
        }
        return events;
    }

    protected static void idle(long millis) {
        // Advances the paused main looper's clock by that much and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits up to 10 s for what another thread (a server, a call in flight) brings about. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make 10 s. The final assert checks the condition once more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
