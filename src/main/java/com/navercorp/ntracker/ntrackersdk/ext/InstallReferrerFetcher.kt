/*
 * Reports the install referrer to a callback: from values cached in preferences when a fetch time
 * was saved, otherwise by opening an InstallReferrerClient connection handled by ReferrerListener.
 * The callback gets null when the referrer library is not on the classpath, the context is null,
 * the cached values are incomplete, or starting the connection throws.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient

object InstallReferrerFetcher {
    const val TAG: String = "n"

    /**
     * Equality and hashing cover all three fields, so two infos with the same referrer and
     * timestamps are interchangeable as map keys.
     */
    class InstallReferrerInfo(
        val referrer: String,
        val clickTimeStamp: Long,
        val installTimestamp: Long
    ) {

        override fun toString(): String {
            return "InstallReferrerInfo(referrer=$referrer, clickTimeStamp=$clickTimeStamp, installTimestamp=$installTimestamp)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is InstallReferrerInfo) {
                return false
            }
            if (this.referrer != other.referrer) {
                return false
            }
            if (this.clickTimeStamp != other.clickTimeStamp) {
                return false
            }
            if (this.installTimestamp != other.installTimestamp) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            var hash: Int = referrer.hashCode()
            // Combines fields with the usual 31 multiplier: referrer hash first, then click time,
            // then install time.
            hash = 31 * hash + clickTimeStamp.hashCode()
            hash = 31 * hash + installTimestamp.hashCode()
            return hash
        }
    }

    interface InstallReferrerCallback {
        fun onResult(info: InstallReferrerInfo?)
    }

    fun fetchInstallReferrer(context: Context?, callback: InstallReferrerCallback) {
        try {
            // Checking by name first means a missing optional dependency gives a null result
            // instead of a class-loading error at the client call below.
            Class.forName("com.android.installreferrer.api.InstallReferrerClient")
        } catch (exception: ClassNotFoundException) {
            callback.onResult(null)
            return
        }

        if (context == null) {
            callback.onResult(null)
            return
        }

        val fetchTime = Preferences.sharedPreferences
            .getLong("NTracker_InstallReferrer_FetchTime", 0)
        // A saved fetch time above zero means no new connection is made, even when the cached
        // values turn out incomplete.
        if (fetchTime > 0) {
            NTrackerLog.logDebug(TAG, "install referrer already fetched")
            val referrer = Preferences.sharedPreferences
                .getString("NTracker_InstallReferrer_URL", "") ?: ""
            val clickTime = Preferences.sharedPreferences
                .getLong("NTracker_InstallReferrer_Click_Time", 0)
            val installTime = Preferences.sharedPreferences
                .getLong("NTracker_InstallReferrer_Install_Time", 0)
            // Example: a cached click time of 0 or an empty referrer gives null, and because
            // fetchTime is set, every later call returns null too.
            if (referrer.isNotEmpty() && clickTime > 0 && installTime > 0) {
                callback.onResult(InstallReferrerInfo(referrer, clickTime, installTime))
            } else {
                callback.onResult(null)
            }
            return
        }

        try {
            val ref = InstallReferrerClient.newBuilder(context).build()
            // The client is passed to the listener so it can reach it once the connection completes.
            ref.startConnection(ReferrerListener(ref, callback))
        } catch (e: Exception) {
            // This tag lacks the "NTracker." prefix that NTrackerLog adds to its tags.
            Log.e(TAG, "Install referrer fetch fail.")
            e.printStackTrace()
            callback.onResult(null)
        }
    }
}
