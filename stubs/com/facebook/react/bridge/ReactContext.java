// Stand-in for React Native's ReactContext: the app's context as the native modules see it. With no
// JS runtime here, the calls modules make to JS modules (events emitted) are logged and kept in
// order, where the host can read them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<Object[]> jsCalls = Collections.synchronizedList(new ArrayList<>());
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // New proxy per call; React Native caches one per interface.
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    Object[] call = args == null ? new Object[0] : args;
                    Log.i("ReactNative", "to JS " + jsInterface.getSimpleName() + "." + method.getName() + Arrays.toString(call));
                    jsCalls.add(call);
                    return null;
                }));
    }

    /** The arguments of every call made to a JS module, oldest first (for an event: name, data). */
    public List<Object[]> getJSCalls() {
        return jsCalls;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Only stores the activity; React Native also notifies lifecycle listeners.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostDestroy() {
        currentActivity = null;
    }

    public void registerNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }
}
