/*
 * Wraps android.util.Log with tags prefixed "NTracker.". Debug messages are printed only while
 * debugEnabled is set, but info, warning and error messages are always logged.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.util.Log

object NTrackerLog {

    /**
     * False by default, so logDebug and d print nothing until it is set.
     */
    var debugEnabled = false

    fun logDebug(msg: String) {
        if (!debugEnabled) {
            return
        }

        Log.d("NTracker.d0", msg)
    }

    fun logDebug(tag: String?, msg: String) {
        if (!debugEnabled) {
            return
        }

        Log.d("NTracker.$tag", msg)
    }

    fun logInfo(msg: String) {
        Log.i("NTracker.w", msg)
    }

    fun logWarn(msg: String) {
        Log.w("NTracker.w", msg)
    }

    fun d(tag: String?, msg: String) = logDebug(tag, msg)

    fun i(tag: String?, msg: String) {
        Log.i("NTracker.$tag", msg)
    }

    fun w(tag: String?, msg: String, t: Throwable) {
        Log.w("NTracker.$tag", msg, t)
    }

    /**
     * t defaults to null, so the message is logged without a stack trace.
     */
    fun e(tag: String?, msg: String, t: Throwable? = null) {
        Log.e("NTracker.$tag", msg, t)
    }

}
