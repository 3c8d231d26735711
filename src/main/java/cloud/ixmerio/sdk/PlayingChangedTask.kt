/*
 * Captures the current video frame and shows it in the error image view, sized by video
 * orientation and by the tablet keep-aspect setting.
 */
package cloud.ixmerio.sdk

import android.view.TextureView
import android.view.View
import cloud.ixmerio.sdk.common.extension.isTablet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlayingChangedTask(private val activity: IxmeRioPlayerActivity) {
    suspend operator fun invoke() {
        // The bitmap is read on the Default dispatcher; if the surface is not a TextureView or
        // gives no bitmap, nothing is shown.
        withContext(Dispatchers.Default) {
            (activity.playerView.videoSurfaceView as? TextureView)?.bitmap
        }?.let { bitmap ->
            activity.errorImageView.setImage(bitmap, activity.viewModel.isLandscapeVideo())
            activity.errorImageView.show(activity.isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
            activity.errorImageView.visibility = View.VISIBLE
        }
    }
}
