/*
 * Builds and sends an app_open event once install referrer data arrives through the callback. The
 * referrer url and the click and install timestamps come from the info, falling back to null and 0
 * when the info is null. Device details are read from the TrackerCore singleton, and the event
 * goes to the shared Dispatcher instance.
 */
package com.navercorp.ntracker.ntrackersdk.ext;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class AppOpenEventHandler implements InstallReferrerFetcher.InstallReferrerCallback {
   public AppOpenEventHandler(TrackerCore tracker) {
      this.tracker = tracker;
   }

   public final TrackerCore tracker;

   @Override
   public final void onResult(InstallReferrerFetcher.InstallReferrerInfo info) {
      // Nothing is built or sent unless sampling admits app_open.
      if (tracker.shouldSample("app_open")) {
         String url;
         if (info != null) {
            url = info.getReferrer();
         } else {
            url = null;
         }

         long clickTime;
         if (info != null) {
            clickTime = info.getClickTimeStamp();
         } else {
            clickTime = 0L;
         }

         long installTime;
         if (info != null) {
            installTime = info.getInstallTimestamp();
         } else {
            installTime = 0L;
         }

         Dispatcher dispatcher = Dispatcher.instance;
         // With no Dispatcher instance yet, the event is dropped and nothing is retried.
         if (dispatcher != null) {
            DeviceInfo deviceInfo = TrackerCore.instance.getDeviceInfo();
            // The install referrer entry is left out when no referrer url is known
            Map<String, Object> map = new LinkedHashMap<>(MapsKt.mapOf(TuplesKt.to("type", "app_open"), TuplesKt.to("nlog_send_type", 1), TuplesKt.to("storage_size", deviceInfo.getTotalStorage()), TuplesKt.to("last_boot_ts", deviceInfo.getBootTime()), TuplesKt.to("build", deviceInfo.getVersionCode()), TuplesKt.to("bundle_id", deviceInfo.getPackageName())));
            if (url != null) {
               map.put("install_ref", MapsKt.mapOf(TuplesKt.to("url", url), TuplesKt.to("click_ts", clickTime), TuplesKt.to("install_ts", installTime)));
            }
            // The NLogEvent takes this handler's tracker, not the TrackerCore.instance used above
            // for device info.
            dispatcher.dispatch(new NLogEvent(tracker, map, null, true, false, null, null, null));
         }

      }
   }
}
