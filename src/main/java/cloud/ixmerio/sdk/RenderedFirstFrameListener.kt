/*
 * Hides the transition image once its animation ends, and ignores animation start and repeat
 * events.
 */
package cloud.ixmerio.sdk

import android.view.View
import android.view.animation.Animation
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class RenderedFirstFrameListener(private val activity: IxmeRioPlayerActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        // The hide runs as a coroutine in the activity's lifecycle scope, so it does not run if
        // that scope is already cancelled.
        activity.lifecycleScope.launch {
            activity.transitionImageView.visibility = View.GONE
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
