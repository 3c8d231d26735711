/*
 * Receives the result of an InstallReferrerClient connection and turns it into an
 * InstallReferrerInfo for the callback. On OK it reads the referrer, saves it through Preferences
 * and passes it on. On SERVICE_UNAVAILABLE it passes null and saves nothing. On
 * FEATURE_NOT_SUPPORTED it saves an empty record with zero timestamps but still passes null. After
 * the when, the connection is ended for every response code, including codes that are not listed.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.navercorp.ntracker.ntrackersdk.ext.InstallReferrerFetcher.InstallReferrerCallback
import com.navercorp.ntracker.ntrackersdk.ext.InstallReferrerFetcher.InstallReferrerInfo

internal class ReferrerListener(
    private var referrerClient: InstallReferrerClient?,
    private val callback: InstallReferrerCallback
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK ->
            {
                NTrackerLog.d(InstallReferrerFetcher.TAG, "InstallReferrerClient.InstallReferrerResponse.OK")
                try {
                    // A RemoteException while reading the referrer is reported to the callback as
                    // null, and nothing is saved.
                    val response = referrerClient!!.installReferrer
                    val referrerInfo = InstallReferrerInfo(
                        response.installReferrer,
                        response.referrerClickTimestampSeconds,
                        response.installBeginTimestampSeconds
                    )
                    Preferences.saveInstallReferrer(referrerInfo)
                    callback.onResult(referrerInfo)
                } catch (e: RemoteException) {
                    NTrackerLog.e(InstallReferrerFetcher.TAG, "InstallReferrer. RemoteException.")
                    e.printStackTrace()
                    callback.onResult(null)
                }
            }

            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE ->
            {
                NTrackerLog.d(InstallReferrerFetcher.TAG, "InstallReferrerResponse.SERVICE_UNAVAILABLE")
                callback.onResult(null)
            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
            {
                NTrackerLog.d(InstallReferrerFetcher.TAG, "InstallReferrerResponse.FEATURE_NOT_SUPPORTED")
                val referrerInfo =
                    InstallReferrerInfo("", 0, 0)
                Preferences.saveInstallReferrer(referrerInfo)
                callback.onResult(null)
            }
        }
        // End connection
        try {
            // Errors while ending the connection are only printed, so the callback never hears of
            // them.
            referrerClient!!.endConnection()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A disconnect only logs: the callback is not called and no reconnect is tried here.
     */
    override fun onInstallReferrerServiceDisconnected() {
        NTrackerLog.d(InstallReferrerFetcher.TAG, "onInstallReferrerServiceDisconnected")
    }
}
