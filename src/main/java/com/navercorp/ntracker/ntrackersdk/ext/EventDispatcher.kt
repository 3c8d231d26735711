/*
 * Moves events from a bounded in-memory channel to the delivery's stored queue on one background
 * thread. Callers offer NLogEvent objects. DispatchTask takes each one, enqueues its bytes on
 * delivery.eventQueue and, for sendImmediately events with the network up, signals the delivery
 * task so it sends at once instead of waiting. The first event taken triggers updateAdid once.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EventDispatcher(context: Context?, val delivery: EventDelivery?) {

    val logChannel = ArrayBlockingQueue<NLogEvent>(LOG_CHANNEL_SIZE)

    var dispatcherExecutor: ExecutorService? = null

    var initialized = false

    /**
     * Uses add, so a full channel of 256 events throws IllegalStateException to the caller instead
     * of blocking.
     */
    fun offer(payload: NLogEvent) = logChannel.add(payload)

    fun startDispatcher() {
        try {
            // Single-start guard: while dispatcherExecutor is set, a second call only logs.
            if (dispatcherExecutor != null) {
                NTrackerLog.logDebug(TAG, "dispatcher executor is not terminated")
                return
            }

            dispatcherExecutor = Executors.newSingleThreadExecutor()
            dispatcherExecutor!!.execute(DispatchTask())
        } catch (e: Exception) {
            // ignore
        }

        NTrackerLog.logDebug(TAG, "event dispatcher started!")
    }

    inner class DispatchTask : Runnable {

        override fun run() {
            NTrackerLog.logDebug(TAG, ">>>>>>>> start dispatcher task <<<<<<<<")
            while (!Thread.interrupted()) {
                try {
                    // Blocks until an event arrives. An interrupt here ends the loop through the
                    // InterruptedException branch.
                    val payload = logChannel.take()
                    // The flag is read and written only on the dispatcher thread, so updateAdid
                    // runs before the first event is enqueued.
                    if (!initialized) {
                        TrackerCore.instance.updateAdid()
                        initialized = true
                    }

                    delivery?.also {
                        it.eventQueue.enqueue(payload.toBytes()!!)
                        if (payload.sendImmediately &&
                            !it.eventQueue.isEmpty() && NetworkUtil.isNetworkAvailable(it.context)) {
                            try {
                                // Signalling requires holding the lock that wakeCondition was
                                // created from.
                                it.lock.lockInterruptibly()
                                try {
                                    it.wakeCondition.signal()
                                } finally {
                                    it.lock.unlock()
                                }
                            } catch (e: InterruptedException) {
                                // ignore
                            }
                        }
                    }
                }
                catch (e: InterruptedException) {
                    NTrackerLog.logDebug(TAG, "dispatcher task thread interrupted")
                    break
                }
                catch (e: Exception) {
                    // A payload that cannot be serialized or stored is dropped; the loop goes on.
                }
            }
            NTrackerLog.logDebug(TAG, ">>>>>>>> exit dispatcher task <<<<<<<<")
        }
    }

    companion object {

        private const val TAG = "j"
        /**
         * Channel capacity. Offers beyond this many pending events fail.
         */
        private const val LOG_CHANNEL_SIZE = 256
    }
}
