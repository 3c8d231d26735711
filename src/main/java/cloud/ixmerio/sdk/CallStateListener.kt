/*
 * Forwards telephony call-state changes to the player activity's view model, turning idle, ringing
 * and off-hook into the matching view-model calls.
 */
package cloud.ixmerio.sdk

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class CallStateListener(private val activity: IxmeRioPlayerActivity) : PhoneStateListener() {
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        // Any other state value is ignored, and the incoming number is never read.
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                activity.viewModel.callStateIdle()
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                activity.viewModel.callStateRinging()
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                activity.viewModel.callStateOffHook()
            }
        }
    }
}
