/*
 * Hides the activity's web view while keeping its layout space.
 */
package cloud.ixmerio.sdk

import android.view.View

class HideWebViewAnimationEndTask(private val activity: IxmeRioPlayerActivity) {
    suspend operator fun invoke() {
        activity.webView.visibility = View.INVISIBLE
    }
}
