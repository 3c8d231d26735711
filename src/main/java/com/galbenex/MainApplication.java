package com.galbenex;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.galbenex.custom_package.DamoaPackage;
import com.galbenex.custom_package.KakaoPackage;
import com.navercorp.ntracker.ntrackersdk.NTrackerExt;

import cloud.ixmerio.sdk.IxmeRio;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new DamoaPackage(), new KakaoPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Before the first activity starts: the tracker's lifecycle tracker counts activities from
        // the first one. The tracker's app id is the app's name (the id the app is registered under
        // with the tracker's service is not in this repository).
        IxmeRio.init(this);
        NTrackerExt.initialize(this, "galbenex");
    }
}
