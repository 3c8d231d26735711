/*
 * Maps each gender to the short code sent as a query parameter.
 */
package cloud.ixmerio.sdk

enum class IxmeRioUserGender(val value: String) {
    Male("m"),
    Female("f"),
    Neutral("n")
}
