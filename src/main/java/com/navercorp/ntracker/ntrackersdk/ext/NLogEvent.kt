/*
 * Builds one log record as a JSON object in toJson and as UTF-8 bytes in toBytes, merging the
 * event map with context taken from TrackerCore: corp, service, user parameters and device
 * environment. The corp, service and appId passed to the constructor replace the TrackerCore
 * values when they are not null. An event takes a number from the shared sequence counter the
 * first time it is serialized and keeps that number, so later calls give the same nlog_id. A
 * JSONException in either stage makes toJson return null.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import java.nio.charset.Charset
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class NLogEvent(
        val nTrackerContext: TrackerCore,
        /*
         * 실제 이벤트 데이터
         * - JSON 으로 변경 가능한 데이터만
         */
        val event: Map<String, Any?>,
        /*
         * 통계 데이터 분류 정보
         */
        val serviceTags: Map<String, Any>? = null,
        val sendImmediately: Boolean = true,
        val noSequenceId: Boolean = false,

        val appId: String? = null,
        val corp: String? = null,
        val service: String? = null
    )
{
    /**
     * toolInfo is built once, when the companion is first used, and reads productionMode from
     * TrackerCore.instance at that moment. sequenceCounter is shared by every event.
     */
    companion object {
        /*
         * 통계 데이터 수집 tool SDK 정보
         * NLog-xxx 시리즈 SDK 를 구분하는 용도
         */
        protected val toolInfo: JSONObject = JSONObject(
                mapOf(
                        "name" to if (TrackerCore.instance.productionMode) "nlog-sdk-ext-ad" else "nlog-sdk",
                        "ver" to "2.0.0"
                )
        )

        /*
         * 트래킹 시퀀스 ID 관리용
         */
        val sequenceCounter = AtomicInteger()
    }

    /**
     * Taken once at construction and used for both send_ts and evt_ts, so serializing the event
     * again does not change the times.
     */
    val sendTimestamp = System.currentTimeMillis()


    /**
     * -1 means no number has been assigned yet; toJson assigns one from sequenceCounter.
     */
    open var sequenceNumber = -1

    @Synchronized
    open fun toJson(): JSONObject? {
        val result = JSONObject()
        var needDecrementCount = false
        try {
            val appContext = nTrackerContext.appContext
            val platformInfo = nTrackerContext.deviceInfo
            result.put("corp", corp ?: nTrackerContext.corp)
            result.put("svc", service ?: nTrackerContext.serviceName)
            result.put("location", if (nTrackerContext.phase == BuildMode.RELEASE) "korea_real/korea" else "korea_test/korea")
            serviceTags?.let { result.put("svc_tags", JSONObject(it)) }
            result.put("tool", toolInfo)
            result.put("send_ts", Math.max(sendTimestamp, 2222222222L))
            val eventType = event["type"] as? String
            // User stats are left out for perf events and for events with no sequence id. For
            // example, type "perf_load" gives false, type "click" gives true, and an event with no
            // type gives true.
            val includeStat = !noSequenceId && if (eventType != null) !eventType.startsWith("perf_") else true
            result.put("usr", JSONObject(nTrackerContext.getParams(includeStat)))

            result.put("env", JSONObject(mapOf(
                "os_type" to "android",
                "os_ver" to platformInfo.osVersion,
                "device_type" to platformInfo.screenLayout,
                "device_model" to platformInfo.model,
                "device_locale" to platformInfo.locale,
                "device_sr" to platformInfo.screenSize,
                "app_id" to (appId ?: nTrackerContext.appId),
                "app_ver" to platformInfo.versionName,
                "timezone" to TimeZone.getDefault().id,
                "mcc_mnc" to platformInfo.carrier,
                "network_type" to NetworkUtil.getNetworkType(appContext),
                "init_ts" to platformInfo.firstOpenTime,
                "platform_type" to "app"
            )))
            // The number is assigned at the end of the first stage, so a JSONException earlier in
            // that stage leaves the counter unchanged. needDecrementCount records that this call
            // took the number.
            if (sequenceNumber < 0) {
                sequenceNumber = sequenceCounter.incrementAndGet()
                needDecrementCount = true
            }
        } catch (eOut: JSONException) {
            return null
        }

        try {
            // With sessionId "abc" and sequenceNumber 42 this gives "abc.000042". With
            // noSequenceId set it is just "abc".
            val log_id = (if (noSequenceId) nTrackerContext.sessionId
    else {
    nTrackerContext.sessionId + "." + sequenceNumber.toString().padStart(6, '0')
    })
            val jsonArray = JSONArray()
            // In event + mapOf(...) the added nlog_id and evt_ts replace any keys of the same name
            // in the event.
            jsonArray.put(
                JSONObject(
                    event + mapOf(
                        "nlog_id" to log_id,
                        "evt_ts" to Math.max(sendTimestamp, 2222222222L)
                    )
                )
            )
            result.put("evts", jsonArray)
        } catch (eIn: JSONException) {
            // Give back the sequence number taken for this event
            if (needDecrementCount) {
                sequenceCounter.decrementAndGet()
            }
            return null
        }

        // Sequence numbers wrap around after 99999
        sequenceCounter.updateAndGet { if (it >= 99999) 0 else it }
        return result
    }

    open fun toBytes(): ByteArray? {
        // Returns null whenever toJson does.
        val json = toJson() ?: return null
        return json.toString().toByteArray(Charset.forName("utf-8"))
    }
}
