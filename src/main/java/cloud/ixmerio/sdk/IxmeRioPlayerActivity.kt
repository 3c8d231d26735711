/*
 * Runs the full-screen player and does the view model's work on screen. The view model hears the
 * web page through the listener set in onCreate and this activity's lifecycle calls, and it calls
 * back through IxmeRioPlayerViewModelListener to lay out, load, play, pause and release the video,
 * show posters and the chat input, turn the screen, share and enter picture-in-picture. Video
 * events go the other way, through playerListener into the view model. onCreate builds and wires
 * the view model and registers every receiver before it loads the first URL, and onDestroy undoes
 * each registration. The page's mute is kept here so that a player made later starts with the same
 * volume.
 */
package cloud.ixmerio.sdk

import android.Manifest
import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Rational
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cloud.ixmerio.logger.IxmeRioLogViewer
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.getRotation
import cloud.ixmerio.sdk.common.extension.hideSystemUI
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.makeStatusBarTransparent
import cloud.ixmerio.sdk.common.extension.showSystemUI
import cloud.ixmerio.sdk.common.extension.dpToPx
import cloud.ixmerio.sdk.common.extension.pxToDp
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.error
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.abs

/**
 * The full-screen live player: the player page in [IxmeRioPlayerWebView] over the video of
 * [IxmeRioExoPlayer], both driven by [IxmeRioPlayerViewModel]. [IxmeRio.play] starts it with the
 * player URL in the "url" extra; "isPreviewPip" opens it straight into picture-in-picture. While it
 * runs it takes IxmeRio's broadcasts (close, PIP, full size, command message, change user), calls,
 * headset changes and audio focus changes.
 */
class IxmeRioPlayerActivity : IxmeRioBaseActivity(), IxmeRioPlayerViewModelListener {

    /**
     * Set early in onCreate. The receivers, the gesture detector and the player listener all call
     * it, so none of them may run before that line.
     */
    lateinit var viewModel: IxmeRioPlayerViewModel
    /**
     * Lazy lookups like this one work only after setContentView in onCreate has inflated the
     * layout.
     */
    val webView: IxmeRioPlayerWebView by lazy { findViewById(R.id.ixmerioPlayerWebView) }
    val playerView: IxmeRioExoPlayer by lazy { findViewById(R.id.ixmerioPlayerVideo) }
    /** Shows the last frame while the video stands still. */
    val errorImageView: IxmeRioWebViewPosterImageView by lazy { findViewById(R.id.ixmerioPlayerErrorImage) }
    /** Shows the preview's frame the player opened from until the first frame of the video. */
    val transitionImageView: ImageView by lazy { findViewById(R.id.ixmerioPlayerTransitionImage) }
    private val posterImageView: IxmeRioWebViewPosterImageView by lazy { findViewById(R.id.ixmerioPlayerPosterImage) }
    private val loadingProgress: ProgressBar by lazy { findViewById(R.id.ixmerioPlayerLoadingProgress) }
    private val loadingImage: ImageView by lazy { findViewById(R.id.ixmerioPlayerLoadingImage) }
    private val closeButton: ImageView by lazy { findViewById(R.id.ixmerioPlayerCloseButton) }

    var currentRotation = 0
    var preRotation = 0
    /** Hands the orientation back to the sensor. */
    val requestedOrientationTask: (Unit) -> Unit = {
        lifecycleScope.launch { RequestedOrientationTask(this@IxmeRioPlayerActivity)() }
    }

    /**
     * Set by showShareSheet before a share starts and handed to the share task, so a second share
     * request returns at once until the lock is cleared again.
     */
    private val shareLock = AtomicBoolean(false)
    /** The page's mute, kept for a player that is created or made again later. */
    private var isMuted = false
    /**
     * The once-a-second time loop. It is cancelled on every change of playing and on release, so
     * at most one loop runs.
     */
    private var timeUpdateJob: Job? = null
    /**
     * Made on first use: in onCreate when READ_PHONE_STATE is granted, otherwise only in
     * onDestroy's unregister call.
     */
    private val callStateListener by lazy { CallStateListener(this) }
    private val telephonyManager by lazy { getSystemService(TELEPHONY_SERVICE) as TelephonyManager }
    /**
     * Made on first use. Dismissing it tells the view model that the keyboard is gone, and its
     * lifecycle observer is added to this activity once, when the dialog is made.
     */
    private val chatInputDialog by lazy {
        IxmeRioChatInputDialog(this, ChatInputKeyboardListener(this)).also {
            it.setOnDismissListener { viewModel.onKeyboardHide() }
            lifecycle.addObserver(it.lifecycleObserver)
        }
    }

