/*
 * Sends one event request as an HTTP POST and wraps the outcome in an HttpResult. transform opens
 * a connection, copies the request headers, streams the body with a fixed length, and then reads
 * the status code, the response headers and the body text (through readResponse). Any exception is
 * returned as an error HttpResult instead of being thrown. The finally block closes the output
 * stream, the response stream and the connection separately.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection

class HttpNetworkClient : EventTransformer {
    override fun transform(networkRequest: HttpRequest): HttpResult {
        var connection: HttpURLConnection? = null
        var outputStream: OutputStream? = null
        var responseInputStream: BufferedInputStream? = null

        try {
            // The protocol comes from url, but the address is rebuilt from urlHost plus urlPath. A
            // null url throws here and is turned into an error result by the catch.
            connection = if (networkRequest.url!!.protocol == "https") {
                URL(networkRequest.urlHost + networkRequest.urlPath).openConnection() as HttpsURLConnection
            } else {
                URL(networkRequest.urlHost + networkRequest.urlPath).openConnection() as HttpURLConnection
            }

            connection.connectTimeout = networkRequest.connectTimeoutMs
            connection.readTimeout = networkRequest.readTimeoutMs
            connection.doOutput = true
            connection.requestMethod = "POST"

            for (key in networkRequest.headerFields.keys) {
                connection.setRequestProperty(key, networkRequest.headerFields[key])
            }
            val body = networkRequest.body!!
            // Sets Content-Length to the body size so the body is streamed without being buffered
            // first.
            connection.setFixedLengthStreamingMode(body.size)
            outputStream = connection.outputStream
            outputStream.write(body)
            outputStream.flush()

            // Reading responseCode completes the request and waits for the status line.
            val responseCode = connection.responseCode

            val headerFields = linkedMapOf<String, String>()
            // The status line is stored under a null key and is skipped. Each value is a List, so
            // a header comes out as text like "[text/plain]".
            connection.headerFields.entries.forEach { prop ->
                val key = prop.key
                if (key != null) {
                    headerFields[key] = prop.value.toString()
                }
            }
            // Only status 200 reads the normal input stream; every other code, including other 2xx
            // codes, reads errorStream.
            responseInputStream = if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream(connection.inputStream)
            } else {
                BufferedInputStream(connection.errorStream)
            }
            return HttpResult(networkRequest, responseCode, headerFields, readResponse(responseInputStream))
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception travels inside the result, so callers check the result and do not need
            // a try block.
            return HttpResult(networkRequest, e)
        } finally {
            // Each close has its own try, so one failed close does not skip the others.
            try {
                outputStream?.close()
            } catch (ignored: IOException) {
            }

            try {
                responseInputStream?.close()
            } catch (ignored: IOException) {
            }

            try {
                connection?.disconnect()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab". On a read error it returns whatever
     * text was collected before the failure.
     */
    private fun readResponse(responseInputStream: BufferedInputStream): String {
        val strBuilder = StringBuffer()
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(InputStreamReader(responseInputStream, Charset.forName("utf-8")))
            reader.readLines().forEach {
                strBuilder.append(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (ignored: IOException) {
            }
        }
        return strBuilder.toString()
    }
}
