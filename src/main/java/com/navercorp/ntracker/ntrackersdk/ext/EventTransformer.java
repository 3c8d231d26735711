/*
 * Callback that maps an HttpRequest to an HttpResult.
 */
package com.navercorp.ntracker.ntrackersdk.ext;

public interface EventTransformer {
    HttpResult transform(HttpRequest request);
}
