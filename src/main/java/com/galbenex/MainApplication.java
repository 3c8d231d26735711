package com.galbenex;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.galbenex.custom_package.DamoaPackage;
import com.galbenex.custom_package.KakaoPackage;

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
        // Before the first activity starts: IxmeRio.init(this) and the tracker's initialisation go
        // here (the tracker's lifecycle tracker counts activities from the first one).
    }
}
