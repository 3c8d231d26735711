package com.navercorp.ntracker.ntrackersdk

import android.app.Application
import android.content.Context
import com.navercorp.ntracker.ntrackersdk.ext.ActivityLifecycleTracker
import com.navercorp.ntracker.ntrackersdk.ext.BuildMode
import com.navercorp.ntracker.ntrackersdk.ext.Dispatcher

/**
 * The tracker's public entry: initialization, then the app's conversions.
 */
object NTrackerExt {

    /**
     * Called once from Application.onCreate, before the first activity starts: the lifecycle tracker
     * it registers starts delivery, sessions and the heartbeat when the app comes to the foreground.
     */
    @JvmStatic
    fun initialize(context: Context, appId: String) {
        val first = !Dispatcher.isInitialized
        Dispatcher.initialize(context, appId, BuildMode.RELEASE, emptySet())
        if (first && Dispatcher.isInitialized) {
            ActivityLifecycleTracker(context.applicationContext as Application)
        }
    }

    /** A purchase; its amount is the sum of the items' line totals. */
    @JvmStatic
    fun trackPurchaseEvent(vararg items: NTrackerConversionItem) {
        trackConversionEvent(NTrackerConversionEvent.PURCHASE, items.sumOf { it.payAmount }, *items)
    }

    @JvmStatic
    fun trackConversionEvent(event: NTrackerConversionEvent, amount: Double, vararg items: NTrackerConversionItem) {
        Dispatcher.sendConversion(event.value, mapOf("amount" to amount, "items" to items.map { it.toMap() }))
    }
}
