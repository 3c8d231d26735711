/*
 * Mutable timeout setting in milliseconds, with a default of five seconds.
 */
package com.navercorp.ntracker.ntrackersdk.ext;

public final class TimeoutConfig {
    public long timeoutMillis = 5000L;
}
