package com.navercorp.ntracker.ntrackersdk

/**
 * One product line of a conversion; payAmount is the line total (unit price times quantity).
 * The optional fields are sent only when set.
 */
class NTrackerConversionItem(
    val quantity: Int,
    val payAmount: Double,
    val id: String?,
    val name: String?,
    val category: String?,
    val brand: String?,
    val option: String?,
    val coupon: String?
) {
    fun toMap(): Map<String, Any> = listOf(
        "quantity" to quantity, "pay_amount" to payAmount, "id" to id, "name" to name,
        "category" to category, "brand" to brand, "option" to option, "coupon" to coupon
    ).mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
}
