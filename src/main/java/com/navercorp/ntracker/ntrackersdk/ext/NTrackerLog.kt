package com.navercorp.ntracker.ntrackersdk.ext

import android.util.Log

/**
 * Debug output is gated by debugEnabled, while info output is always written.
 */
object NTrackerLog {

    var debugEnabled = false

    fun logDebug(msg: String) {
        if (!debugEnabled) {
            return
        }

        Log.d("NTracker.d0", msg)
    }

    fun logDebug(tag: String, msg: String) {
        if (!debugEnabled) {
            return
        }

        Log.d("NTracker.$tag", msg)
    }

    fun logInfo(msg: String) {
        Log.i("NTracker.w", msg)
    }

}
