/*
 * Wraps one event payload, held as a JSON string, with its timestamp, row id and retry flag, and
 * merges batches of these into one JSONArray. The factory rejects empty or oversized input before
 * constructing anything. toJSONArray stamps each usable payload with a shared send time and tags
 * the events of retried entries. It also marks entries it cannot use as discarded, so later calls
 * skip them.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.util.Log
import java.nio.charset.Charset
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * id and discarded are volatile so a change made on one thread is visible to others.
 */
class EventEntry(val timestamp: Long, val data: String, @Volatile var id: Long, var retry: Boolean) {

    /**
     * Set only by toJSONArray when the payload is not a usable JSON object; the flag stays on the
     * entry, so the caller sees it after the call.
     */
    @Volatile
    var discarded = false

    object EventEntryFactory {
        fun create(
            timestamp: Long,
            data: String,
            id: Long,
            retry: Boolean
        ): EventEntry? {
            if (data.isEmpty()) {
                NTrackerLog.d(TAG, "data is empty.")
                return null
            }
            // The limit counts UTF-16 chars, not bytes.
            if (data.length > 102400) {
                NTrackerLog.d(TAG, "bytes is too long.")
                return null
            }

            return EventEntry(timestamp, data, id, retry)
        }

        fun createFromBytes(bytes: ByteArray?): EventEntry? {
            if (null == bytes) {
                NTrackerLog.d(TAG, "bytes is null.")
                return null
            }

            // Checked on raw bytes before decoding; multibyte UTF-8 decodes to fewer chars, so
            // create's char check cannot reject what passes here.
            if (bytes.size > 102400) {
                NTrackerLog.d(TAG, "bytes is too long.")
                return null
            }

            val timestamp = System.currentTimeMillis()

            // id -1 (no row yet) and retry false; the timestamp is the decode time.
            return create(timestamp, String(bytes, CHARSET), -1, false)
        }

        fun toJSONArray(entries: ArrayList<EventEntry>): JSONArray {
            val result = JSONArray()
            // One send time for every entry in the call, never below 2222222222.
            val nowMilliSeconds = max(System.currentTimeMillis(), 2222222222)
            entries.forEach { entry ->
                if (entry.discarded) {
                    return@forEach
                }

                val data = entry.data

                try {
                    val dataObj = JSONObject(data)

                    // An empty object "{}" is discarded, not sent.
                    if (dataObj.length() <= 0) {
                        entry.discarded = true
                        Log.e("NTracker.$TAG", "entry object is invalid.")
                        return@forEach
                    }

                    dataObj.put("send_ts", nowMilliSeconds)

                    if (entry.retry) {
                        // A retried payload must hold an "evts" array of objects; a missing key or
                        // another type throws, and the catch discards the whole entry. Otherwise
                        // each event gets nlog_retry = 1.
                        val evts = dataObj["evts"] as JSONArray
                        for (i in 0 until evts.length()) {
                            evts.getJSONObject(i).put(Key.RETRY_PARAM, 1)
                        }
                    }

                    result.put(dataObj)
                } catch (e: Exception) {
                    entry.discarded = true
                    NTrackerLog.w(TAG, "invalid bytes of event received. ignore it.", e)
                }
            }
            NTrackerLog.d(TAG, "toJSONArray : ${result.length()}")
            return result
        }
    }

    companion object {
        private val TAG = "g"
        val CHARSET: Charset = Charset.forName("utf-8")

        object Key {
            const val RETRY_PARAM = "nlog_retry"
        }
    }
}
