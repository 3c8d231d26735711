/*
 * Starts a share intent from shareActivity, then shows the web view on activity and resets the
 * lock after 1 ms and 100 ms waits.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.content.Intent
import com.safedk.android.utils.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

class ShareIntentTask(
    private val activity: IxmeRioPlayerActivity,
    private val lock: AtomicBoolean,
    private val shareActivity: IxmeRioPlayerActivity,
    private val shareIntent: Intent?
) {
    suspend operator fun invoke() {
        // A null intent starts nothing, but the delays still run and the lock is still cleared.
        startActivityWithLog(shareActivity, shareIntent)

        delay(1)

        activity.showWebView()
        delay(100)

        lock.set(false)
    }

    companion object {
        // Logs the call and starts the activity only when an intent is given
        @JvmStatic
        fun startActivityWithLog(context: Context, intent: Intent?) {
            // This log line is written before the null check, so it appears even when no activity
            // is started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
