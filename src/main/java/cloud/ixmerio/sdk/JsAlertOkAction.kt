/*
 * Confirms a pending JavaScript alert when invoked, and does nothing for a null result.
 */
package cloud.ixmerio.sdk

import android.webkit.JsResult

class JsAlertOkAction(private val result: JsResult?) : () -> Unit {
    override fun invoke() {
        result?.confirm()
    }
}
