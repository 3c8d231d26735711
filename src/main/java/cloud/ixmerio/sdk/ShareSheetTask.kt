/*
 * Runs the given share callback, then shows the web view and clears the lock, waiting 1 ms before
 * showing and 100 ms after.
 */
package cloud.ixmerio.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

class ShareSheetTask(
    private val callback: () -> Unit,
    private val activity: IxmeRioPlayerActivity,
    private val lock: AtomicBoolean
) {
    suspend operator fun invoke() {
        callback()

        delay(1)

        activity.showWebView()
        delay(100)

        lock.set(false)
    }
}
