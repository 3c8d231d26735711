/*
 * Sets the activity to sensor-driven orientation, so the screen follows device rotation again.
 */
package cloud.ixmerio.sdk

import android.content.pm.ActivityInfo

class RequestedOrientationTask(private val activity: IxmeRioPlayerActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }
}
