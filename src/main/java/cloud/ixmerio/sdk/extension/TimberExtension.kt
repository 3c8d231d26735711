package cloud.ixmerio.sdk.extension

import cloud.ixmerio.sdk.IxmeRio
import timber.log.Timber

/**
 * The SDK's log lines go through Timber under the SDK's tag; they show only where the host has
 * planted a tree.
 */
fun debug(msg: String) {
    Timber.tag(IxmeRio.TAG).d(msg)
}

fun error(t: Throwable) {
    Timber.tag(IxmeRio.TAG).e(t)
}
