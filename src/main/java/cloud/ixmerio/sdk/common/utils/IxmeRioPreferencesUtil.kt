/*
 * Declares one nullable guestUid property for implementations to read and write.
 */
package cloud.ixmerio.sdk.common.utils

interface IxmeRioPreferencesUtil {
    var guestUid: String?
}
