/*
 * Flags naming which data collection or lifecycle features to toggle.
 */
package com.navercorp.ntracker.ntrackersdk.ext;

public enum CollectOption {
    COLLECT_IAB,
    COLLECT_ADID,
    DISABLE_ADID,
    COLLECT_ANDROIDID,
    COLLECT_NETWORK_URL_QUERY_STRING,
    DISABLE_APP_LIFECYCLE;

}
