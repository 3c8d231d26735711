package cloud.ixmerio.sdk.common.utils

import android.util.Base64

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonUser

import java.sql.Timestamp
import java.util.TreeMap

import org.json.JSONObject

@Keep
class IxmeRioJWT {

    companion object {

        @JvmStatic
        @Throws(IxmeRioCommonError::class)
        fun make(userData: IxmeRioCommonUser): String {
            // Fails early with IxmeRioCommonError when no access key has been set.
            return make(IxmeRioCommon.getAccessKey() ?: throw IxmeRioCommonError("AccessKey is null"), userData)
        }

        @JvmStatic
        fun make(accessKey: String, userData: IxmeRioCommonUser): String {
            // Null user fields are left out, not written as JSON null.
            return make(Payload(mutableMapOf<String, Any>().apply {
                this["userId"] = userData.userId
                userData.name?.let {
                    this["name"] = it
                }
                userData.age?.let {
                    this["age"] = it
                }
                userData.gender?.let {
                    this["gender"] = it.text
                }
                userData.userScore?.let {
                    this["userScore"] = it
                }
                // The access key travels inside the payload itself.
                this["accessKey"] = accessKey
                // Custom entries are written last, so a custom key such as "userId" replaces the
                // earlier value. Null custom values are skipped.
                userData.custom?.map {
                    it.value?.let { value -> this[it.key] = value }
                }
            }))
        }

        @JvmStatic
        internal fun make(header: Header, payload: Payload): String {
            // Unpadded URL-safe Base64 without line breaks, as JWT segments use. "=" padding is
            // stripped.
            val headerEncoding = Base64.encodeToString(JSONObject(header.data).toString().toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE).replace("=", "")
            val payloadEncoding = Base64.encodeToString(
                JSONObject(
                    TreeMap(
                        payload.data.toMutableMap().apply {
                            // A caller-supplied "iat" is kept. Otherwise the current time in
                            // seconds is added, e.g. 1700000000123 ms gives 1700000000.
                            if (payload.data.containsKey("iat").not()) {
                                this["iat"] = Timestamp(System.currentTimeMillis() / 1000).time
                            }
                        }
                    )
                ).toString().toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE
            ).replace("=", "")

            // The third segment is empty, so the token ends with a trailing dot.
            return "$headerEncoding.$payloadEncoding."
        }

        @JvmStatic
        internal fun make(payload: Payload): String {
            return make(Header(mapOf("typ" to "JWT")), payload)
        }
    }

    data class Header(@JvmField val data: Map<String, Any>)
    data class Payload(@JvmField val data: Map<String, Any>)
}
