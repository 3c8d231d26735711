package cloud.ixmerio.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.emptyIxmeRioLog
import cloud.ixmerio.sdk.exoplayer.IxmeRioBasePreview
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * IxmeRioPreview is a specialized view in the IxmeRio SDK that provides a live preview of IxmeRio content.
 *
 * It is designed to be used within an Activity or Fragment and offers two main modes:
 * - Embedded mode: The preview is embedded within a parent view.
 * - Popup mode: The preview is shown as a popup over other content.
 *
 * Integration Notes:
 * - For correct operation, accessKey and campaignKey must be provided and set at the time of calling start().
 *
 */
class IxmeRioPreview @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    companion object {
        /**
         * @suppress
         */
        @JvmStatic
        fun hidePopup() {
            IxmeRioBasePreview.innerHidePopup()
        }

        /**
         * Convenience method to show a preview popup for landing.
         *
         * ### Usage Example
         * ```kotlin
         * IxmeRioPreview.showPopup(
         *     activity = this,
         *     accessKey = "your_access_key",
         *     campaignKey = "your_campaign_key",
         *     height = 200,
         *     width = 150,
         *     useCloseButton = false,
         *     position = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
         *     onClickListener = OnClickListener { view ->
         *         IxmeRioPreview.hidePopup()
         *         // ...
         *     },
         *     referrer = "some_referrer"
         * )
         * ```
         *
         * @param activity Current foreground activity for displaying the preview.
         * @param accessKey Access key provided by IxmeRio.
         * @param campaignKey Campaign key created in IxmeRio SHOW.
         * @param height Height of the preview.
         * @param width Width of the preview.
         * @param marginTop Margin for the top of the preview.
         * @param marginBottom Margin for the bottom of the preview.
         * @param marginLeft Margin for the left of the preview.
         * @param marginRight Margin for the right of the preview.
         * @param canTransition Whether the user can set transition to - or from the preview.
         * @param canVibrated Whether vibration is allowed.
         * @param useCloseButton Whether to use a close button.
         * @param position Position of the popup.
         * @param onClickListener Functionality to be performed after clicking the preview.
         * @param referrer Optional referrer passed to the landing URL.
         */
        @JvmStatic
        fun showPopup(
            activity: Activity,
            accessKey: String,
            campaignKey: String,
            height: Int,
            width: Int,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            canTransition: Boolean = true,
            canVibrated: Boolean = true,
            useCloseButton: Boolean = false,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            referrer: String? = null,
            onClickListener: OnClickListener? = null
        ) {
            showPopup(
                IxmeRioPreviewData(activity, accessKey, campaignKey).apply {
                    this.height = height
                    this.width = width
                    this.marginTop = marginTop
                    this.marginBottom = marginBottom
                    this.marginLeft = marginLeft
                    this.marginRight = marginRight
                    this.canTransition = canTransition
                    this.canVibrated = canVibrated
                    this.useCloseButton = useCloseButton
                    this.position = position
                    this.referrer = referrer
                    this.onClickListener = onClickListener
                }
            )
        }

