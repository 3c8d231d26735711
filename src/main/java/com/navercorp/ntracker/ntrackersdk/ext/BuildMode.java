/*
 * Build modes the SDK tells apart: debug and release.
 */
package com.navercorp.ntracker.ntrackersdk.ext;

public enum BuildMode {
    DEBUG,
    RELEASE;

}
