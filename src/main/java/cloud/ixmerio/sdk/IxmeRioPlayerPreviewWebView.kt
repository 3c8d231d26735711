/*
 * Hosts a WebView inside a ConstraintLayout and relays what the loaded page asks for to a
 * host-supplied Listener. The layout is inflated and the WebView wired once, at construction. A
 * chrome client forwards JavaScript alert and confirm dialogs and load progress. A web client
 * reports finished pages and detaches the JavaScript bridge whenever plain http is seen, and a
 * bridge object registered under one name turns page commands into Listener calls or updates to
 * global SDK state. The Listener is stored by setListener and read at each callback, so
 * listener-bound calls that arrive before it is set are dropped, while dialogs then resolve on
 * their own.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.extension.error
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

/**
 * JvmOverloads generates three constructors, so the view can be created from code or inflated from
 * XML with its attributes.
 */
class IxmeRioPlayerPreviewWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Created on the first touch event; onTouchEvent feeds every event through it.
     */
    private val gestureDetector by lazy {
        GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            // The down is taken so the rest of the gesture, and with it the fling, comes here.
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onFling(
                event1: MotionEvent,
                event2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                val diffX: Float = event2.x - event1.x
                val diffY: Float = event2.y - event1.y
                // Only mostly vertical flings count; for a drag from (100, 100) to (150, 500),
                // diffY is 400 against diffX 50, so the vertical branch is taken.
                if (abs(diffY) > abs(diffX)) {
                    // Positive diffY means downward movement; 400 passes the 300-pixel minimum,
                    // while an upward or shorter drag stops here.
                    if (diffY > SWIPE_MIN_DISTANCE) {
                        // Velocity is compared by magnitude, and the page can turn this gesture
                        // off through setSwipeDown.
                        if (abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && isSwipeDown) {
                            listener?.onPIPClicked()
                        }
                    }
                }
                // Returning false reports the fling as not consumed even when the callback fired,
                // so onTouchEvent also passes that event to the superclass.
                return false
            }
        })
    }
    /**
     * Inflating with this view as root attaches the layout to it, so the WebView lookup below
     * searches the inflated children.
     */
    private val view: View by lazy { inflate(context, R.layout.view_player_webview_ixmerio, this) }
    /**
     * First read inside setupWebView during init, which also forces the inflation above.
     */
    private val webView: WebView by lazy { view.findViewById<WebView>(R.id.webView) }
    /**
     * Starts enabled and is changed only by the page through setSwipeDown.
     */
    private var isSwipeDown = true
    private var listener: Listener? = null
    /**
     * With the defaults 9 and 16, videoAspectRatio reads 9:16 until the page sends a valid ratio.
     */
    private var videoNumerator = 9
    private var videoDenominator = 16
    val videoAspectRatio: String get() = "$videoNumerator:$videoDenominator"

    /**
     * Parses a ratio such as 4:3 into numerator 4 and denominator 3; null input, a string without
     * exactly one colon such as 16:9:1, or a non-integer first part leaves both fields as they
     * were.
     */
    private fun setVideoAspectRatio(ratio: String?) {
        if (ratio == null) {
            return
        }
        val ratios = ratio.split(":")
        if (ratios.size != 2) {
            return
        }
        videoNumerator = ratios[0].toIntOrNull() ?: return
        videoDenominator = ratios[1].toIntOrNull() ?: return
        debug("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
    }

    init {
        // Runs during construction, so the bridge is registered before any caller can load a URL;
        // the Listener is still null at this point.
        setupWebView()
    }

    private fun setupWebView() {

        // Each dialog handler returns true and so takes over the dialog; the page stays blocked
        // until confirm or cancel is called on the result.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // The listener gets a callback that confirms the alert; with no listener the alert
                // is confirmed at once.
                listener?.onJsAlert(message) {
                    result?.confirm()
                } ?: result?.confirm()
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Confirm and cancel map to the two callbacks; with no listener the dialog is
                // cancelled, so the page's confirm call returns false.
                listener?.onJsConfirm(
                    message,
                    {
                        result?.confirm()
                    },
                    {
                        result?.cancel()
                    }) ?: result?.cancel()
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress is passed on as WebView reports it, from 0 to 100.
                listener?.onWebViewLoadingProgressChanged(newProgress)
            }
        }
        
        val context = webView.context
        // Subclassing the shared client keeps its base behaviour; each override calls super before
        // or after its own step.
        webView.webViewClient =
            object : IxmeRioWebViewClient(context) {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Fires for each finished page load, not only for the URL given to
                    // setLandingUrl.
                    listener?.onWebViewPageFinished()
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Removed before an http page starts, as a removal shows only from the next page on
                    if (request?.url?.scheme == "http" && request.isForMainFrame) {
                        view?.removeJavascriptInterface("IxmeRioAppInterface")
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    val requestURL = request?.url
                    val scheme = requestURL?.scheme
                    // Plain http pages must not reach the native bridge
                    if (scheme == "http") {
                        // This callback runs off the UI thread, so the removal is posted to the
                        // WebView's thread; it also fires for subresources such as scripts or
                        // images fetched over http.
                        view?.post {
                            view.removeJavascriptInterface("IxmeRioAppInterface")
                        }
                    }
                    return super.shouldInterceptRequest(view, request)
                }

                // The same http check for the deprecated overload that receives only the URL
                // string.
                override fun shouldInterceptRequest(
                    view: WebView?,
                    url: String?
                ): WebResourceResponse? {
                    val requestURL = Uri.parse(url)
                    val scheme = requestURL?.scheme
                    if (scheme == "http") {
                        view?.post {
                            view.removeJavascriptInterface("IxmeRioAppInterface")
                        }
                    }
                    return super.shouldInterceptRequest(view, url)
                }
            }
        // Registered under the same name that the web client and setLandingUrl remove, so once
        // removed the page no longer sees these methods.
        webView.addJavascriptInterface(
            IxmeRioAppInterface(webView, object : IxmeRioAppInterfaceListener {
                override fun error(error: String, errorMessage: String) {
                    listener?.error(error, errorMessage)
                }

                override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
                    // Event log commands are parsed and logged first; every command, logged or
                    // not, is then passed to the global handler.
                    if (command == "EVENT_LOG") {
                        val eventLogData = IxmeRioLog.Data.fromJSONObject(data)
                        // When parsing yields null only the log entry is skipped; the command is
                        // still forwarded below.
                        if (eventLogData != null) {
                            IxmeRio.handler?.log(eventLogData)
                        }
                    }
                    IxmeRio.handler?.onReceivedCommand(context, command, data)
                }

                // Web log lines are discarded, as the returned lambda ignores its argument.
                override val webLogCallback: (String) -> Unit get() {
                    return {}
                }

                override fun onChangedVideoExpanded(expand: Boolean) {
                }

                override fun onSuccessCampaignJoin() {
                    // Sets a global flag instead of calling the listener, so the join is recorded
                    // even with no listener set.
                    IxmeRio.isSuccessCampaignJoin = true
                }

                override fun close() {
                    listener?.close()
                }

                override fun posterImageDownload(url: String?) {
                    listener?.onPosterImage(url)
                }

                override fun setConfiguration(payload: String) {
                    // Bridge methods are called on a background thread, so the parsing and every
                    // listener call below are posted to the WebView's thread.
                    webView.post {
                        try {
                            val config = JSONObject(payload)
                            // The three chat fields, isReplay and campaignInfo are required; a
                            // missing or wrongly typed one throws JSONException, and listener
                            // calls made before that point have already run.
                            val chatInputHint = config.getString("chatInputPlaceholderText")
                            val inputSendText = config.getString("chatInputSendText")
                            val chatInputMaxLength = config.getInt("chatInputMaxLength")
                            // With the key present, the parsed ratio is reported, or the previous
                            // stored value if parsing fails; without it 9:16 is sent.
                            if (config.has("videoAspectRatio")) {
                                setVideoAspectRatio(config.getString("videoAspectRatio"))
                                listener?.onAspectRatio(videoAspectRatio)
                            } else {
                                listener?.onAspectRatio("9:16")
                            }
                            listener?.setChatInputInfo(
                                chatInputHint,
                                inputSendText,
                                chatInputMaxLength
                            )
                            listener?.setMode(config.getBoolean("isReplay"))
                            listener?.onCampaignInfo(config.getJSONObject("campaignInfo"))
                        } catch (e: JSONException) {
                            error(e)
                            listener?.completeConfiguration(false)
                            return@post
                        }
                        // Reached only when every field above was read and forwarded without an
                        // exception.
                        listener?.completeConfiguration(true)
                    }
                }

                override fun onShareClicked(content: String) {
                    listener?.onShareClicked(content)
                }
                override fun onChatClicked() {
                    listener?.onChatClicked()
                }

                override fun customAction(payload: String) {
                    listener?.customAction(payload)
                }

                override val libraryVersionName: String get() {
                    return "1.4.8.1"
                }

                override fun openDeeplink(scheme: Uri) {
                    listener?.openDeeplink(scheme.toString())
                }

                override fun reloadVideo() {
                    listener?.reloadVideo()
                }

                override fun onPIPClicked() {
                    listener?.onPIPClicked()
                }

                // Passes the ratio straight to the listener without changing the stored numerator
                // and denominator.
                override fun onConfigReceived(videoAspectRatio: String) {
                    listener?.onAspectRatio(videoAspectRatio)
                }

                override fun setSwipeDown(isSwipeDown: Boolean) {
                    // Stored here for the fling check and also forwarded to the listener.
                    this@IxmeRioPlayerPreviewWebView.isSwipeDown = isSwipeDown
                    listener?.setSwipeDown(isSwipeDown)
                }
                override fun onCampaignStatusChanged(status: String) {
                    listener?.onCampaignStatusChanged(status)
                }

                override fun setReplayVideoSize(width: Int, height: Int) {
                    listener?.setReplayVideoSize(width = width, height = height)
                }

                override fun videoInitialized() {
                    listener?.videoInitialized()
                }

                override fun setLiveStreamUrl(url: String?) {
                    listener?.setLiveStreamUrl(url)
                }

                override fun stopSound(alias: String) {
                }

                override fun playSound(alias: String, url: String) {
                    listener?.playSound(alias, url)
                }

                override fun setSounds(context: Context, sounds: JSONArray) {
                    // The context argument is not passed on; the listener receives only the sound
                    // list.
                    listener?.setSounds(sounds)
                }

                override fun setVideoPosition(
                    x: Int,
                    y: Int,
                    width: Int,
                    height: Int,
                    centerCrop: Boolean
                ) {
                }

                override fun setUserName(payload: String) {
                    listener?.setUserName(payload)
                }

                override fun setVideoMute(isMuted: Boolean) {
                    listener?.setVideoMute(isMuted)
                }

                override fun pause() {
                    listener?.pause()
                }

                override fun vibrate(type: String) {
                    listener?.onVibrate(type)
                }

                override fun setIsPlayingVideo(isPlayingVideo: Boolean) {
                }

                override fun playVideoByWeb() {
                    listener?.playVideoByWeb()
                }

                override fun setPlaybackSpeed(rate: Float) {
                }

                override fun setScreenOrientation(type: String) {
                }

                override fun navigation(url: String?) {
                    listener?.navigation(url)
                }

                override fun seekTo(seekSec: Float) {
                    listener?.seekTo(seekSec)
                }

                override fun showNativeDebug() {
                }

                override fun downloadCoupon(id: String?) {
                    listener?.downloadCoupon(id)
                }

                override fun willRedirectCampaign(ck: String) {
                    // An empty key is ignored; otherwise the global campaign key is replaced
                    // before the listener is told of the redirect.
                    if (ck.isNotEmpty()) {
                        IxmeRio.setCampaignKey(ck)
                        listener?.willRedirectCampaign(ck)
                    }
                }

                override fun written(result: Int) {
                    listener?.written(result)
                }
            }), "IxmeRioAppInterface")
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        // GONE, unlike INVISIBLE, also removes the view from layout.
        visibility = View.GONE
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event first; only events it does not consume reach
        // ConstraintLayout's own handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    fun setListener(listener: Listener) {
        // Replaces any earlier listener; later callbacks reach only the new one.
        this.listener = listener
    }

    fun setLandingUrl(url: String?) {
        if (url == null) {
            return
        }
        // Plain http pages must not reach the native bridge, and a removal shows only from the next page on
        if (Uri.parse(url).scheme == "http") {
            webView.removeJavascriptInterface("IxmeRioAppInterface")
        }
        // For an http URL the page loads without the bridge, while https and other schemes keep
        // it.
        webView.loadUrl(url)
    }

    /**
     * Abstract members must be implemented by the host; open members do nothing by default, except
     * the two dialog hooks, which resolve the dialog.
     */
    abstract class Listener {
        abstract fun setLiveStreamUrl(url: String?)

        abstract fun playVideoByWeb()
        open fun setVideoMute(isMuted: Boolean) {}
        abstract fun videoInitialized()
        open fun willRedirectCampaign(campaignKey: String) {}
        open fun setReplayVideoSize(width: Int, height: Int) {}
        abstract fun onPosterImage(url: String?)
        abstract fun pause()
        open fun onVibrate(type: String) {}
        open fun setUserName(payload: String?) {}
        open fun setSwipeDown(isEnabled: Boolean) {}
        open fun setMode(isReplay: Boolean) {}
        open fun playSound(alias: String, url: String) {}
        open fun setSounds(sounds: JSONArray) {}
        open fun setChatInputInfo(hint: String?, sendBtnText: String?, maxLength: Int) {}
        open fun seekTo(value: Float) {}
        abstract fun onAspectRatio(ratio: String)
        open fun onPIPClicked() {}
        open fun downloadCoupon(couponId: String?) {}
        open fun onCampaignInfo(campaignInfo: JSONObject?) {}
        open fun debugLog(log: String?) {}
        open fun setIsPlayingVideo(isPlayingVideo: Boolean) {}
        /**
         * Called once for each setConfiguration payload, with false when a required field was
         * missing or malformed.
         */
        abstract fun completeConfiguration(isSuccess: Boolean)
        open fun customAction(payload: String?) {}
        open fun reloadVideo() {}
        open fun navigation(url: String?) {}
        open fun onChatClicked() {}
        open fun openDeeplink(scheme: String) {}
        open fun onShareClicked(shareUrl: String?) {}
        abstract fun onWebViewPageFinished()
        abstract fun onWebViewLoadingProgressChanged(progress: Int)
        /** The page waits until the callback runs; by default it runs at once. */
        open fun onJsAlert(message: String?, callback: (() -> Unit)? = null) { callback?.invoke() }
        /** The page waits until one callback runs; by default the dialog is cancelled. */
        open fun onJsConfirm(
            message: String?,
            confirmCallback: (() -> Unit)? = null,
            cancelCallback: (() -> Unit)? = null
        ) { cancelCallback?.invoke() }
        abstract fun error(code: String, message: String?)
        open fun onCampaignStatusChanged(status: String?) {}
        open fun showNativeDebug() {}
        open fun written(result: Int) {}
        abstract fun close()
    }

    companion object {
        /**
         * The distance is in pixels, and the velocity is in pixels per second as GestureDetector
         * reports it.
         */
        private const val SWIPE_MIN_DISTANCE = 300
        private const val SWIPE_THRESHOLD_VELOCITY = 40
    }
}
