package com.navercorp.ntracker.ntrackersdk.ext;

public final class AppFirstOpenHandler implements InstallReferrerFetcher.InstallReferrerCallback {

    public final TrackerCore tracker;

    public AppFirstOpenHandler(TrackerCore tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onResult(InstallReferrerFetcher.InstallReferrerInfo installReferrerInfo) {
        // A negative storedFirstOpenTime is taken as a first open, which sends app_first_open before
        // app_open; otherwise only app_open is sent.
        DeviceInfo deviceInfo = this.tracker.getDeviceInfo();
        if (deviceInfo.storedFirstOpenTime < 0L) {
            Dispatcher.sendConversion("app_first_open", null);
        }
        Dispatcher.sendConversion("app_open", null);
    }
}
