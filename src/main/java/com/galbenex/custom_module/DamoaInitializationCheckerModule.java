/*
 * Records, in a process-wide static flag, that JS has reported its initialization as done. JS
 * calls complete() over the bridge, native code reads getCompletion(), and the flag only ever
 * moves from false to true.
 */
package com.galbenex.custom_module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class DamoaInitializationCheckerModule extends ReactContextBaseJavaModule {
    private static boolean _isCompletion = false;

    public DamoaInitializationCheckerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DamoaInitializationChecker";
    }

    public static boolean getCompletion() {
        return _isCompletion;
    }

    @ReactMethod
    public void complete() {
        _isCompletion = true;
    }
}
