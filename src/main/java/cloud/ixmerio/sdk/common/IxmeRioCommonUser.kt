/*
 * A user with a required id, optional profile fields and a custom map; IxmeRioCommon signs it into
 * a JWT.
 */
package cloud.ixmerio.sdk.common

data class IxmeRioCommonUser(
    @JvmField val userId: String,
    @JvmField var name: String? = null,
    @JvmField var age: Int? = null,
    @JvmField var gender: IxmeRioCommonUserGender? = null,
    @JvmField var userScore: Int? = null,
    @JvmField var custom: Map<String, Any?>? = null
) {
    constructor(userId: String) : this(userId, null, null, null, null, null)
}
