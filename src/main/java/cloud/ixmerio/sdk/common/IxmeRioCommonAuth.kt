/*
 * Parcelable auth record; IxmeRioCommon replaces it through copy rather than editing its fields.
 */
package cloud.ixmerio.sdk.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class IxmeRioCommonAuth(
    @JvmField var userJWT : String? = null,
    @JvmField var guestUid : String? = null,
    @JvmField var accessKey : String? = null,
    @JvmField var adId : String? = null
) : Parcelable
