/*
 * Keeps the SDK's persistent state in SharedPreferences: first-open time, install-referrer
 * details, ad click ids and sampling info. appContext and sharedPreferences are lateinit and must
 * be assigned before any method runs, or the access throws. Every write uses edit(commit = true),
 * so it is written synchronously. saveInstallReferrer stores the referrer and, when the referrer
 * carries a click id, hands a parsed Uri to saveClickId.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.util.Patterns
import androidx.core.content.edit

object Preferences {

    private val TAG = "f0"
    lateinit var appContext: Context
    lateinit var sharedPreferences: SharedPreferences

    /**
     * A negative stored value means none is stored yet. In that case a positive "time" from the
     * "ace-param-repo" file is used, or else the current time, and it is stored so that every
     * later call returns the same value.
     */
    fun getFirstOpenTime(): Long {
        var ts = sharedPreferences.getLong(Key.FIRST_OPEN_TIME, -1L)
        if (ts < 0) {
            var used = false

            //get from ace-param
            appContext.getSharedPreferences("ace-param-repo", Context.MODE_PRIVATE)
                .getLong("time", -1L).let {
                    if (it > 0L) {
                        ts = it
                        used = true
                    }
                }

            if (!used) {
                ts = System.currentTimeMillis()
            }

            NTrackerLog.d(TAG, "update init ts to $ts${if (used) " (using ace time)" else ""}")
            sharedPreferences.edit(commit = true) {
                putLong(Key.FIRST_OPEN_TIME, ts)
            }
        }
        return ts
    }

    fun saveInstallReferrer(response: InstallReferrerFetcher.InstallReferrerInfo) {
        NTrackerLog.d(TAG, "update install referrer. ($response)")
        sharedPreferences.edit(commit = true) {
            putLong(Key.INSTALL_REFERRER_FETCH_TIME, System.currentTimeMillis())
            putString(Key.INSTALL_REFERRER_URL, response.referrer)
            putLong(Key.INSTALL_REFERRER_CLICK_TIME, response.clickTimeStamp)
            putLong(Key.INSTALL_REFERRER_INSTALL_TIME, response.installTimestamp)
        }
        // A null referrer, or one without either click-id name, stops here after its fields are
        // stored.
        if (null == response.referrer || !(response.referrer.contains("gfa_click_id") || response.referrer.contains(
                "sa_click_id")
            )
        ) {
            return
        }

        // Colons are percent-encoded before parsing. Text that is not a web URL and does not start
        // with '?' gets a '?' prefix, so "gfa_click_id=abc&x=1" becomes "?gfa_click_id=abc&x=1"
        // and its query parameters can be read.
        var uri = Uri.parse(response.referrer.replace(":", "%3A"))
        if (!Patterns.WEB_URL.matcher(uri.toString()).matches()
            && uri.toString().first() != '?'
        ) {
            uri = Uri.parse("?$uri")
        }
        saveClickId(uri)
    }

    /**
     * Stores each click id present in the query with its own commit; an absent one leaves the
     * stored value unchanged. getQueryParameter throws on an opaque Uri, and that error is only
     * logged.
     */
    fun saveClickId(uri: Uri) {
        try {
            uri.getQueryParameter("gfa_click_id")?.let {
                NTrackerLog.d(TAG, "update gfa_click_id : $it")
                sharedPreferences.edit(commit = true) {
                    putString(Key.GFA_CLICK_ID, it)
                }
            }
            uri.getQueryParameter("sa_click_id")?.let {
                NTrackerLog.d(TAG, "update sa_click_id : $it")
                sharedPreferences.edit(commit = true) {
                    putString(Key.SA_CLICK_ID, it)
                }
            }
        } catch (e: Exception) {
            Log.e("NTracker.$TAG", uri.toString())
            e.localizedMessage?.let {
                Log.e("NTracker.$TAG", it)
            }
        }
    }
    fun getSamplingInfo(): String {
        // Empty string when nothing is stored.
        return sharedPreferences.getString(Key.SAMPLING_INFO, "") ?: ""
    }

    /**
     * These names are the stored keys; renaming one makes the values already saved under it
     * unreadable.
     */
    object Key {
        const val FIRST_OPEN_TIME = "NTracker_FirstOpenTime"

        const val INSTALL_REFERRER_FETCH_TIME = "NTracker_InstallReferrer_FetchTime"
        const val INSTALL_REFERRER_URL = "NTracker_InstallReferrer_URL"
        const val INSTALL_REFERRER_CLICK_TIME = "NTracker_InstallReferrer_Click_Time"
        const val INSTALL_REFERRER_INSTALL_TIME = "NTracker_InstallReferrer_Install_Time"
        const val GFA_CLICK_ID = "NTracker_GFA_Click_ID"
        const val SA_CLICK_ID = "NTracker_SA_Click_ID"

        const val SAMPLING_INFO = "NTracker_SamplingInfo"
    }
}
