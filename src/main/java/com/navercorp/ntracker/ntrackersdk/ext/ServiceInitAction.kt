/*
 * Completion callable that fetches the install referrer, passing an open handler chosen by the
 * shared instance's productionMode.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context

class ServiceInitAction(val context: Context, val tracker: TrackerCore) : () -> Unit {
    override fun invoke() {
        InstallReferrerFetcher.fetchInstallReferrer(context,
            if (TrackerCore.instance.productionMode) AppFirstOpenHandler(
                tracker
            ) else AppOpenEventHandler(tracker)
        )
    }
}
