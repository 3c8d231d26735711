/*
 * Gender options, each carrying a one-letter code in text.
 */
package cloud.ixmerio.sdk.common

enum class IxmeRioCommonUserGender(val text: String) {
    MALE("m"), FEMALE("f"), NEUTRAL("n")
}
