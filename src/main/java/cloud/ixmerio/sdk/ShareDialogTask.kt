/*
 * Shows the share dialog for a URL, then makes the web view visible and clears the shared lock
 * after 1 ms and 100 ms waits.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.common.extension.showShareDialog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

class ShareDialogTask(
    private val activity: IxmeRioPlayerActivity,
    private val lock: AtomicBoolean,
    private val shareActivity: IxmeRioPlayerActivity,
    private val url: String
) {
    suspend operator fun invoke() {
        shareActivity.showShareDialog(url)

        delay(1)

        activity.showWebView()
        delay(100)

        lock.set(false)
    }
}
