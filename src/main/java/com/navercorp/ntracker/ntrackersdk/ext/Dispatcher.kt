/*
 * Sends tracking events through a single shared Dispatcher that is built once by a synchronized
 * static setup. initialize stores the application context and shared preferences in Preferences
 * and validates the app ID. It then configures TrackerCore and creates the Dispatcher, whose
 * constructor builds an EventDelivery and a HeartbeatSender aimed at TrackerCore's collector URL,
 * plus an EventDispatcher that wraps the delivery. sendConversion and stop build NLogEvent
 * payloads from TrackerCore state and preference values and pass them to dispatch, which offers
 * them to the EventDispatcher. The nullable instance field is the shared state that every sending
 * path checks.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.navercorp.ntracker.ntrackersdk.ext.NTrackerLog.logDebug
import com.navercorp.ntracker.ntrackersdk.ext.NTrackerLog.logInfo
import com.navercorp.ntracker.ntrackersdk.ext.NTrackerLog.logWarn
import java.util.Locale
import java.util.UUID

class Dispatcher(context: Context, transformer: EventTransformer) {
    /**
     * Built in a run block so the collector URL can be logged first; it reads
     * TrackerCore.instance, so TrackerCore must already be initialized when a Dispatcher is
     * constructed.
     */
    val delivery: EventDelivery = run {
        val collectorUrl = TrackerCore.instance.collectorUrl
        logInfo("using collector $collectorUrl")
        EventDelivery(context, collectorUrl, transformer)
    }

    /**
     * Reads the collector URL a second time and uses the same transformer as delivery.
     */
    val heartbeatSender: HeartbeatSender = HeartbeatSender(context, TrackerCore.instance.collectorUrl, transformer)

    /**
     * Property initializers run in declaration order, so delivery already exists when it is passed
     * here.
     */
    val dispatcher: EventDispatcher = EventDispatcher(context, delivery)

    ///////////////////////////////////////////////////////////////////////////
    // handling async feature
    fun dispatch(payload: NLogEvent) {
        // An exception thrown by offer is logged and swallowed, so the caller never sees it and
        // that event is lost.
        try {
            dispatcher.offer(payload)
        } catch (t: Exception) {
            Log.e("NTracker.$TAG", "failed to offer event to dispatcher.", t)
        }
    }

    companion object {

        val TAG: String = Dispatcher::class.java.simpleName

        @JvmField
        var instance: Dispatcher? = null

        val isInitialized get() = instance != null

        ///////////////////////////////////////////////////////////////////////////
        // initialize
        @JvmStatic
        @Synchronized
        fun initialize(context: Context?, appID: String, phase: BuildMode, loggingOptions: Set<CollectOption>) {
            // A null context returns before Preferences is touched, so later preference reads have
            // nothing to use.
            if (context == null) {
                Log.e("NTracker.$TAG", "NTracker initialize fail. Context is null.")
                return
            }
            // Preferences gets the application context and preferences before the
            // already-initialized check, so a repeated call refreshes them but builds nothing new.
            val appContext = context.applicationContext ?: return
            Preferences.appContext = appContext
            Preferences.sharedPreferences = appContext.getSharedPreferences("NTracker_SharedPreference", Context.MODE_PRIVATE)
            if (isInitialized) {
                logDebug("NTracker is already initialized.")
                return
            }
            // Used only in the startup log banner.
            val corpStr = if (TrackerCore.instance.productionMode) "external" else "internal"
            logInfo("-- NTracker SDK Info ------------")
            logInfo("- version : 2.0.0 ($corpStr)")
            logInfo("- appID :  $appID (corp: external, service: ntracker)")
            val phaseStr = when (phase) {
                BuildMode.DEBUG -> "debug"
                BuildMode.RELEASE -> "release"
            }
            logInfo("- phase : $phaseStr")
            logInfo("- network : default")
            logInfo("---------------------------------")
            // These two options are only logged here; the full set goes to TrackerCore.init, and
            // stop later reads DISABLE_APP_LIFECYCLE back from TrackerCore.
            if (loggingOptions.contains(CollectOption.DISABLE_APP_LIFECYCLE)) {
                logWarn("DISABLE_APP_LIFECYCLE")
            }
            if (loggingOptions.contains(CollectOption.DISABLE_ADID)) {
                logWarn("DISABLE_ADID")
            }
            // blank means nothing left after trimming control characters and spaces
            if (appID.trim { it <= ' ' }.isEmpty()) {
                Log.e("NTracker.$TAG", "NTracker initialize fail. Service ID is invalid.")
                return
            }
            if (appID.isEmpty()) {
                Log.e("NTracker.$TAG", "NTracker initialize fail. Service ID is empty.")
                return
            }
            // The limit is inclusive: a 100-character ID passes and a 101-character ID is
            // rejected.
            if (appID.length > 100) {
                Log.e("NTracker.$TAG", "NTracker initialize fail. Service ID exceeds 100 characters.")
                return
            }
            // The order matters: TrackerCore is set up before the Dispatcher reads its collector URL.
            // Any failure resets instance to null, so isInitialized stays false.
            try {
                TrackerCore.instance.init(appContext, appID,  loggingOptions, phase)
                instance = Dispatcher(appContext, HttpNetworkClient())
                // Runs after instance is assigned, so if it throws, the catch still clears
                // instance.
                TrackerCore.instance.fetchAppSetId(ServiceInitAction(appContext, TrackerCore.instance))
            } catch (e: Exception) {
                Log.e("NTracker.$TAG", "NTracker initialization is failed. : ${e.message}")
                instance = null
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        // stopping
        @Synchronized
        fun stop(activityName: String) {
            // A session_end event is sent only when it is sampled and lifecycle collection is
            // enabled, and the heartbeat is then stopped. Any exception is logged, and "stopped"
            // is still logged.
            logInfo("STOP NTracker : activity=${activityName}")
            try {
                if (TrackerCore.instance.productionMode) {
                    // The first-ADID conversion goes through sendConversion, which does nothing
                    // when the SDK is not initialized or the event is not sampled.
                    trackFirstAdid()
                }

                if (TrackerCore.instance.shouldSample("session_end") && !TrackerCore.instance.loggingOptions.contains(CollectOption.DISABLE_APP_LIFECYCLE)) {
                    // Integer division truncates to whole seconds, so 125,900 ms since start gives
                    // 125.
                    val sessionDuration: Long = (SystemClock.elapsedRealtime() - TrackerCore.instance.startElapsedRealtime) / 1000
                    // If instance is null, no event is sent even though the duration was computed.
                    instance?.let {
                        val heartbeatCnt = TrackerCore.instance.heartbeatCounter.get()
                        val params = mapOf(
                            "type" to "session_end",
                            "nlog_send_type" to 1,
                            "heartbeat_cnt" to heartbeatCnt,
                            "session_duration" to sessionDuration,
                            "screen_name" to activityName
                        )
                        it.dispatch(NLogEvent(TrackerCore.instance, params))
                    }
                }
                instance?.heartbeatSender?.stopHeartbeat()
            } catch (t: Exception) {
                Log.e("NTracker.$TAG", "failed to stop NTracker. ", t)
            }
            logInfo("NTracker is stopped.")
        }
        fun trackFirstAdid() {
            // This is a one-time flag. It is set only when the adid is non-empty, so an empty adid
            // is checked again on a later stop. The flag is written whether or not sendConversion
            // dispatched anything.
            if (Preferences.sharedPreferences.getBoolean("NTracker_ADID_Collected", false)) {
                // adid already collected.
                return
            }
            if (TrackerCore.instance.adid.isNotEmpty()) {
                sendConversion("app_first_adid",null)
                val editor = Preferences.sharedPreferences.edit()
                editor.putBoolean("NTracker_ADID_Collected", true)
                // commit writes synchronously on the calling thread.
                editor.commit()
            }
        }


        ///////////////////////////////////////////////////////////////////////////
        // sendConversion
        /**
         * 전환 로그를 전송하는 기능
         * @param name The conversion type of the event
         * @param params A map of additional parameters to include with the event
         */
        @JvmStatic
        fun sendConversion(name: String, params: Map<String, Any>?) {
            // Returns silently, apart from the log line, before initialize succeeds.
            if (!isInitialized) {
                Log.e("NTracker.$TAG", "NTrackerExt not initialized, failed to send Log. ($name)")
                return
            }
            if (!TrackerCore.instance.shouldSample(name)) {
                return
            }
            val gfaClickId = Preferences.sharedPreferences.getString("NTracker_GFA_Click_ID", null)
            val saClickId = Preferences.sharedPreferences.getString("NTracker_SA_Click_ID", null)
            // Only non-empty click IDs are included. For example, gfa "abc" with an empty sa gives
            // {gfa_click_id=abc}, and both empty gives null.
            val attribution = if (gfaClickId.isNullOrEmpty() && saClickId.isNullOrEmpty()) {
                null
            } else {
                listOfNotNull(
                    ("gfa_click_id" to gfaClickId).takeIf { !gfaClickId.isNullOrEmpty() },
                    ("sa_click_id" to saClickId).takeIf { !saClickId.isNullOrEmpty() }
                ).toMap()
            }
            // takeIf turns the attribution pair into null when there is nothing to send, and
            // listOfNotNull then drops it.
            val logParams = listOfNotNull<Pair<String, Any?>>(
                "evt_ts" to System.currentTimeMillis(),
                "evt_key" to UUID.randomUUID().toString().lowercase(Locale.ROOT),
                "evt_source" to "ntracker",
                "type" to "custom.conversion",
                "conv_type" to name,
                ("attribution_info" to attribution).takeIf { !attribution.isNullOrEmpty() }
            ).toMap()

            // Map.plus lets the right-hand entries win, so a caller key such as "type" or "evt_ts"
            // is overwritten by the SDK value. For example, {type=x, price=3} becomes
            // type=custom.conversion with price kept.
            val updatedParams = params?.plus(logParams) ?: logParams
            val payload = NLogEvent(
                TrackerCore.instance,
                updatedParams,
                mapOf("na.site_id" to TrackerCore.instance.appId)
            )
            // The safe call lets a concurrent reset of instance skip sending instead of throwing.
            instance?.dispatch(payload)
        }
    }
}
