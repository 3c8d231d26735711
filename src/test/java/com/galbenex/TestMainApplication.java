package com.galbenex;

import android.provider.Settings;

import java.io.IOException;
import java.io.UncheckedIOException;

import standin.TrackerCollector;

/**
 * The manifest's MainApplication on this host (Robolectric runs a class named Test&lt;application&gt;
 * in its place): a device always has an ANDROID_ID, which the tracker's initialisation reads, and
 * Robolectric has none until one is set; the tracker's collector is a stand-in on loopback.
 */
public class TestMainApplication extends MainApplication {
    /** The collector of the app's current run. */
    public static TrackerCollector collector;

    @Override
    public void onCreate() {
        // This must come before super.onCreate, where the tracker is initialised and reads it.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2b1a0e9d8c7b");
        try {
            // Port 0 takes any free port.
            collector = TrackerCollector.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set before super.onCreate so that the tracker initialised there sends to this collector.
        System.setProperty("ntracker.collector.url", collector.url());
        super.onCreate();
    }
}
