/*
 * Exception whose message and cause are both exposed as properties.
 */
package cloud.ixmerio.sdk.common

class IxmeRioCommonError (override val message : String?, override val cause: Throwable? = null)
    : Exception(message)
