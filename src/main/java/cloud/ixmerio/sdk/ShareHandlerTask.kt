/*
 * Passes a share URL to the registered handler, if one is set, and logs it.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.logger.IxmeRioLogType
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

class ShareHandlerTask(
    private val activity: IxmeRioPlayerActivity,
    private val lock: AtomicBoolean,
    private val shareActivity: IxmeRioPlayerActivity,
    private val url: String
) {
    suspend operator fun invoke() {
        IxmeRio.handler?.handleShare(shareActivity, url)
        IxmeRio.log(IxmeRioLogType.CALLBACK, "handleShare >> url=$url")

        // The log entry is written even when no handler is set; the web view is then restored and
        // the lock released after short delays.
        delay(1)

        activity.showWebView()
        delay(100)

        lock.set(false)
    }
}
