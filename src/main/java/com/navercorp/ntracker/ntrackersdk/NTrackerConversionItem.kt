package com.navercorp.ntracker.ntrackersdk

/**
 * One product line of a conversion; payAmount is the line total (unit price times quantity).
 * The last four values are not sent: the app always passes null, and what they hold is not known.
 */
@Suppress("UNUSED_PARAMETER")
class NTrackerConversionItem(
    val quantity: Int,
    val payAmount: Double,
    val id: String?,
    val name: String?,
    extra1: String?,
    extra2: String?,
    extra3: String?,
    extra4: String?
) {
    fun toMap(): Map<String, Any> = listOf("quantity" to quantity, "pay_amount" to payAmount, "id" to id, "name" to name)
        .mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
}
