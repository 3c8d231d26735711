/*
 * Bridges JavaScript running in a WebView to native code through IxmeRioAppInterfaceListener. Each
 * @JavascriptInterface method is called on the WebView's bridge thread. Nearly all of them pass
 * their work to webView.post so it runs on the UI thread. There, log records the call and the
 * arguments go to one listener callback. GET_SDK_VERSION is the one exception: it answers
 * synchronously. onReceiveIxmerioEvent parses a JSON event descriptor. It sends user-callback
 * events to specific callbacks plus onReceivedCommand, and sends built-in events to callbacks
 * whose arguments come from payload fields.
 */
package cloud.ixmerio.sdk

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.extension.error
import org.json.JSONObject

/**
 * The WebView serves both as the target of post and as the Context source handed to the listener;
 * the listener receives every forwarded call.
 */
class IxmeRioAppInterface(private val webView: WebView, private val listener: IxmeRioAppInterfaceListener) {

    // Throttled when a lifecycle scope is available, otherwise called directly
    private val showChatInput: (Unit) -> Unit = webView.findViewTreeLifecycleOwner()?.lifecycleScope?.let {
        // Both branches log and call onChatClicked the same way, so they differ only in the
        // throttleFirst wrapping bound to this scope.
        throttleFirst(coroutineScope = it) { _: Unit ->
            log("SHOW_CHAT_INPUT")
            listener.onChatClicked()
        }
    } ?: { _: Unit ->
        log("SHOW_CHAT_INPUT")
        listener.onChatClicked()
    }

    /**
     * Every bridged call passes through here. For example, log("ERROR", "E1, failed") produces
     * "JavascriptInterface.ERROR(E1, failed)" for both the debug output and the host's
     * webLogCallback.
     */
    private fun log(funcName: String, param: String = "") {
        val logMessage = "JavascriptInterface.$funcName($param)"
        debug(logMessage)
        listener.webLogCallback.invoke(logMessage)
    }

    @JavascriptInterface
    fun SYSTEM_INIT() {
        // Posting moves the work off the JavaScript bridge thread onto the WebView's UI thread;
        // the other methods follow the same pattern.
        webView.post {
            log("SYSTEM_INIT")
            listener.videoInitialized()
        }
    }

    @JavascriptInterface
    fun ERROR(code: String, message: String) {
        webView.post {
            log("ERROR", "$code, $message")
            listener.error(code, message)
        }
    }

    @JavascriptInterface
    fun NAVIGATION(url: String?) {
        webView.post {
            // A null url is logged as the bare word null and nothing is forwarded. Otherwise the
            // url is quoted in the log and trimmed before navigation, so ' /page ' becomes
            // "/page".
            log("NAVIGATION", if (url == null) "null" else "'$url'")
            url?.let {
                listener.navigation(it.trim())
            }
        }
    }

    @JavascriptInterface
    fun SHOW_CHAT_INPUT() {
        webView.post {
            // Logging happens inside showChatInput, so none is done here.
            showChatInput(Unit)
        }
    }

    @JavascriptInterface
    fun PLAY_VIDEO() {
        webView.post {
            log("PLAY_VIDEO")
            listener.playVideoByWeb()
        }
    }

    @JavascriptInterface
    fun PAUSE_VIDEO() {
        webView.post {
            log("PAUSE_VIDEO")
            listener.pause()
        }
    }

    @JavascriptInterface
    fun CLICK_SHARE_BTN(shareUrl: String) {
        webView.post {
            log("CLICK_SHARE_BTN", shareUrl)
            listener.onShareClicked(shareUrl)
        }
    }

    @JavascriptInterface
    fun CLOSE() {
        webView.post {
            log("CLOSE")
            listener.close()
        }
    }

    @JavascriptInterface
    fun RELOAD_VIDEO() {
        webView.post {
            log("RELOAD_VIDEO")
            listener.reloadVideo()
        }
    }

    @JavascriptInterface
    fun SET_VIDEO_MUTE(isMuted: Boolean) {
        webView.post {
            log("SET_VIDEO_MUTE", "isMuted=$isMuted")
            listener.setVideoMute(isMuted)
        }
    }

    @JavascriptInterface
    fun ENTER_PIP() {
        webView.post {
            log("ENTER_PIP")
            listener.onPIPClicked()
        }
    }

