/*
 * Loads sampling settings from the stored sampling info JSON: a service-wide rate plus per-event
 * rates keyed by log and event name. A parse failure is logged and keeps whatever values were set
 * before it, and the final settings are then logged.
 */
package com.navercorp.ntracker.ntrackersdk.ext;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SamplingConfig {
    public final int samplingBucket;
    public int samplingRate;
    // Keyed by "logName||eventName"
    public Map<String, Integer> samplingRules;

    public SamplingConfig(int samplingBucket) {
        this.samplingBucket = samplingBucket;
        // These defaults stay when the stored JSON is missing or unreadable: rate 100 and no
        // rules.
        samplingRate = 100;
        this.samplingRules = MapsKt.emptyMap();
        String samplingInfo = Preferences.INSTANCE.getSamplingInfo();
        try {
            JSONObject object = new JSONObject(samplingInfo);
            // samplingRate is required, and if it is absent the exception also skips the rules
            // block.
            samplingRate = object.getInt("samplingRate");
            if (object.has("samplingInfos")) {
                JSONArray jsonArray = object.getJSONArray("samplingInfos");
                Map<String, Integer> rules = new LinkedHashMap<>();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    rules.put(jsonObject.getString("logName") + "||" + jsonObject.getString("eventName"),
                            jsonObject.getInt("samplingRate"));
                }
                // Rules are set only after the whole array parses, so one bad entry keeps the
                // empty map while samplingRate keeps its parsed value.
                this.samplingRules = rules;
            }
        } catch (Exception e) {
            NTrackerLog.INSTANCE.logDebug("Failed to load sampling info. (" + e.getMessage() + ")");
        }
        NTrackerLog.INSTANCE.logDebug("Service Sampling Rate : " + samplingRate);
        for (Map.Entry<String, Integer> entry : this.samplingRules.entrySet()) {
            NTrackerLog.INSTANCE.logDebug("> Sampling : " + entry.getKey() + " = " + entry.getValue().intValue());
        }
    }
}
