package cloud.ixmerio.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import cloud.ixmerio.sdk.common.extension.dpToPx
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView

/**
 * Inflates the preview's views into the preview and returns it.
 */
internal fun createPreviewView(context: Context, preview: IxmeRioPreview): View =
    View.inflate(context, R.layout.view_preview_ixmerio, preview)

/**
 * Rounds the corners by the same radius as the poster image.
 */
internal fun cornerRoundedOutlineProvider(): ViewOutlineProvider = object : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The outline follows the view's current size on each call.
        outline.setRoundRect(0, 0, view.width, view.height, IxmeRioWebViewPosterImageView.RADIUS)
    }
}

/**
 * A preview whose video came to its end plays it again from the start.
 */
internal fun IxmeRioPreview.onPlaybackEnded(preview: IxmeRioPreview) {
    // Back to 0 and play again, so the preview loops.
    preview.playerView.seekTo(0)
    preview.play()
}

/**
 * A preview in multi-window mode cannot be dragged away, so its close button is shown there.
 */
internal fun globalLayoutListener(preview: IxmeRioPreview) = ViewTreeObserver.OnGlobalLayoutListener {
    // This only ever shows the button; it never hides it.
    if ((preview.context as? Activity)?.isInMultiWindowMode == true && preview.closeButton.visibility != View.VISIBLE) {
        preview.closeButton.visibility = View.VISIBLE
    }
}

/**
 * Waits for the preview's first real layout; a preview under 60dp tall keeps no close button,
 * otherwise the close button and the dim behind it follow canUse.
 */
internal fun closeButtonLayoutListener(preview: IxmeRioPreview, canUse: Boolean) = object : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Below 10 px this is not the real layout yet, so listening goes on.
        if (preview.height < 10) {
            return
        }
        // From here on it runs only once.
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // A preview under 60 dp keeps its close button and dim as they were.
        if (preview.height < 60.dpToPx(preview.context)) {
            return
        }
        preview.closeButton.visibility = if (canUse) View.VISIBLE else View.GONE
        preview.backgroundTopDim.visibility = if (canUse) View.VISIBLE else View.GONE
    }
}
