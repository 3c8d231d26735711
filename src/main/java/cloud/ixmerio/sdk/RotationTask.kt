/*
 * Records a new rotation on the activity; only when it differs from the previous one does it send
 * safe-area data and pass the orientation reset through debounce.
 */
package cloud.ixmerio.sdk

import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.isRotationScreenEnabled

class RotationTask(private val activity: IxmeRioPlayerActivity, private val rotation: Int) : () -> Unit {
    override fun invoke() {
        activity.currentRotation = rotation

        // preRotation is updated only inside this branch, so repeated reports of the same rotation
        // send nothing.
        if (activity.preRotation != activity.currentRotation) {
            activity.sendSafeAreaOnRotationChanged(activity.currentRotation)
            activity.preRotation = activity.currentRotation
            if (activity.isRotationScreenEnabled()) {
                // The reset runs through debounce with 500 in the lifecycle scope, and only when
                // screen rotation is enabled.
                debounce(500, activity.lifecycleScope, activity.requestedOrientationTask).invoke(Unit)
            }
        }
    }
}
