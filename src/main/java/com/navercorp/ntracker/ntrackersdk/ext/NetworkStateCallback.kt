/*
 * Wakes EventDelivery's waiting task when the default network becomes available and events are
 * queued, by signalling wakeCondition under the delivery's lock. onLost only logs, since the task
 * checks the network before it sends.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.net.ConnectivityManager
import android.net.Network

class NetworkStateCallback(val delivery: EventDelivery) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        NTrackerLog.logDebug(EventDelivery.TAG, "network onAvailable")

        // No signal is sent when there is nothing to send or the network still reads as down,
        // since the woken task would only wait again.
        if (delivery.eventQueue.isEmpty() ||
            !NetworkUtil.isNetworkAvailable(delivery.context)) {
            return
        }

        try {
            delivery.lock.lockInterruptibly()
            try {
                delivery.wakeCondition.signal()
            } finally {
                delivery.lock.unlock()
            }
        } catch (e: InterruptedException) {
            // ignore
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        NTrackerLog.logDebug(EventDelivery.TAG, "network onLost")
    }
}
