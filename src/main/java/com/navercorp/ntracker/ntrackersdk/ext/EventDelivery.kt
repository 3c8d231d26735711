/*
 * Sends stored events to the server from a single scheduled worker thread. startDelivery registers
 * a network callback and schedules EventDeliveryTask. The task waits on wakeCondition while the
 * queue is empty or the network is down, and is woken by signals from other threads under the
 * shared lock. Each pass drains the queue through accept, which turns entries into a JSON array,
 * deflates large bodies and posts them through transport. The task then reschedules itself: 1000
 * ms after a pass that completes, or after a growing delay when drain throws InterruptedException.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.Deflater
import kotlin.math.min

class EventDelivery(
    val context: Context?,
    val url: String?,
    val transport: EventTransformer?
) {
    /**
     * Shared with EventDispatcher and NetworkStateCallback, which take it before calling
     * wakeCondition.signal(), since Condition.signal requires the lock to be held.
     */
    val lock = ReentrantLock()
    val wakeCondition = lock.newCondition()
    val networkCallback = NetworkStateCallback(this)

    /**
     * This runs after lock, wakeCondition and networkCallback are set up but before eventPath and
     * eventQueue, so a null url fails here first.
     */
    init {
        if (url == null) {
            throw NullPointerException("url")
        }
    }

    val eventPath = "/event"
    /**
     * A null context throws NullPointerException here, so construction needs both url and context
     * to be non-null.
     */
    val eventQueue = EventQueue(context!!)
    var executor: ScheduledExecutorService? = null

    fun registerNetworkCallback() {
        NTrackerLog.logDebug(TAG, "registerDefaultNetworkCallback")
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(networkCallback)
    }

    fun startDelivery() {
        try {
            // Guard against double start: while executor is set, a second call only logs and
            // returns. Any exception below is swallowed, and "started" is still logged.
            if (executor != null) {
                NTrackerLog.logDebug(TAG, "delivery executor is not terminated")
                return
            }
            registerNetworkCallback()
            executor = Executors.newSingleThreadScheduledExecutor()
            scheduleTask(EventDeliveryTask(), INITIAL_DELAY)
        } catch (e: Exception) {
            // ignore
        }

        NTrackerLog.logDebug(TAG, "event delivery started!")
    }

    /**
     * Does nothing when executor is null or shut down, and any rejection from schedule is
     * swallowed, so a dropped task is never retried.
     */
    fun scheduleTask(command: Runnable?, delay: Long) {
        if (command == null) {
            return
        }

        if (executor == null || executor!!.isShutdown) {
            NTrackerLog.logDebug(TAG, "scheduleTask : executor is shutdown.")
            return
        }

        try {
            executor?.schedule(command, delay, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // ignore
        }
    }

    inner class EventDeliveryTask : Runnable, EventQueue.EntryConsumer {

        val config = TimeoutConfig()

        override fun run() {
            if (executor!!.isShutdown) {
                return
            }

            // The loop goes back to the top after each wake, so conditions are checked again after
            // spurious or early wakeups. An interrupt while waiting ends the task without
            // rescheduling it.
            while (true) {
                if (eventQueue.isEmpty() || !NetworkUtil.isNetworkAvailable(context)) {
                    NTrackerLog.logDebug(TAG, ">>>>>>>> start wait [${eventQueue.size()}] <<<<<<<<")
                    try {
                        lock.lockInterruptibly()
                        try {
                            // Checked again under the lock, so a signal sent since the check above
                            // is not missed.
                            if (eventQueue.isEmpty() || !NetworkUtil.isNetworkAvailable(context)) {
                                wakeCondition.await()
                            }
                        } finally {
                            lock.unlock()
                        }
                    } catch (e: InterruptedException) {
                        break
                    }
                    continue
                }

                NTrackerLog.logDebug(TAG, ">>>>>>>> wake up <<<<<<<< ")

                if (eventQueue.isEmpty()) {
                    NTrackerLog.logDebug(TAG, ">>>>>>>> emtpy <<<<<<<< ")
                    // An empty queue here polls again in 2000 ms instead of waiting.
                    scheduleTask(this, 2000)
                    break
                }

                try {
                    // drain hands batches of entries to accept below.
                    eventQueue.drain(this)
                } catch (e: InterruptedException) {
                    // retry later, tripling the delay up to MAX_DELAY
                    val currentMillis = config.timeoutMillis
                    // Example, starting from DELAY: the retries run after 5000, 15000, 45000 and
                    // 135000 ms, then 300000 ms each time, because 405000 is capped by MAX_DELAY.
                    config.timeoutMillis = min(MAX_DELAY, 3 * currentMillis)

                    scheduleTask(this, currentMillis)
                    break
                }

                // After a completed pass the backoff starts again from 5000 ms.
                config.timeoutMillis = DELAY
                scheduleTask(this, 1000)
                break
            }
        }

        override fun accept(entries: ArrayList<EventEntry>) {
            val array = EventEntry.EventEntryFactory.toJSONArray(entries)
            // An empty batch sends nothing and counts as success.
            if (array.length() == 0) {
                return
            }

            val content = try {
                array.toString()
            } catch (e: Exception) {
                throw RuntimeException("failed to make content of event request", e)
            }
            NTrackerLog.logDebug(TAG, "send event request: $content")

            if (TextUtils.isEmpty(content)) {
                throw IllegalArgumentException("content")
            }
            val request = HttpRequest(
                url, eventPath, TrackerCore.instance.headers,
                content
            )

            // large bodies are sent deflate-compressed
            val body = request.body
            // Example: a 4096-byte body is deflated, and a 4095-byte body is sent as is. If
            // compression fails, the original body goes out without the Content-Encoding header.
            if (body != null && body.size >= 4096) {
                try {
                    val deflater = Deflater()
                    deflater.setInput(body)
                    val outputStream = ByteArrayOutputStream(body.size)
                    deflater.finish()
                    val buffer = ByteArray(4096)
                    // Each deflate call fills at most 4096 bytes of buffer, so the loop runs until
                    // all compressed output is written.
                    while (!deflater.finished()) {
                        outputStream.write(buffer, 0, deflater.deflate(buffer))
                    }
                    outputStream.close()
                    deflater.end()
                    val compressed = outputStream.toByteArray()
                    NTrackerLog.logDebug(HttpRequest.CLASS_NAME, "deflated : ${body.size} -> ${compressed.size}")
                    request.body = compressed
                    request.headerFields["Content-Encoding"] = "deflate"
                } catch (e: Exception) {
                    // ignore
                }
            }

            // A null transport gives a null response, which takes the last branch and throws.
            val response = transport?.transform(request)
            // isDone() returning true is treated as success here; any other response, or no
            // response, throws.
            if (response != null && response.isDone()) {
                NTrackerLog.logDebug(TAG, "sendRequest process success")
            }
            else if (response != null) {
                Log.e("NTracker.$TAG", "sendRequest process failed : ${response.errorMessage}")
                throw RuntimeException(response.errorMessage)
            }
            else {
                throw RuntimeException("networkResponse is null.")
            }
        }
    }

    companion object {
        internal const val TAG = "h"
        private const val INITIAL_DELAY = 1000L
        /**
         * Backoff start, in ms.
         */
        private const val DELAY = 5000L
        /**
         * Backoff cap: 300000 ms, five minutes.
         */
        private const val MAX_DELAY = 5 * 60 * 1000L
    }
}
