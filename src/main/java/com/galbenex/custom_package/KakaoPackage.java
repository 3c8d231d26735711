/*
 * Exposes the single KakaoPixelModule to React Native, built from the context the host passes in,
 * and supplies no view managers.
 */
package com.galbenex.custom_package;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.galbenex.custom_module.KakaoPixelModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KakaoPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // Arrays.asList gives a fixed-size one-element list; a fresh module is created each time
        // this is called.
        return Arrays.<NativeModule>asList(new KakaoPixelModule(context));
    }


}
