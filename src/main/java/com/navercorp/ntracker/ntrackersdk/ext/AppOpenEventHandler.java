package com.navercorp.ntracker.ntrackersdk.ext;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class AppOpenEventHandler implements InstallReferrerFetcher.InstallReferrerCallback {
   public AppOpenEventHandler(TrackerCore tracker) {
      this.tracker = tracker;
   }

   public final TrackerCore tracker;

   @Override
   public final void onResult(InstallReferrerFetcher.InstallReferrerInfo info) {
      TrackerCore tracker = this.tracker;
      // Nothing is built or sent unless app_open passes sampling.
      if (tracker.shouldSample("app_open")) {
         String url;
         // A null referrer gives no url and zero click and install times.
         if (info != null) {
            url = info.url;
         } else {
            url = null;
         }

         long clickTime;
         if (info != null) {
            clickTime = info.clickTime;
         } else {
            clickTime = 0L;
         }

         long installTime;
         if (info != null) {
            installTime = info.installTime;
         } else {
            installTime = 0L;
         }

         Dispatcher dispatcher = Dispatcher.instance;
         // With no dispatcher the event is dropped, not queued.
         if (dispatcher != null) {
            Object sequenceCounter = NLogEvent.sequenceCounter;
            DeviceInfo deviceInfo = TrackerCore.instance.getDeviceInfo();
            // The install referrer entry is left out when no referrer url is known
            Map map = MapsKt.toMap(CollectionsKt.listOfNotNull(new Pair[]{TuplesKt.to("type", "app_open"), TuplesKt.to("nlog_send_type", 1), TuplesKt.to("storage_size", deviceInfo.externalStorageSize), TuplesKt.to("last_boot_ts", deviceInfo.lastBootTime), TuplesKt.to("build", deviceInfo.appBuildVersionCode), TuplesKt.to("bundle_id", deviceInfo.bundleId), url != null ? TuplesKt.to("install_ref", MapsKt.mapOf(new Pair[]{TuplesKt.to("url", url), TuplesKt.to("click_ts", clickTime), TuplesKt.to("install_ts", installTime)})) : null}));
            Dispatcher.dispatch(dispatcher, new NLogEvent(tracker, map, null, false, false, 252));
         }

      }
   }
}
