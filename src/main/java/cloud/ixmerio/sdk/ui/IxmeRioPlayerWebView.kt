package cloud.ixmerio.sdk.ui

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioAppInterface
import cloud.ixmerio.sdk.IxmeRioAppInterfaceListener
import cloud.ixmerio.sdk.JsAlertOkAction
import cloud.ixmerio.sdk.JsConfirmCancelAction
import cloud.ixmerio.sdk.JsConfirmOkAction
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView
import org.json.JSONObject

/**
 * The full-screen player's page. The page calls the app through window.IxmeRioAppInterface; the
 * app sends the page every message in one form, a {"command", "payload"} object handed to
 * window.onReceiveIxmerioCommand.
 */
class IxmeRioPlayerWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : IxmeRioBaseWebView(context, attrs, defStyleAttr) {

    init {
        // The page's alert and confirm dialogs are shown as native dialogs.
        webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ -> JsAlertOkAction(result)() }
                    .show()
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ -> JsConfirmOkAction(result)() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> JsConfirmCancelAction(result)() }
                    .show()
                return true
            }
        }
    }

    /**
     * Registers the bridge the page calls, with the listener that handles its calls.
     */
    fun setListener(listener: IxmeRioAppInterfaceListener) {
        addJavascriptInterface(IxmeRioAppInterface(this, listener), "IxmeRioAppInterface")
    }

    fun onPIPModeChanged(isPipMode: Boolean) = send("ON_PIP_MODE_CHANGED", JSONObject().put("isPipMode", isPipMode))

    fun setIsPlayingVideo(isPlaying: Boolean) = send("SET_IS_PLAYING_VIDEO", JSONObject().put("isPlaying", isPlaying))

    fun reloadBtn(isShown: Boolean) = send("RELOAD_BTN", JSONObject().put("isShown", isShown))

    /** Durations and times are in seconds. */
    fun onVideoDurationChanged(duration: Float) = send("ON_VIDEO_DURATION_CHANGED", JSONObject().put("duration", duration.toDouble()))

    fun onVideoTimeUpdated(currentTime: Float) = send("ON_VIDEO_TIME_UPDATED", JSONObject().put("currentTime", currentTime.toDouble()))

    fun onVideoMetadataUpdated(metadata: String) = send("ON_VIDEO_METADATA_UPDATED", JSONObject(metadata))

    fun videoInitialized() = send("VIDEO_INITIALIZED", JSONObject())

    fun hiddenChatInput() = send("HIDDEN_CHAT_INPUT", JSONObject())

    fun setChatListMarginBottom(marginBottom: Int) = send("SET_CHAT_LIST_MARGIN_BOTTOM", JSONObject().put("marginBottom", marginBottom))

    /** The message is the JSON object of a chat message, such as {"message": "hi"}. */
    fun write(message: String) = send("WRITE", JSONObject(message))

    fun setVideoMute(isMuted: Boolean) = send("SET_VIDEO_MUTE", JSONObject().put("isMuted", isMuted))

    fun sendLifecycleState(event: Lifecycle.Event) = send("ON_LIFECYCLE_STATE", JSONObject().put("state", event.name))

    fun completeCustomAction(id: String) = send("COMPLETE_CUSTOM_ACTION", JSONObject().put("id", id))

    fun customActionResult(
        id: String,
        isSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) = send("CUSTOM_ACTION_RESULT", result(isSuccess, message, couponStatus.name, alertType?.name).put("id", id))

    fun customActionResult(id: String, isSuccess: Boolean, message: String, couponStatus: String, alertType: String) =
        send("CUSTOM_ACTION_RESULT", result(isSuccess, message, couponStatus, alertType).put("id", id))

    fun completeDownloadCoupon(couponId: String) = send("COMPLETE_DOWNLOAD_COUPON", JSONObject().put("couponId", couponId))

    fun couponDownloadResult(
        couponId: String,
        isSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) = send("DOWNLOAD_COUPON_RESULT", result(isSuccess, message, couponStatus.name, alertType?.name).put("couponId", couponId))

    fun couponDownloadResult(couponId: String, isSuccess: Boolean, message: String, couponStatus: String, alertType: String) =
        send("DOWNLOAD_COUPON_RESULT", result(isSuccess, message, couponStatus, alertType).put("couponId", couponId))

    /** The message is already a {"command", "payload"} object. */
    fun sendCommandMessage(message: String) {
        evaluateJavascript("window.onReceiveIxmerioCommand($message)", null)
    }

    fun sendCommandMessage(message: JSONObject) = sendCommandMessage(message.toString())

    private fun send(command: String, payload: JSONObject) =
        sendCommandMessage(JSONObject().put("command", command).put("payload", payload))

    private fun result(isSuccess: Boolean, message: String?, couponStatus: String, alertType: String?) =
        JSONObject().put("success", isSuccess).put("message", message).put("couponStatus", couponStatus).put("alertType", alertType)
}
