/*
 * Holds process-wide tracking state in one shared instance: identifiers, the common request
 * parameters, the sampling bucket, the session id and the request headers. init must run first; it
 * fills the lateinit fields, hashes the Android ID into the device id, derives the sampling bucket
 * and starts a session. fetchAppSetId and updateAdid later add identifiers to params.
 * fetchAppSetId calls its completion whether the id arrives, the lookup fails, Play services are
 * unavailable or the AppSet class is absent. getParams, headers and collectorUrl build what each
 * request sends.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.min

class TrackerCore {
    lateinit var appId: String
    lateinit var corp: String
    lateinit var serviceName: String
    lateinit var loggingOptions: Set<CollectOption>
    lateinit var samplingInfo: SamplingConfig
    lateinit var userAgent: String
    lateinit var appContext: Context
    lateinit var deviceInfo: DeviceInfo
    var phase: BuildMode = BuildMode.RELEASE
    var deviceId: String = ""
    var sessionId: String = ""
    var adid: String = ""
    /**
     * Parameters sent with every request; a concurrent map because writers such as updateAdid run
     * on worker threads while others read.
     */
    val params: MutableMap<String, Any> = ConcurrentHashMap()
    /**
     * Merged in only by getParams(true); on a key found in both maps the params value wins, since
     * the right-hand map of + overrides.
     */
    val extraParams: MutableMap<String, Any> = ConcurrentHashMap()
    /**
     * Always true here; the companion also reads it to choose the collector URLs.
     */
    val productionMode: Boolean = true

    val collectorUrl: String
        get() {
            // Before init the app id is unset, so only the base URL is returned rather than
            // throwing. The system property "ntracker.collector.url" replaces the base URL.
            return (System.getProperty("ntracker.collector.url") ?: if (phase == BuildMode.DEBUG) stagingUrl else productionUrl).plus(if (this::appId.isInitialized) appId else "")
        }

    /**
     * Must run before anything reads the lateinit fields (shouldSample, updateAdid, userAgent,
     * headers); calling it again reassigns them all and starts a new session.
     */
    fun init(context: Context, appId: String, loggingOptions: Set<CollectOption>, phase: BuildMode) {
        this.deviceInfo = DeviceInfo(context)
        this.appContext = context
        this.appId = appId
        corp = "external"
        this.serviceName = "ntracker"
        this.loggingOptions = loggingOptions
        this.phase = phase
        // A null Android ID makes hash() throw inside its own try and return "", which the
        // fallback below replaces.
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).hash()
        if (deviceId.isEmpty()) {
            deviceId = "CLIENT-ID_GENERATION-FAIL"
        }
        // sampling bucket from the last three hex digits of the device id
        val samplingBucket = if (deviceId.isNotEmpty()) {
            try {
                // Example: an id ending in "1f4" parses to 500, and 500 % 100 gives bucket 0; a
                // parsed id always gives a bucket in 0..99.
                deviceId.takeLast(3).toInt(16) % 100
            } catch (e: RuntimeException) {
                // The fallback id ends in non-hex letters, so parsing throws and the bucket
                // becomes Int.MAX_VALUE, which shouldSample never admits.
                Int.MAX_VALUE
            }
        } else {
            Int.MAX_VALUE
        }
        samplingInfo = SamplingConfig(samplingBucket)
        userAgent = "nApps (Android ${deviceInfo.osVersion}; ${Build.MANUFACTURER} ${deviceInfo.model}; $appId; ${deviceInfo.versionName})"
        params.apply {
            set("ni", deviceId)
            set("ssaid", deviceInfo.androidId)
        }
        // Sets sessionId and restarts the heartbeat count and elapsed-time base.
        resetSession()
    }

    /**
     * A per-event rule, or 100 when none, is capped by samplingRate, and the event is kept only
     * when the bucket is below that cap. Example: bucket 42, rule 50, rate 30 gives a cap of 30,
     * and 42 < 30 is false, so the event is dropped.
     */
    fun shouldSample(eventType: String): Boolean {
        return with (samplingInfo) {
            samplingBucket < min(samplingRules[eventType] ?: 100, samplingRate)
        }
    }

    fun fetchAppSetId(complete: ServiceInitAction) {
        try {
            // Probing the class first lets the catch below skip AppSet when the library is absent.
            Class.forName("com.google.android.gms.appset.AppSet")
            val apiAvailability = GoogleApiAvailability.getInstance()
            var result = apiAvailability.isGooglePlayServicesAvailable(appContext)

            if (result == ConnectionResult.SUCCESS) {
                val client = AppSet.getClient(appContext)
                val appSetIdInfo = client.appSetIdInfo

                appSetIdInfo.addOnSuccessListener { idInfo ->
                    params["idfv"] = idInfo.id
                    "appSetID is ${idInfo.id} (scope: ${if (idInfo.scope == AppSetIdInfo.SCOPE_APP) "APP" else "DEVELOPER"})".also {
                        if (NTrackerLog.debugEnabled) Log.i(lTag, it)
                    }
                    // Runs after idfv is stored, so the completion sees it in params.
                    complete.invoke()
                }.addOnFailureListener {
                    if (NTrackerLog.debugEnabled) {
                        Log.i(lTag, "appSetID update failed.")
                    }
                    complete.invoke()
                }
            } else {
                complete.invoke()
            }
        } catch (e: ClassNotFoundException) {
            complete.invoke()
        }
    }

    /**
     * With includeExtra false it returns the live params map itself; with true it returns a new
     * merged copy.
     */
    @Synchronized
    fun getParams(includeExtra: Boolean): Map<String, Any> {
        return if (includeExtra) (extraParams + params) else params
    }

    private val startTimeMillis = System.currentTimeMillis()
    var startElapsedRealtime = SystemClock.elapsedRealtime()
    val heartbeatCounter = AtomicInteger(0)
    private val lock = Guard()

    fun resetSession() {
        heartbeatCounter.set(0)
        startElapsedRealtime = SystemClock.elapsedRealtime()
        // start time in seconds (base 32) followed by elapsed seconds padded to five base-32 digits
        val baseTime = (startTimeMillis / 1000).toString(32)
        // 0x1FFFFFF is 32^5 - 1, the largest value with five base-32 digits. Example: 100 seconds
        // gives "34" (3×32 + 4), padded to "00034".
        val elapsedSeconds =
            min(abs((System.currentTimeMillis() - startTimeMillis) / 1000), 0x1FFFFFF).toString(32)
        sessionId = "$baseTime${elapsedSeconds.padStart(5, '0')}"
    }

    fun updateAdid() {
        // On the main thread it logs and returns, leaving adid and params unchanged.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(lTag, "'UpdateADID' Must be called from Worker Thread!!")
            return
        }
        if(!loggingOptions.contains(CollectOption.DISABLE_ADID)) {
            val info = AdvertisingIdClient.fetchAdvertisingId(appContext)
            // A null result stores an empty string both in adid and under "adid".
            adid = info?.id ?: ""
            params["adid"] = adid
            "ADID is $adid".also { if (NTrackerLog.debugEnabled) Log.d(lTag, it) }
        }
    }

    class Guard

    companion object {
        @JvmField
        val instance = TrackerCore()
        /**
         * Reads instance, so instance must stay declared above these URLs; companion properties
         * initialize in declaration order.
         */
        private val productionUrl = if (instance.productionMode) "https://ads-collector.example/nlog/sdk/v1/" else "https://tracker-collector.example/nlog/sdk/v1/"
        private val stagingUrl = if (instance.productionMode) "https://ads-collector-stg.example/nlog/sdk/v1/" else "https://tracker-collector-stg.example/nlog/sdk/v1/"
        private const val lTag = "NTracker.l"
    }

    val connectionHeaderName = "Connection"
    val userAgentHeaderName = "User-Agent"

    /** A new map on each read: the request adds its own headers to it. */
    val headers: MutableMap<String, String>
        get() = mutableMapOf(connectionHeaderName to "close", userAgentHeaderName to userAgent)

    /**
     * Static accessor to the same shared instance, reachable from Java as InstanceHolder.get().
     */
    object InstanceHolder {
        @JvmStatic
        fun get(): TrackerCore {
            return instance
        }
    }
}

/** Hex SHA-256 of the string, or "" when there is none. */
private fun String?.hash(): String = try {
    // "%02x" keeps leading zeros, so any non-null input yields exactly 64 hex characters.
    MessageDigest.getInstance("SHA-256").digest(this!!.toByteArray()).joinToString("") { "%02x".format(it) }
} catch (e: Exception) {
    ""
}
