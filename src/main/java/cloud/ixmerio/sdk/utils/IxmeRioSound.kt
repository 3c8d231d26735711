/*
 * Pairs a sound alias with its URL, printing both in toString.
 */
package cloud.ixmerio.sdk.utils

data class IxmeRioSound(
    val alias: String,
    val url :String,
){
    override fun toString(): String {
        return "IxmeRioSound(alias=$alias, url=$url)"
    }
}