    @JavascriptInterface
    fun DOWNLOAD_COUPON(id: String?) {
        webView.post {
            // A null id is logged as "null" and no download is requested.
            log("DOWNLOAD_COUPON", id ?: "null")
            id?.let {
                listener.downloadCoupon(it)
            }
        }
    }

    @JavascriptInterface
    fun SHOW_NATIVE_DEBUG() {
        webView.post {
            // Only logs. The listener's showNativeDebug is reached solely through
            // onReceiveIxmerioEvent.
            log("SHOW_NATIVE_DEBUG")
        }
    }

    @JavascriptInterface
    fun SET_POSTER_URL(url: String?) {
        webView.post {
            log("SET_POSTER_URL", if (url == null) "null" else "'$url'")
            // Unlike NAVIGATION, a null url is forwarded to the listener as is.
            listener.posterImageDownload(url)
        }
    }

    @JavascriptInterface
    fun SET_LIVE_STREAM_URL(url: String?) {
        webView.post {
            log("SET_LIVE_STREAM_URL", if (url == null) "null" else "'$url'")
            listener.setLiveStreamUrl(url)
        }
    }


    @JavascriptInterface
    fun SET_IS_PLAYING_VIDEO(isPlayingVideo: Boolean) {
        webView.post {
            log("SET_IS_PLAYING_VIDEO", "$isPlayingVideo")
            listener.setIsPlayingVideo(isPlayingVideo)
        }
    }

    @JavascriptInterface
    fun WRITTEN(result: Int) {
        webView.post {
            log("WRITTEN", result.toString())
            listener.written(result)
        }
    }

    @JavascriptInterface
    fun GET_SDK_VERSION(): String {
        // This is not posted, because the value must be returned to JavaScript synchronously. As a
        // result, log and libraryVersionName run on the bridge thread.
        log("GET_SDK_VERSION")
        return listener.libraryVersionName
    }

    @JavascriptInterface
    fun CUSTOM_ACTION(json: String) {
        webView.post {
            log("CUSTOM_ACTION", json)
            listener.customAction(json)
        }
    }

    @JavascriptInterface
    fun SET_VIDEO_CURRENT_TIME(value: Float) {
        webView.post {
            log("SET_VIDEO_CURRENT_TIME", value.toString())
            listener.seekTo(value)
        }
    }

    @JavascriptInterface
    fun SET_CONF(payload: String) {
        webView.post {
            log("SET_CONF", payload)
            listener.setConfiguration(payload)
        }
    }

    @JavascriptInterface
    fun SET_USER_NAME(payload: String) {
        webView.post {
            log("SET_USER_NAME", payload)
            listener.setUserName(payload)
        }
    }

    @JavascriptInterface
    fun REPLAY(width: Int, height: Int) {
        webView.post {
            log("REPLAY", "$width, $height")
            listener.setReplayVideoSize(width, height)
        }
    }

    @JavascriptInterface
    fun DEBUG_LOG(log: String) {
        webView.post {
            // The this. qualifier makes the call target the member function rather than the String
            // parameter named log.
            this.log("DEBUG_LOG", log)
        }
    }

    @JavascriptInterface
    fun ON_CAMPAIGN_STATUS_CHANGED(status: String) {
        webView.post {
            log("ON_CAMPAIGN_STATUS_CHANGED", status)
            listener.onCampaignStatusChanged(status)
        }
    }

    @JavascriptInterface
    fun ENABLE_SWIPE_DOWN() {
        webView.post {
            log("ENABLE_SWIPE_DOWN")
            // ENABLE_SWIPE_DOWN and DISABLE_SWIPE_DOWN share setSwipeDown and differ only in the
            // flag.
            listener.setSwipeDown(true)
        }
    }

    @JavascriptInterface
    fun DISABLE_SWIPE_DOWN() {
        webView.post {
            log("DISABLE_SWIPE_DOWN")
            listener.setSwipeDown(false)
        }
    }

