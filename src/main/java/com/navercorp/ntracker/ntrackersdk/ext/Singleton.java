/*
 * Holder for one eagerly created shared instance with no state.
 */
package com.navercorp.ntracker.ntrackersdk.ext;

public final class Singleton {
    public static final Singleton INSTANCE = new Singleton();
}
