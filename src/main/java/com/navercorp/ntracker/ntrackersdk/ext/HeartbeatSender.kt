/*
 * Sends a heartbeat event to url plus "/heartbeat" and stores a successful response body as
 * sampling info in shared preferences. In production mode startHeartbeat sends once on a new
 * thread. Otherwise, unless DISABLE_APP_LIFECYCLE is set, a Timer sends every 60 seconds.
 * stopHeartbeat cancels only that timer.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context
import android.text.TextUtils
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray

class HeartbeatSender(
    val context: Context?,
    val url: String?,
    val transport: EventTransformer?
) {

    var timer: Timer? = null
    val heartbeatPath = "/heartbeat"

    fun sendHeartbeat() {
        val tracker: TrackerCore = TrackerCore.instance
        // The counter is incremented before the network check, so it counts skipped attempts too.
        tracker.heartbeatCounter.incrementAndGet()
        if (!NetworkUtil.isNetworkAvailable(context)) {
            NTrackerLog.logDebug(TAG, "Network is not available. Skip heartbeat.")
            return
        }

        val eventParams = mapOf(
            "type" to "heartbeat",
            "nlog_send_type" to 1
        )
        val array = JSONArray()
        // The event is built directly as a one-element JSON array and sent here, not queued
        // through EventDispatcher.
        val payload = NLogEvent(tracker, eventParams, sendImmediately = true, noSequenceId = true)

        array.put(payload.toJson())
        val content = try {
            array.toString()
        } catch (e: Exception) {
            throw RuntimeException("failed to make content of event request", e)
        }
        NTrackerLog.logDebug(TAG, "send heartbeat request: $content")

        if (TextUtils.isEmpty(content)) {
            Log.e("NTracker.m", "heartbeat send failed : no data")
            return
        }

        val request = HttpRequest(
            url, heartbeatPath, tracker.headers, content
        )

        val response = transport?.transform(request)
        // Any 2xx status counts as success. commit writes synchronously on the calling thread,
        // which is the timer or one-shot thread.
        if (response != null && response.statusCode in 200..299) {
            NTrackerLog.logDebug(TAG, "heartbeat send success!")

            // A null body leaves the stored sampling info unchanged.
            response.responseBody?.also {
                Preferences.sharedPreferences.edit().putString("NTracker_SamplingInfo", it).commit()
            }
        }
        else if (response != null){
            Log.e("NTracker.m", "heartbeat send failed : ${response.errorMessage}")
        }
        else {
            Log.e("NTracker.m", "heartbeat send failed")
        }
    }

    fun startHeartbeat() {
        val tracker: TrackerCore = TrackerCore.instance

        if (tracker.productionMode) {
            Thread {
                sendHeartbeat()
            }.start()
        } else if (tracker.loggingOptions.contains(CollectOption.DISABLE_APP_LIFECYCLE)) {
            NTrackerLog.logDebug(TAG, "heartbeat collect disabled.")
        } else {
            NTrackerLog.logDebug(TAG, "start heartbeat")
            timer = Timer()
            // The first send comes 100 ms after start, then every 60000 ms at a fixed rate on the
            // Timer's own thread.
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    sendHeartbeat()
                }
            }, 100, 1000 * 60)
        }
    }

    fun stopHeartbeat() {
        val tracker: TrackerCore = TrackerCore.instance
        // No timer exists in production mode, so there is nothing to stop.
        if (tracker.productionMode) {
            return
        }

        NTrackerLog.logDebug(TAG, "stop heartbeat")
        timer?.cancel()
        timer = null
    }

    companion object {
        private const val TAG = "m"
    }
}
