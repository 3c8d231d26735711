/*
 * Holds the parts of an HTTP request: host, path, headers and body bytes. Timeouts are fixed at 30
 * s to connect and 10 s to read, and a Content-Type header is always present.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import java.net.URL
import java.nio.charset.Charset

class HttpRequest {
    val urlHost: String
    val urlPath: String
    val headerFields: MutableMap<String, String>
    var body: ByteArray?
    val connectTimeoutMs = 30000
    val readTimeoutMs = 10000
    /**
     * The URL is built anew on each read from host plus path; a malformed result throws rather
     * than giving null.
     */
    val url: URL? get() = URL(urlHost + urlPath)

    constructor(urlHost: String?, urlPath: String?, headerFields: MutableMap<String, String>, body: String?) : this(urlHost, urlPath, headerFields, body?.toByteArray(CHARSET))

    constructor(urlHost: String?, urlPath: String?, headerFields: MutableMap<String, String>?, body: ByteArray?) {
        this.urlHost = urlHost ?: throw NullPointerException("urlHost")
        this.urlPath = urlPath ?: throw NullPointerException("urlPath")
        this.headerFields = headerFields ?: mutableMapOf()

        // A map that is passed in is modified in place. The JSON content type is added only when
        // no key is exactly Content-Type.
        if (!this.headerFields.containsKey("Content-Type")) {
            this.headerFields["Content-Type"] = "application/json; charset=UTF-8"
        }

        this.body = body
    }

    override fun toString(): String {
        return StringBuilder().apply {
            append("HttpRequest{")
            append("url=").append("$urlHost$urlPath")
            append(", headerFields=").append(headerFields)
            append(", body.length=").append(body?.size ?: 0)
            append('}')
        }.toString()
    }

    companion object {
        val CLASS_NAME = HttpRequest::class.qualifiedName
        val CHARSET = Charset.forName("utf-8")
    }
}
