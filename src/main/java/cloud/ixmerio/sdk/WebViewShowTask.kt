/*
 * Makes the activity's web view visible again when invoked.
 */
package cloud.ixmerio.sdk

import android.view.View

class WebViewShowTask(private val activity: IxmeRioPlayerActivity) {
    suspend operator fun invoke() {
        activity.webView.visibility = View.VISIBLE
    }
}
