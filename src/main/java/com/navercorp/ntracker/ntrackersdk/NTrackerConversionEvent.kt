package com.navercorp.ntracker.ntrackersdk

/**
 * The conversions the app reports; value is the event's conv_type and its sampling key.
 */
enum class NTrackerConversionEvent(val value: String) {
    PURCHASE("purchase"),
    CART("cart"),
    SIGNUP("signup")
}
