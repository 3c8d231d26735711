/*
 * Registers native modules with the React Native bridge: the host passes the application context
 * to createNativeModules, which hands it to each of six modules; no view managers are contributed.
 */
package com.galbenex.custom_package;

import com.jalroLia.JalroLiaModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.galbenex.custom_module.DamoaInitializationCheckerModule;
import com.galbenex.custom_module.DamoaLiveModule;
import com.galbenex.custom_module.DamoaSMSSender;
import com.galbenex.custom_module.DamoaUtils;
import com.galbenex.custom_module.Ntracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DamoaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // Creates fresh module instances on every call; the explicit NativeModule type argument
        // makes the fixed-size list match the declared return type.
        return Arrays.<NativeModule>asList(
                new DamoaInitializationCheckerModule(reactApplicationContext),
                new DamoaUtils(reactApplicationContext),
                new DamoaLiveModule(reactApplicationContext),
                new DamoaSMSSender(reactApplicationContext),
                new Ntracker(reactApplicationContext),
                new JalroLiaModule(reactApplicationContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        // The empty list is immutable, so no view managers are added.
        return Collections.emptyList();
    }
}
