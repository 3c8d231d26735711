// Stand-in for React Native's ReactInstanceManager. No JS bundle runs here: creating the React
// context builds the native modules of every package and keeps the host activity they see as current.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
    private final Context context;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    /**
     * The context and its modules are built at once on the caller's thread, whereas React Native
     * builds its context on a background thread.
     */
    public synchronized void createReactContextInBackground() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            List<NativeModule> modules = reactPackage.createNativeModules(reactContext);
            for (NativeModule module : modules) {
                Log.i("ReactNative", "native module " + module.getName());
            }
            reactContext.registerNativeModules(modules);
        }
        currentReactContext = reactContext;
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity) {
        createReactContextInBackground();
        currentReactContext.onHostResume(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (currentReactContext != null && currentReactContext.getCurrentActivity() == activity) {
            currentReactContext.onHostDestroy();
        }
    }

    /**
     * Only the reference is dropped; the context itself is not destroyed.
     */
    public synchronized void destroy() {
        Log.i("ReactNative", "instance manager destroyed");
        currentReactContext = null;
    }
}
