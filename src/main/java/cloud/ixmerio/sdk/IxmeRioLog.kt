/*
 * Models a log entry and converts it to and from org.json objects. toJSONObject writes the four
 * fields. fromJSONObject reads them back: a failure on name or feature yields null, while a
 * failure on campaignKey or parameter only nulls that field.
 */
package cloud.ixmerio.sdk

import org.json.JSONObject

class IxmeRioLog {
    enum class Feature(val text:String) {
        CLICK("click"),
        SHOW("show"),
        ACTION("action")
    }
    data class Data(val name:String, val feature:String, val campaignKey:String?, val parameter:Map<String,Any>?) {
        fun toJSONObject(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("name",name)
            jsonObject.put("feature",feature)
            // org.json drops a key when it is put with a null value. So
            // Data("a","click",null,null) serializes to just {"name":"a","feature":"click"}, and
            // that parses back to an equal Data.
            jsonObject.put("campaignKey",campaignKey)
            jsonObject.put("parameter",parameter?.let{ JSONObject(it) })
            return jsonObject
        }
        companion object {
            /**
             * Copies only the top-level entries. Nested objects and arrays stay org.json values.
             */
            private fun toMap(json: JSONObject?): Map<String, Any>? {
                if (json == null) {
                    return null
                }
                val map = HashMap<String, Any>()
                val iter: Iterator<String> = json.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    val value: Any = json.get(key)
                    map[key] = value
                }

                return map
            }
            /**
             * Lets Java call IxmeRioLog.Data.fromJSONObject without going through Companion.
             */
            @JvmStatic
            fun fromJSONObject(jsonObject:JSONObject): IxmeRioLog.Data?{
                return try{
                    val name = jsonObject.getString("name")
                    val feature = jsonObject.getString("feature")
                    val campaignKey = try {
                        jsonObject.getString("campaignKey")
                    }catch (e:Throwable){
                        null
                    }
                    // A missing key, or a parameter value that is not an object, such as an array,
                    // gives null here.
                    val parameter = try {
                        jsonObject.getJSONObject("parameter")
                    }catch (e:Throwable){
                        null
                    }

                    return IxmeRioLog.Data(name, feature, campaignKey, toMap(parameter))
                }catch (e:Throwable){
                    null
                }
            }
        }
    }
}
