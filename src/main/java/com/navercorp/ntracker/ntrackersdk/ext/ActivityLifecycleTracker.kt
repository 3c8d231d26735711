/*
 * Tracks whether the app is in the foreground by counting activities between onActivityStarted and
 * onActivityStopped, and starts or stops the tracker at the edges of that count. Creating the
 * tracker registers it with the Application at once, so it receives every later lifecycle event.
 * When the count goes from 0 to 1 and Dispatcher is initialized, it locks on Dispatcher, resets
 * the session, starts delivery, dispatching and heartbeats, and may send a session_start event.
 * When the count returns to 0, it calls Dispatcher.stop on the main thread.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

internal class ActivityLifecycleTracker(application: Application) : Application.ActivityLifecycleCallbacks {
    companion object {
        val TAG = ActivityLifecycleTracker::class.simpleName
        /**
         * Runs on the main thread, either directly or posted from onActivityStopped, and passes
         * the simple class name of the last stopped activity to Dispatcher.stop.
         */
        private fun onEnterBackground(activity: Activity) {
            Dispatcher.stop(activity.javaClass.simpleName)
            NTrackerLog.d(TAG, ">>>>> background")
        }
    }
    /**
     * Number of activities now started: 0 means none is visible. Starting a second activity before
     * the first stops moves the count 1→2→1, so neither the start path nor the background path
     * runs.
     */
    private var startedActivityCount = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        if (Dispatcher.isInitialized) {
            synchronized(Dispatcher) {
                if (Dispatcher.isInitialized) {
                    val core: TrackerCore = TrackerCore.instance
                    if (core.loggingOptions.contains(CollectOption.COLLECT_IAB)) {
                    }
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivityCount++

        if (startedActivityCount == 1) {
            // isInitialized is checked before the lock and again inside it, so the lock is skipped
            // when the tracker is not set up, and a change made while waiting for the lock is
            // still seen.
            if (Dispatcher.isInitialized) {
                synchronized(Dispatcher) {
                    NTrackerLog.i(Dispatcher.TAG, "START NTracker : activity=${activity.javaClass.simpleName}")
                    if (Dispatcher.isInitialized) {
                        try {
                            val core = TrackerCore.instance
                            core.resetSession()
                            Dispatcher.instance?.delivery?.startDelivery()
                            Dispatcher.instance?.dispatcher?.startDispatcher()
                            if (core.productionMode) {
                                // UpdateAdidAction runs on its own new thread, so the start
                                // sequence does not wait for it to finish.
                                thread(block = UpdateAdidAction(core))
                            }

                            if (core.loggingOptions.contains(CollectOption.COLLECT_IAB)) {
                            }

                            // session_start is sent only when sampling allows it and
                            // DISABLE_APP_LIFECYCLE is not set. It carries nlog_send_type 1 and
                            // the name of the activity that started the session.
                            if (core.shouldSample("session_start") && !core.loggingOptions.contains(CollectOption.DISABLE_APP_LIFECYCLE)) {
                                Dispatcher.instance?.dispatch(
                                    NLogEvent(
                                        core, mapOf(
                                            "type" to "session_start",
                                            "nlog_send_type" to 1,
                                            "screen_name" to activity.javaClass.simpleName
                                        )
                                    )
                                )
                            }
                            Dispatcher.instance?.heartbeatSender?.startHeartbeat()

                        } catch (e: Exception) {
                            // Any exception in the start steps is logged, and the Dispatcher is
                            // then stopped with an empty name.
                            NTrackerLog.e(Dispatcher.TAG, "failed to start NTracker.", e)
                            Dispatcher.stop("")
                        }
                        NTrackerLog.i(Dispatcher.TAG, "NTracker is started.")
                    }
                }
                NTrackerLog.d(TAG, ">>>>> foreground")
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivityCount--
        if (startedActivityCount == 0) {
            if (Dispatcher.isInitialized) {
                val backgroundJob = Runnable { onEnterBackground(activity) }
                // Off the main thread the background step is posted to the main looper; on the
                // main thread it runs at once.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Handler(Looper.getMainLooper()).post(backgroundJob)
                } else {
                    backgroundJob.run()
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
}
