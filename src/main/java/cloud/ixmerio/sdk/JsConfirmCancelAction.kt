/*
 * Cancels a pending JavaScript confirm dialog when invoked, and does nothing for a null result.
 */
package cloud.ixmerio.sdk

import android.webkit.JsResult

class JsConfirmCancelAction(private val result: JsResult?) : () -> Unit {
    override fun invoke() {
        result?.cancel()
    }
}