        /**
         * Convenience method to show a preview popup for landing using IxmeRioPreviewData.
         *
         * ### Usage Example
         * ```kotlin
         * val previewData = IxmeRioPreviewData(activity, accessKey, campaignKey).apply {
         *     height = 200
         *     width = 150
         *     useCloseButton = false
         *     position = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT
         * }
         *
         * IxmeRioPreview.showPopup(previewData)
         * ```
         *
         * @param data IxmeRioPreviewData containing the preview's configuration settings, including dimensions, margins, position, and optional click behaviors.
         *
         */
        @JvmStatic
        fun showPopup(data: IxmeRioPreviewData) {
            val layoutInflater = data.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated without a parent, so the wrapper gets no layout params from a root. It is
            // handed to innerShowPopup as a detached view.
            val popupView = layoutInflater.inflate(R.layout.view_preview_wrapper_ixmerio, null)
            val preview = popupView.findViewById<IxmeRioPreview>(R.id.preview)

            // These local functions are passed by reference to innerShowPopup, which decides when
            // each runs.
            fun startPreview() {
                preview.apply {
                    useCloseButton(data.useCloseButton)
                    setOnClickListener(data.onClickListener)
                    // The popup's touch listener takes the taps and drags and performs this click.
                    isClickable = false
                    // This close listener also hides the popup. forwardCloseOnly replaces it with one
                    // that only forwards the event.
                    setOnCloseListener(object : OnCloseListener {
                        override fun onClosed(view: IxmeRioPreview) {
                            data.onCloseListener?.onClosed(view)
                            hidePopup()
                        }
                    })
                    data.onDimensionRatioListener?.let { setOnDimensionRatioListener(it) }
                    start(accessKey = data.accessKey, campaignKey = data.campaignKey, data.referrer)
                }
                // If the activity is not a LifecycleOwner, the cast throws and is ignored. The
                // preview then keeps playing without following the activity lifecycle.
                try {
                    preview.setLifecycleObserver(data.activity as LifecycleOwner)
                } catch (e: Exception) {
                }
            }

            fun stopPreview() {
                preview.apply {
                    stop()
                }
            }

            fun releasePreview() {
                preview.apply {
                    release()
                }
            }

            fun initializePreviewPlayer() {
                preview.apply {
                    initializePlayer()
                    setOnClickListener(data.onClickListener)
                    isClickable = false
                }
            }

            fun forwardCloseOnly() {
                preview.setOnCloseListener(object : OnCloseListener {
                    override fun onClosed(view: IxmeRioPreview) {
                        data.onCloseListener?.onClosed(view)
                    }
                })
            }

            // The two keys are passed as a list in the order accessKey, then campaignKey.
            IxmeRioBasePreview.innerShowPopup(
                data.activity,
                data.height,
                data.width,
                listOf(data.accessKey, data.campaignKey),
                data.marginTop,
                data.marginBottom,
                data.marginLeft,
                data.marginRight,
                false,
                data.canVibrated,
                data.enabledSwipeOut,
                data.position,
                View.OnClickListener { preview.performClick() },
                popupView,
                { _ -> startPreview() },
                ::stopPreview,
                ::releasePreview,
                ::initializePreviewPlayer,
                ::forwardCloseOnly
            )
        }
    }

    private var canUseCloseButton: Boolean = false
    private var previewStreamUrl: String? = null
    /**
     * Every child lookup goes through this lazy view, so the first access of any of them inflates
     * the preview layout into this view.
     */
    private val view by lazy {
        createPreviewView(context, this)
    }
    private val previewParent: ConstraintLayout by lazy {
        view.findViewById<ConstraintLayout>(R.id.viewPreviewIxmerioPreviewParent)
    }
    private val backgroundImageView: IxmeRioWebViewPosterImageView by lazy {
        view.findViewById<IxmeRioWebViewPosterImageView>(R.id.viewPreviewIxmerioBackgroundImage)
    }
    internal val playerView: IxmeRioExoPlayer by lazy {
        view.findViewById<IxmeRioExoPlayer>(R.id.viewPreviewIxmerioPlayerView)
    }
    private val ixmerioPlayerPreviewWebView: IxmeRioPlayerPreviewWebView by lazy {
        view.findViewById<IxmeRioPlayerPreviewWebView>(R.id.viewPreviewIxmerioPlayerWebView)
    }
    private val transitionImageView: ImageView by lazy {
        view.findViewById<ImageView>(R.id.viewPreviewIxmerioTransitionImageView)
    }
    internal val backgroundTopDim: View by lazy {
        view.findViewById<View>(R.id.viewPreviewIxmerioBackgroundTopDim)
    }
    internal val closeButton: ImageView by lazy {
        view.findViewById<ImageView>(R.id.viewPreviewIxmerioCloseButton)
    }
    private val playerListener = object : IxmeRioExoPlayer.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {}

        override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
            if (state == IxmeRioExoPlayer.State.STATE_ENDED) {
                (this@IxmeRioPreview.context as? LifecycleOwner)?.lifecycleScope?.launch {
                    this@IxmeRioPreview.onPlaybackEnded(this@IxmeRioPreview)
                }
            }
        }

        override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
            // Every player error triggers a replay of the last stream URL. If none is stored,
            // nothing happens.
            this@IxmeRioPreview.retry()
        }

        override fun onMediaItemTransition(uri: Uri?) {

        }

        override fun onMetadata(jsonObject: JSONObject?) {
        }

        override fun onRenderedFirstFrame() {
            // The dim under the close button is shown only when a close button is in use.
            this@IxmeRioPreview.backgroundTopDim.visibility =
                if (this@IxmeRioPreview.canUseCloseButton) VISIBLE else GONE
        }

        override fun onPlayWhenReadyChanged(
            playWhenReady: Boolean,
            reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
        ) {

        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {

        }

        override fun onVideoSizeChanged(width: Int, height: Int) {

        }
    }

    // Follows the owner's lifecycle: plays on start, pauses on stop, releases on destroy.
    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                // The listener is re-added before playing because ON_STOP clears it.
                addPlayerListener()
                play()
            }
            Lifecycle.Event.ON_STOP -> {
                // Clearing listeners on stop keeps callbacks such as error retries from restarting
                // playback in the background.
                clearPlayerListener()
                pause()
            }
            // Release ends in the close listener, which in popup mode also hides the popup.
            Lifecycle.Event.ON_DESTROY -> release()
            else -> {}
        }
    }

    private fun addPlayerListener() {
        playerView.addListener(playerListener)
    }

    private fun clearPlayerListener() {
        playerView.clearListener()
    }

    private fun setCornerRounded(view: View) {
        view.outlineProvider = cornerRoundedOutlineProvider()
        view.clipToOutline = true
    }

    /**
     * Stays empty until start() or a redirect sets it. Logs sent before then carry an empty key.
     */
    private var campaignKey: String = ""

    /**
     * Properties declared below this block, such as the close and ratio listeners, are initialized
     * only after it runs. init() must therefore not assign them, or their initializers would
     * overwrite the values it set.
     */
    init {
        init()
    }

    private fun init() {
        ixmerioPlayerPreviewWebView.setListener(object : IxmeRioPlayerPreviewWebView.Listener() {
            override fun close() {
                release()
            }

            override fun completeConfiguration(isSuccess: Boolean) {
                debug("completeConfiguration=$isSuccess")
            }

            override fun debugLog(log: String?) {
                debug("debugLog=$log")
            }

            override fun error(code: String, message: String?) {
                debug("onError code=$code, message=${message}")
            }

            override fun onAspectRatio(ratio: String) {
                // If the parent's params are not ConstraintLayout params, the ratio is ignored and
                // the ratio listener is not notified.
                val param = previewParent.layoutParams as? LayoutParams ?: return
                param.dimensionRatio = ratio
                previewParent.layoutParams = param
                // The listener receives the same ratio string that was applied, for example
                // "9:16".
                _onDimensionRatioListener?.onRatio(ratio)
            }

            override fun onPosterImage(url: String?) {
                debug("posterImage url = $url")
                // An empty or null poster URL leaves the current image and dim visibility
                // untouched.
                if (url.isNullOrEmpty()) {
                    return
                }
                backgroundImageView.setImage(url)
                backgroundTopDim.visibility =
                    if (this@IxmeRioPreview.canUseCloseButton) VISIBLE else GONE
            }

            override fun onWebViewLoadingProgressChanged(progress: Int) {
                debug("loading=$progress%")
            }

            override fun onWebViewPageFinished() {
                debug("Preview landing finished")
            }

            override fun pause() {
                this@IxmeRioPreview.pause()
            }

            override fun playVideoByWeb() {
                play()
            }

            override fun setLiveStreamUrl(url: String?) {
                debug("liveStreamUrl = $url")
                // A null URL stops and hides the player and clears the stored URL, which makes
                // retry() do nothing until a new URL arrives.
                if (url == null) {
                    this@IxmeRioPreview.previewStreamUrl = null
                    playerView.stopVideo()
                    playerView.visibility = GONE
                } else {
                    playerView.prepareVideo(url)
                    // The URL is stored so that retry() can prepare it again after a player error.
                    this@IxmeRioPreview.previewStreamUrl = url
                    playerView.playVideo()
                    playerView.visibility = VISIBLE
                }
            }

            override fun videoInitialized() {
                debug("Preview VideoInitialized")
            }

            override fun willRedirectCampaign(campaignKey: String) {
                // A redirected campaign key replaces the one given to start(), so the close log
                // reports the redirected campaign.
                this@IxmeRioPreview.campaignKey = campaignKey
            }
        })
        // The transition name must match the one used on the receiving screen for the
        // shared-element transition to pair the views.
        transitionImageView.transitionName = context.getString(R.string.ixmerio_transition_preview)
        backgroundImageView.cornerRoundedEnabled = true
        // The player starts muted from construction, and initializePlayer() keeps it muted on
        // later starts.
        playerView.initializePlayer()
        playerView.setVolume(0f)
        // The web view stays hidden. It only drives the landing configuration and stream URL,
        // while the player shows the video.
        ixmerioPlayerPreviewWebView.hide()
        setCornerRounded(playerView)
        setCornerRounded(transitionImageView)
        setCornerRounded(backgroundTopDim)
        // Returning false leaves the touch unconsumed, so the click listener still fires after the
        // log.
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                IxmeRio.log("preview_to_player_mode", IxmeRioLog.Feature.ACTION)
            }
            false
        }
        closeButton.setOnClickListener {
            release()
        }
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener(this@IxmeRioPreview))
        }
    }

    private var _onCloseListener: OnCloseListener? = null
    private var _onDimensionRatioListener: OnDimensionRatioListener? = null
    val transitionView: View
        get() = transitionImageView

    fun getCurrentBitmap(): Bitmap? {
        return try {
            // The bitmap is read on a pool thread while get() blocks the caller until it returns.
            // The result is null when the surface is not a TextureView, and any exception also
            // yields null.
            val thumbnail: Bitmap? = Executors.newCachedThreadPool().submit(Callable {
                playerView.videoSurfaceView.let {
                    (it as? TextureView)?.bitmap
                }
            }).get()
            // The captured frame is put on the transition image, so a shared-element transition
            // starts from the current video frame.
            transitionImageView.setImageBitmap(thumbnail)
            thumbnail
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Initializes the player muted and registers the player listener.
     */
    fun initializePlayer() {
        playerView.initializePlayer()
        playerView.setVolume(0f)
        addPlayerListener()
    }

    /**
     * Pauses the video playback if available.
     */
    fun pause() {
        playerView.pauseVideo()
    }

    /**
     * Starts or resumes the video playback if available.
     */
    fun play() {
        playerView.playVideo()
    }

    /**
     * Releases resources associated with the IxmeRioPreview.
     */
    fun release() {
        // The close log, close listener and hiding run in the release callback, after the player
        // has been released.
        playerView.releasePlayer {
            IxmeRio.log(
                "player_close", IxmeRioLog.Feature.ACTION, campaignKey, mapOf(
                    "type" to "preview"
                )
            )
            // In popup mode this listener calls hidePopup(), so releasing the preview also removes
            // the popup.
            _onCloseListener?.onClosed(this)
            playerView.visibility = GONE
        }
    }

    /**
     * @suppress
     *
     * Prepares and plays the last stream URL again.
     */
    fun retry() {
        debug("retry : previewStreamUrl=${previewStreamUrl}")
        previewStreamUrl?.let {
            playerView.prepareVideo(it)
            playerView.playVideo()
        }
    }

    /**
     * Registers a lifecycle observer that plays, pauses and releases the preview with the owner's lifecycle.
     * The preview is released when the owner is destroyed.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        // Removing first keeps a single registration when this is called more than once for the
        // same owner.
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    /**
     * Sets the onClickListener for the IxmeRioPreview.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        // A wrapper is installed even for a null listener, so the view stays clickable but does
        // nothing. The analytics source is set before the caller's listener runs.
        super.setOnClickListener { view ->
            listener?.let {
                IxmeRio.setFromForAnalytics(IxmeRioAnalytics.From.SDK_PREVIEW)
                it.onClick(view)
            }
        }
    }

    /**
     * Starts landing with accessKey and campaignKey.
     *
     * @param accessKey Identifying key for accessing IxmeRio.
     * @param campaignKey IxmeRio campaign key.
     *
     */
    @JvmOverloads
    fun start(accessKey: String?, campaignKey: String?, referrer: String? = null) {
        // A missing key is only logged. Nothing is loaded and no player is prepared.
        if (accessKey == null) {
            context.emptyIxmeRioLog("accessKey")
            return
        }
        if (campaignKey == null) {
            context.emptyIxmeRioLog("campaignKey")
            return
        }
        this.campaignKey = campaignKey
        // The suffix begins with '&', so this relies on the landing URL already carrying a query
        // string.
        val landingUrl = "${IxmeRio.makeLandingUrl(accessKey, campaignKey, referrer)}&preview=1"
        // The player is initialized again here so that a preview whose player was released can be
        // started anew.
        initializePlayer()
        start(landingUrl)
    }

    /**
     * Starts landing with the provided landing URL.
     */
    internal fun start(previewUrl: String) {
        debug("preview landing url = $previewUrl")
        IxmeRio.log("player_start", IxmeRioLog.Feature.ACTION, mapOf("type" to "preview"))
        ixmerioPlayerPreviewWebView.setLandingUrl(previewUrl)
    }

    /**
     * Stops the video playback.
     */
    fun stop() {
        playerView.stopVideo()
    }

    /**
     * Enables or disables the use of a close button in the preview.
     */
    fun useCloseButton(canUse: Boolean) {
        // The flag is also forced on in multi-window mode, so the dim overlay shown after the
        // first frame or poster can appear even when canUse is false. The layout listener,
        // however, still receives the caller's canUse unchanged.
        canUseCloseButton = canUse || (context as? Activity)?.isInMultiWindowMode == true
        ((context as? LifecycleOwner)?.lifecycleScope?.launch {
            viewTreeObserver.addOnGlobalLayoutListener(
                closeButtonLayoutListener(
                    this@IxmeRioPreview, canUse
                )
            )
        }) ?: run {
            backgroundTopDim.visibility = if (canUse) VISIBLE else GONE
        }
    }

    /**
     * @suppress
     *
     * Retrieves the close listener.
     */
    fun getOnCloseListener(): OnCloseListener? = _onCloseListener

    /**
     * Sets a listener for when the preview is closed.
     */
    fun setOnCloseListener(onCloseListener: OnCloseListener) {
        _onCloseListener = onCloseListener
    }

    /**
     * @suppress
     */
    fun getOnDimensionRatioListener(): OnDimensionRatioListener? = _onDimensionRatioListener

    /**
     * @suppress
     */
    fun setOnDimensionRatioListener(onDimensionRatioListener: OnDimensionRatioListener) {
        _onDimensionRatioListener = onDimensionRatioListener
    }

    /**
     * Interface for handling close events on the IxmeRioPreview.
     */
    interface OnCloseListener {
        /**
         * Called when the IxmeRioPreview is closed.
         * @param view The IxmeRioPreview instance.
         */
        fun onClosed(view: IxmeRioPreview)
    }

    interface OnDimensionRatioListener {
        fun onRatio(ratio: String)
    }
}
