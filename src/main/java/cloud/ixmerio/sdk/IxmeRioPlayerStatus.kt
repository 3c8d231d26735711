/*
 * An immutable snapshot that pairs the PIP-mode flag with an optional player lifecycle value.
 */
package cloud.ixmerio.sdk

data class IxmeRioPlayerStatus(
    val isPipMode: Boolean,
    val playerLifecycle: IxmeRio.PlayerLifecycle?
)
