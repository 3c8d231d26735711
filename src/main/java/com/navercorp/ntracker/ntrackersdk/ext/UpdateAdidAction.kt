/*
 * Callable that refreshes the tracker's advertising id, then calls Dispatcher.trackFirstAdid.
 */
package com.navercorp.ntracker.ntrackersdk.ext

class UpdateAdidAction(val tracker: TrackerCore) : () -> Unit {
    override fun invoke() {
        tracker.updateAdid()
        Dispatcher.trackFirstAdid()
    }
}
