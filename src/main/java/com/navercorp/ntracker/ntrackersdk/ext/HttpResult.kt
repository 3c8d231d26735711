/*
 * Records either the status and body of a finished HTTP exchange or the exception that stopped it,
 * and isDone decides whether the batch counts as handled. The request and header arguments are not
 * kept.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.util.Log

class HttpResult {
    val statusCode: Int
    val responseBody: String?
    val error: Exception?

    constructor(networkRequest: HttpRequest, statusCode: Int, headerFields: LinkedHashMap<*,*>, responseBody: String?) {
        this.statusCode = statusCode
        this.responseBody = responseBody
        this.error = null
    }

    constructor(networkRequest: HttpRequest, error: Exception) {
        // Status 0 marks the error case, and errorMessage then uses the exception.
        this.statusCode = 0
        this.responseBody = null
        this.error = error
    }

    /**
     * Without an error, the message is built from status and body, for example "[HttpError]
     * statusCode = 503, responseBody : busy".
     */
    val errorMessage: String get() {
        return error?.toString() ?: StringBuilder(128).apply {
            append("[HttpError] statusCode = $statusCode")
            if (responseBody != null) {
                append(", responseBody : $responseBody")
            }
        }.toString()
    }

    fun isDone(): Boolean {
        // False means the batch is sent again: a request that failed with an exception is
        // retried.
        if (error != null) {
            return false
        }

        // For example, 204 and 413 return true, while 503 or 302 return false and the batch is
        // sent again.
        return when {
            statusCode < 200 || statusCode >= 300 -> {
                if (statusCode == 400) {
                    if (NTrackerLog.debugEnabled) {
                        Log.w("NTracker.$TAG", "bad request status received. some of event data may corrupted. do not resend.; statusCode = $statusCode")
                    }
                } else if (statusCode == 413) {
                    if (NTrackerLog.debugEnabled) {
                        Log.w("NTracker.$TAG", "payload too large. ignore retry.; statusCode = $statusCode")
                    }
                } else {
                    if (NTrackerLog.debugEnabled) {
                        Log.d("NTracker.$TAG", "[HttpError] statusCode = $statusCode responseMessage : $responseBody")
                    }

                    return false
                }

                // True for 400 and 413 as for a success: the batch is not sent again, as the logs
                // say.
                true
            }
            else -> true
        }
    }

    companion object {
        val TAG = HttpResult::class.qualifiedName
    }
}