    @JavascriptInterface
    fun onReceiveIxmerioEvent(ixmerioEvent: String, payload: String?) {
        webView.post {
            log("onReceiveIxmerioEvent", "ixmerioEvent=$ixmerioEvent, payload=$payload")
            try {
                // A missing key, a wrong type or malformed JSON throws here or below. The throw
                // jumps to the catch, so the event is dropped after the error is reported.
                val json = JSONObject(ixmerioEvent)
                val eventName: String = json.getString("name")
                val type: Any = json.getJSONObject("metadata").get("type")
                // The equality check succeeds only when metadata.type is exactly this string; a
                // number or any other value falls through to the built-in dispatch.
                if (type == USER_IMPLEMENTS_CALLBACK) {
                    when (eventName) {
                        "ON_SUCCESS_CAMPAIGN_JOIN" -> listener.onSuccessCampaignJoin()
                        "WILL_REDIRECT_CAMPAIGN" -> {
                            // The return leaves the whole posted lambda, so a
                            // WILL_REDIRECT_CAMPAIGN without a payload also skips
                            // onReceivedCommand.
                            if (payload == null) return@post
                            val body = JSONObject(payload)
                            // A payload of {"ck":"abc"} passes "abc"; a payload without "ck"
                            // passes an empty string.
                            val ck = if (body.has("ck")) body.getString("ck") else ""
                            listener.willRedirectCampaign(ck)
                        }

                        else -> {}
                    }
                    // Runs for every user-callback event, including those already handled above,
                    // with a null payload replaced by an empty object. The return keeps such
                    // events out of the built-in dispatch.
                    listener.onReceivedCommand(webView.context, eventName, JSONObject(payload ?: "{}"))
                    return@post
                }

                // Every built-in event below but SHOW_NATIVE_DEBUG reads its fields from the
                // payload, so a null payload drops the event; unknown names fall through silently.
                if (payload == null) {
                    if (eventName == "SHOW_NATIVE_DEBUG") listener.showNativeDebug()
                    return@post
                }
                when (eventName) {
                    "ON_CHANGED_VIDEO_EXPANDED" -> {
                        // org.json's getBoolean also accepts the strings "true" and "false", so
                        // {"videoExpanded":"true"} works as well.
                        val isExpanded = JSONObject(payload).getBoolean("videoExpanded")
                        listener.onChangedVideoExpanded(isExpanded)
                    }

                    "ON_CONFIG_RECEIVED" -> {
                        val data = JSONObject(payload)
                        listener.onConfigReceived(data.getString("videoAspectRatio"))
                    }

                    "OPEN_DEEPLINK" -> {
                        val scheme = JSONObject(payload).getString("scheme")
                        // Uri.parse does not validate its input, so a malformed scheme string
                        // still yields a Uri for the listener.
                        listener.openDeeplink(Uri.parse(scheme))
                    }

                    "SET_VIDEO_POSITION" -> {
                        val data = JSONObject(payload)
                        // getInt truncates fractional numbers and parses numeric strings, so
                        // {"x":10.7} gives 10 and {"x":"12"} gives 12.
                        val posX = data.getInt("x")
                        val posY = data.getInt("y")
                        val width = data.getInt("width")
                        val height = data.getInt("height")
                        val centerCrop = data.getBoolean("centerCrop")
                        listener.setVideoPosition(posX, posY, width, height, centerCrop)
                    }

                    "PLAY_SOUND" -> {
                        val data = JSONObject(payload)
                        listener.playSound(data.getString("alias"), data.getString("url"))
                    }

                    "STOP_SOUND" -> {
                        val data = JSONObject(payload)
                        listener.stopSound(data.getString("alias"))
                    }

                    "SET_SOUNDS" -> {
                        val data = JSONObject(payload)
                        // The raw JSONArray is handed over with the context; interpreting its
                        // entries is left to the listener.
                        listener.setSounds(webView.context, data.getJSONArray("sounds"))
                    }

                    "SET_PLAYBACK_SPEED" -> {
                        val data = JSONObject(payload)
                        // The rate is read as a double and narrowed to Float, so 1.25 arrives as
                        // 1.25f.
                        listener.setPlaybackSpeed(data.getDouble("rate").toFloat())
                    }

                    "VIBRATE" -> {
                        val data = JSONObject(payload)
                        listener.vibrate(data.getString("type"))
                    }

                    "SET_SCREEN_ORIENTATION" -> {
                        val data = JSONObject(payload)
                        listener.setScreenOrientation(data.getString("orientation"))
                    }

                    "SHOW_NATIVE_DEBUG" -> listener.showNativeDebug()
                }
            } catch (e: Exception) {
                // Any callback already invoked before the throw is not undone. For example,
                // onSuccessCampaignJoin fires before a malformed payload makes the JSONObject at
                // the onReceivedCommand call throw.
                error(e)
            }
        }

    }

    companion object {
        /**
         * Compared against metadata.type to choose between the user-callback path and the built-in
         * event path.
         */
        private const val USER_IMPLEMENTS_CALLBACK = "USER_IMPLEMENTS_CALLBACK"
    }
}