    override val fm: FragmentManager
        get() = supportFragmentManager

    /** A downward fling over the player enters PIP while the page allows swiping down. */
    private val swipeDownDetector by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // A fling with no start event is ignored.
                val diffY = e2.y - (e1 ?: return false).y
                // A fling counts only if it moves more down than sideways, more than 300 px down
                // and faster than 40 px/s vertically. For example, a 400 px drop with 100 px of
                // sideways movement at 1000 px/s enters PIP when the page allows swiping down.
                if (diffY > abs(e2.x - e1.x) && diffY > SWIPE_MIN_DISTANCE && abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && viewModel.isSwipeDown()) {
                    viewModel.onPIPClicked()
                }
                // dispatchTouchEvent ignores this result, so the touch always goes on to the
                // views.
                return false
            }
        })
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it acts only while this player exists.
     */
    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_CLOSE -> close()
                ACTION_PIP -> enterPIP()
                // Full size brings this player's own task to the front.
                ACTION_FULL -> moveTaskToFront(ownTask = true)
                // A broadcast without a "command" extra is dropped, and the payload may be null.
                ACTION_SEND_COMMAND_MESSAGE -> intent.getStringExtra("command")?.let {
                    viewModel.sendCommandMessage(it, intent.getStringExtra("payload"))
                }
                // A user change reloads the page from this broadcast's "url" extra. Without one,
                // loadPlayer does nothing.
                ACTION_CHANGE_USER -> loadPlayer(intent)
            }
        }
    }

    /**
     * Headset plugging, Bluetooth headset connection changes and audio becoming noisy (output
     * leaving a headset) all go to the view model.
     */
    private val audioRouteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                AudioManager.ACTION_HEADSET_PLUG -> viewModel.headsetPlugAction(intent)
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> viewModel.bluetoothHeadsetConnectionStateChanged(intent)
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> viewModel.headsetOff()
            }
        }
    }

    /**
     * Added to the player in initializePlayer. It forwards the video's events to the view model.
     */
    private val playerListener = object : IxmeRioExoPlayer.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            viewModel.onIsPlayingChanged(isPlaying)
            // The old loop is cancelled first, so two true calls in a row never leave two loops
            // running.
            timeUpdateJob?.cancel()
            if (isPlaying) {
                errorImageView.visibility = View.GONE
                // The page's time display follows the video once a second.
                timeUpdateJob = lifecycleScope.launch {
                    while (true) {
                        // currentPosition is in milliseconds and the page takes seconds. For
                        // example, 12500 ms is sent as 12.5.
                        viewModel.videoTimeUpdated(playerView.currentPosition / 1000f)
                        delay(1000)
                    }
                }
            } else {
                // When playback stops, the loop stays cancelled and the rest runs as
                // PlayingChangedTask in lifecycleScope.
                lifecycleScope.launch { PlayingChangedTask(this@IxmeRioPlayerActivity)() }
            }
        }

        override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) = viewModel.onPlaybackStateChanged(state)

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason) =
            viewModel.onPlayWhenReadyChanged(playWhenReady, reason)

        override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) = viewModel.onPlayerError()

        override fun onMetadata(jsonObject: JSONObject?) {
            // Null metadata is ignored. Anything else goes to the page as a JSON string.
            jsonObject?.let { viewModel.metadataUpdated(it.toString()) }
        }

        override fun onRenderedFirstFrame() {
            // The 300 ms fade runs only if onCreate showed a transition frame. Its listener is
            // called when the fade ends.
            if (transitionImageView.visibility == View.VISIBLE) {
                transitionImageView.startAnimation(AlphaAnimation(1f, 0f).apply {
                    duration = 300
                    setAnimationListener(RenderedFirstFrameListener(this@IxmeRioPlayerActivity))
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_ixmerio)
        // FLAG_SECURE keeps the window out of screenshots and screen recordings when the host has
        // turned capture off.
        if (!IxmeRio.isPlayerScreenCaptureEnabled()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // The view model needs the web view, which setContentView has just inflated, so this step
        // has to come after it.
        viewModel = IxmeRioPlayerViewModel(this, this, webView)
        webView.setListener(viewModel)
        viewModel.setLifecycleObserver(this)
        playerView.setOnAudioFocusChangeListener(object : IxmeRioExoPlayer.OnAudioFocusChangeListener {
            override fun onGain() = viewModel.gainAudioFocus()
            override fun onLoss() = viewModel.lossAudioFocus()
        })
        // Points the shared fragment manager at this player. onDestroy clears it only if it still
        // points here.
        IxmeRio.playerFragmentManager = supportFragmentManager
        IxmeRio.setStatus(IxmeRio.Status.Full)
        // Any ratio other than the four listed, including none, falls back to 9:16. The false
        // below gives the view model the ratio without entering PIP.
        val (numerator, denominator) = when (IxmeRio.getPIPRatio()) {
            IxmeRioPIPRatio.RATIO_1X1 -> 1 to 1
            IxmeRioPIPRatio.RATIO_1X2 -> 1 to 2
            IxmeRioPIPRatio.RATIO_2X3 -> 2 to 3
            IxmeRioPIPRatio.RATIO_3X4 -> 3 to 4
            else -> 9 to 16
        }
        viewModel.setRatio(numerator, denominator, false)
        // The transition frame is used once: it is shown here and then cleared, so a later player
        // does not show it again.
        IxmeRio.transitionBitmap?.let {
            transitionImageView.setImageBitmap(it)
            transitionImageView.visibility = View.VISIBLE
        }
        IxmeRio.transitionBitmap = null
        // A resource id of 0 means no loading animation. In that case a custom progress colour is
        // used if one was given.
        if (IxmeRio.animationImageDrawable != 0) {
            loadingProgress.visibility = View.GONE
            loadingImage.setImageResource(IxmeRio.animationImageDrawable)
            loadingImage.visibility = View.VISIBLE
            (loadingImage.drawable as? AnimationDrawable)?.start()
        } else if (IxmeRio.progressColor.isNotEmpty()) {
            loadingProgress.indeterminateTintList = ColorStateList.valueOf(Color.parseColor(IxmeRio.progressColor))
        }
        // Observed with this activity as owner, so the close button follows the flag only while
        // the activity's lifecycle is active.
        IxmeRio.isUsedCloseButton.observe(this) { closeButton.visibility = if (it) View.VISIBLE else View.GONE }
        closeButton.setOnClickListener { close() }
        // The page decides what back does (PIP or close); it is told whether PIP is preferred.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = viewModel.onActivityBackPressed()
        })
        // Listens for the five actions that commandReceiver handles.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, IntentFilter().apply {
            listOf(ACTION_CLOSE, ACTION_PIP, ACTION_FULL, ACTION_SEND_COMMAND_MESSAGE, ACTION_CHANGE_USER).forEach(::addAction)
        })
        // Not exported, so other apps cannot send to this receiver. The listed system broadcasts
        // still arrive.
        ContextCompat.registerReceiver(this, audioRouteReceiver, IntentFilter().apply {
            addAction(AudioManager.ACTION_HEADSET_PLUG)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Calls are watched only if the permission is granted. Without it, call state changes
        // never reach this player.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
        viewModel.onCreate()
        // The first page load comes last, after every receiver and listener is in place.
        loadPlayer(intent)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch goes through the swipe detector first and is then dispatched as usual.
        swipeDownDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new intent. The same activity is reused
        // and the new URL loads into the same web view.
        setIntent(intent)
        loadPlayer(intent)
    }

    private fun loadPlayer(intent: Intent) {
        // An intent without "url" changes nothing.
        val url = intent.getStringExtra("url") ?: return
        webView.loadUrl(url)
        if (intent.getBooleanExtra("isPreviewPip", false)) {
            // Entering PIP waits until the activity is resumed, so a player started in the
            // background enters it once it comes forward.
            lifecycleScope.launch { withResumed { enterPIP() } }
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel.onStart()
    }

    override fun onStop() {
        super.onStop()
        viewModel.onStop()
    }

    override fun onDestroy() {
        // The view model is torn down first, while the web view still exists. The web view is
        // destroyed last, before super.
        viewModel.destroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver)
        unregisterReceiver(audioRouteReceiver)
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE)
        // Another player may have taken the shared fragment manager, and that one is left alone.
        if (IxmeRio.playerFragmentManager == supportFragmentManager) {
            IxmeRio.playerFragmentManager = null
        }
        // Only a log viewer shown in this activity is cleared.
        if (IxmeRio.logViewer?.context == this) {
            IxmeRio.setLogViewer(null)
        }
        webView.destroy()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape hides the system bars. Every other orientation shows them.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) hideSystemUI() else showSystemUI()
        // The current display rotation is handed to RotationTask.
        RotationTask(this, getRotation())()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        viewModel.onPIPModeChanged(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            // In PIP the page is faded out and only the video shows.
            hideWebView()
        } else if (lifecycle.currentState == Lifecycle.State.CREATED) {
            // The user closed the picture-in-picture window.
            close()
        } else {
            showWebView()
        }
    }

    /** The page comes back after being hidden for picture-in-picture or a share. */
    fun showWebView() {
        // Cancels a fade that may still be running, so it cannot end after the page has been shown
        // again.
        webView.animate().cancel()
        webView.alpha = 1f
        lifecycleScope.launch { WebViewShowTask(this@IxmeRioPlayerActivity)() }
    }

    private fun hideWebView() {
        // Fades the page out, launches the end task, then sets alpha back to 1 so the next show
        // does not start transparent.
        webView.animate().alpha(0f).withEndAction {
            lifecycleScope.launch { HideWebViewAnimationEndTask(this@IxmeRioPlayerActivity)() }
            webView.alpha = 1f
        }
    }

    /** Brings either this player's task or the host app's task to the front. */
    private fun moveTaskToFront(ownTask: Boolean) {
        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).appTasks
            .firstOrNull { (it.taskInfo.persistentId == taskId) == ownTask }?.moveToFront()
    }

    override fun close() {
        // The host hears that the player is closing, with whether it was in PIP, before finish
        // starts the teardown.
        IxmeRio.changedPlayerStatus(isInPictureInPictureMode, IxmeRio.PlayerLifecycle.CLOSING)
        finish()
    }

    override fun mute(muted: Boolean) {
        // Remembered so that initializePlayer can mute a player made later.
        isMuted = muted
        playerView.setVolume(if (muted) 0f else 1f)
        if (muted) IxmeRio.mute() else IxmeRio.unmute()
    }

    override fun showIxmeRioLogViewer() {
        // Only one log viewer is shown at a time across the SDK, so a second request returns.
        if (IxmeRio.logViewer != null) {
            return
        }
        val logViewer = IxmeRioLogViewer(this)
        logViewer.setListener(object : IxmeRioLogViewer.Listener {
            override fun onClose() {
                (logViewer.parent as? ViewGroup)?.removeView(logViewer)
                IxmeRio.setLogViewer(null)
            }
        })
        addContentView(logViewer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        IxmeRio.setLogViewer(logViewer)
        logViewer.show()
    }

    override fun isPlaying(): Boolean = playerView.isPlaying()

    /** The page gives the video's place in its own (dp) units. */
    override fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, isCenterCrop: Boolean) {
        // The page gives dp and the layout needs px. For example, a width of 200 at a density of 3
        // becomes 600 px.
        playerView.layoutParams = FrameLayout.LayoutParams(width.dpToPx(this).toInt(), height.dpToPx(this).toInt()).apply {
            leftMargin = x.dpToPx(this@IxmeRioPlayerActivity).toInt()
            topMargin = y.dpToPx(this@IxmeRioPlayerActivity).toInt()
        }
        // Center crop zooms the video to fill the box. Otherwise the whole video fits inside it.
        playerView.setResizeMode(if (isCenterCrop) IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM else IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
    }

    override fun isPlayerInit(): Boolean = playerView.isInitPlayer()

    override fun deviceMute() {
        // The device muting the player also tells the page that its video is muted, so its
        // controls match.
        mute(true)
        viewModel.sendWebVideoMute(true)
    }

    override fun gainAudio() = playerView.gainAudio()

    override fun setAspectRatio(ratio: String, isLandscape: Boolean) = posterImageView.setAspectRatio(ratio, isLandscape)

    /**
     * Enters PIP only when asked to.
     */
    override fun setAspectRatio(numerator: Int, denominator: Int, withEnterPip: Boolean) {
        // The ratio itself is kept by the view model, which enterPIP reads.
        if (withEnterPip) enterPIP()
    }

    /**
     * Brings the host app's task to the front: the first app task that is not this player's.
     */
    override fun moveToFront() = moveTaskToFront(ownTask = false)

    override fun setLandscapeMode() {
        // Sensor orientation lets the screen turn to any rotation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun setFixedPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun setScreenOrientation(orientation: String) {
        // "LANDSCAPE" in any letter case gives sensor landscape. Any other string gives sensor
        // portrait.
        requestedOrientation = if (orientation.equals("LANDSCAPE", ignoreCase = true)) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun setStatusBarTransparent() {
        // Acts only if the host turned transparent status bars on.
        if (IxmeRio.isStatusBarTransparent()) makeStatusBarTransparent()
    }

    override fun hidePlayerView() {
        playerView.visibility = View.INVISIBLE
    }

    override fun resetInternalProperty() {
        errorImageView.visibility = View.GONE
    }

    override fun landingComplete() {
        // Hides both loading views, whichever one onCreate showed.
        loadingProgress.visibility = View.GONE
        loadingImage.visibility = View.GONE
    }

    override fun duration(): Long = playerView.duration

    override fun seekTo(positionMs: Long) = playerView.seekTo(positionMs)

    override fun setPlaybackSpeed(rate: Float) = playerView.setPlaybackSpeed(rate)

    override fun pauseVideo() = playerView.pauseVideo()

    override fun stopVideo() = playerView.stopVideo()

    override fun prepareVideo(url: String) = playerView.prepareVideo(url)

    override fun playVideo() = playerView.playVideo()

    override fun resetPlayer() {
        // Stops, then rewinds to the start, so the next play begins at 0.
        playerView.stopVideo()
        playerView.seekTo(0)
    }

    override fun setChatInputViewInfo(hint: String, btnText: String, maxLength: Int) {
        chatInputDialog.setHint(hint)
        chatInputDialog.setSendBtnText(btnText)
        chatInputDialog.setMaxLength(maxLength)
    }

    override fun setVideoExpanded(isExpanded: Boolean) {
        // Uses the same two resize modes as setVideoPosition.
        playerView.setResizeMode(if (isExpanded) IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM else IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
    }

    override fun isChatInputViewShown(): Boolean = chatInputDialog.isShowing

    override fun showChatInputView() {
        // The dialog is told whether the video is landscape before it shows.
        chatInputDialog.setLandscapeVideo(viewModel.isLandscapeVideo())
        chatInputDialog.show()
    }

    override fun clearChatInput() = chatInputDialog.clear()

    override fun showPlayerView() {
        playerView.visibility = View.VISIBLE
        posterImageView.visibility = View.GONE
    }

    override fun releasePlayer() {
        // The time loop is cancelled before the player is released. Then the player and its audio
        // are released, in that order.
        timeUpdateJob?.cancel()
        playerView.releasePlayer()
        playerView.releaseAudio()
    }

    override fun showPosterImage(url: String?, isHidePlayerView: Boolean) {
        // A null or empty URL hides the poster and leaves the player view as it is.
        if (url.isNullOrEmpty()) {
            posterImageView.visibility = View.GONE
            return
        }
        posterImageView.setImage(url, viewModel.isLandscapeVideo())
        // On tablets the aspect is kept only if the host turned that option on.
        posterImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
        posterImageView.visibility = View.VISIBLE
        if (isHidePlayerView) hidePlayerView()
    }

    /**
     * Every buffering and quality value is passed to the player unchanged.
     */
    override fun initializePlayer(
        isCached: Boolean,
        handleAudioFocus: Boolean,
        minDurationForQualityIncreaseMs: Int,
        maxDurationForQualityDecreaseMs: Int,
        minDurationToRetainAfterDiscardMs: Int,
        bandwidthFraction: Float,
        bufferedFractionToLiveEdgeForQualityIncrease: Float,
        minBufferMs: Int,
        maxBufferMs: Int,
        bufferForPlaybackMs: Int,
        bufferForPlaybackAfterRebufferMs: Int
    ) {
        playerView.initializePlayer(
            isCached,
            handleAudioFocus,
            minDurationForQualityIncreaseMs,
            maxDurationForQualityDecreaseMs,
            minDurationToRetainAfterDiscardMs,
            bandwidthFraction,
            bufferedFractionToLiveEdgeForQualityIncrease,
            minBufferMs,
            maxBufferMs,
            bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs
        )
        // Attached after initialization so the new player's events reach the view model.
        playerView.addListener(playerListener)
        // Restores a mute the page set before this player existed.
        if (isMuted) playerView.setVolume(0f)
        // Without mixing, the player takes the audio focus from other players.
        if (!IxmeRio.isMixAudio()) playerView.gainAudio()
    }

    /** The page keeps its controls clear of the system bars and the cutout (in dp). */
    override fun sendSafeAreaOnRotationChanged(rotation: Int) {
        // Before the window has insets, all four margins are 0. For example, a 72 px status bar at
        // a density of 3 is sent as a top margin of 24.
        val insets = ViewCompat.getRootWindowInsets(window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()) ?: Insets.NONE
        viewModel.setSafeAreaMargin(
            insets.left.pxToDp(this).toInt(),
            insets.top.pxToDp(this).toInt(),
            insets.right.pxToDp(this).toInt(),
            insets.bottom.pxToDp(this).toInt(),
            rotation
        )
    }

    /**
     * The host shares through its OnShareListener if it set one, else through its handler, else
     * the system share sheet opens.
     */
    override fun showShareSheet(url: String) {
        // An empty URL is reported as an error and nothing is shared.
        if (url.isEmpty()) {
            IxmeRio.onError(this, IxmeRioError.REQUIRED_SHARE_URL.code, IxmeRioError.REQUIRED_SHARE_URL.message)
            return
        }
        // Only one share runs at a time. A call made while the lock is set returns here.
        if (!shareLock.compareAndSet(false, true)) {
            return
        }
        // Read once, before the task is launched.
        val listener = IxmeRio.getOnShareListener()
        lifecycleScope.launch {
            when {
                listener != null -> ShareSheetTask({ listener.onShare(url) }, this@IxmeRioPlayerActivity, shareLock)()
                IxmeRio.handler != null -> ShareHandlerTask(this@IxmeRioPlayerActivity, shareLock, this@IxmeRioPlayerActivity, url)()
                else -> ShareDialogTask(this@IxmeRioPlayerActivity, shareLock, this@IxmeRioPlayerActivity, url)()
            }
        }
    }

    /** Tells the page whether a screen reader is on. */
    override fun checkAccessibility() {
        val accessibilityManager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Touch exploration is the mode a screen reader turns on, and the page gets it as
        // "isEnabled" true or false.
        viewModel.sendCommandMessage("SET_ACCESSIBILITY", JSONObject().put("isEnabled", accessibilityManager.isTouchExplorationEnabled))
    }

    override fun enterPIP(isCalledByWeb: Boolean) {
        val failure = when {
            // The host setting is checked before the device feature. Either failure is reported
            // through onError and PIP is not entered.
            !IxmeRio.isEnabledPictureInPictureMode() -> IxmeRioError.REQUIRED_PIP_MODE
            !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) -> {
                // The toast appears only for requests from the page, and only if the host set a
                // message.
                IxmeRio.notSupportPipMessage?.takeIf { isCalledByWeb }?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
                IxmeRioError.UNSUPPORTED_OS_PIP_MODE
            }
            else -> null
        }
        if (failure != null) {
            IxmeRio.onError(this, failure.code, failure.message)
            return
        }
        // The view model's ratio is text such as "9:16", which becomes Rational(9, 16).
        val (numerator, denominator) = viewModel.getPipAspectRatio().split(":").map { it.toInt() }
        try {
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(numerator, denominator)).build())
        } catch (e: Exception) {
            // A ratio outside what the system allows, or a player not in the foreground.
            error(e)
        }
    }

    override fun enterPipOrSkip() {
        // Unlike enterPIP, this reports no error. It skips when PIP is off, already on or not
        // supported.
        if (IxmeRio.isEnabledPictureInPictureMode() && !isInPictureInPictureMode &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            enterPIP()
        }
    }

    companion object {
        /**
         * The same value is taken by the preview service's receiver, so one close broadcast
         * reaches both.
         */
        private const val ACTION_CLOSE = "cloud.ixmerio.sdk.ACTION_CLOSE"
        private const val ACTION_PIP = "cloud.ixmerio.sdk.ACTION_PIP"
        private const val ACTION_FULL = "cloud.ixmerio.sdk.ACTION_FULL"
        private const val ACTION_SEND_COMMAND_MESSAGE = "cloud.ixmerio.sdk.ACTION_SEND_COMMAND_MESSAGE"
        private const val ACTION_CHANGE_USER = "cloud.ixmerio.sdk.ACTION_CHANGE_USER"
        /**
         * The fling thresholds are in pixels and pixels per second.
         */
        private const val SWIPE_MIN_DISTANCE = 300
        private const val SWIPE_THRESHOLD_VELOCITY = 40
    }
}
