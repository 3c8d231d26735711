/*
 * Connects a native video player screen, its web overlay and the global IxmeRio state for live and
 * replay campaigns. Calls from the web layer arrive through the IxmeRioAppInterfaceListener
 * overrides and become commands on view. Player events such as playback state, is-playing changes
 * and time updates flow the other way, into webView. setConfiguration should run first: it fixes
 * replay mode, orientation and the buffer and bitrate tuning that setLiveStreamUrl and
 * playVideoByWeb pass to view.initializePlayer. The fields playerState, liveStreamUrl,
 * _isReplayMode, currentPlaySec and isReplaySelfPause together decide how playback resumes after
 * audio focus changes, phone calls and activity restarts.
 */
package cloud.ixmerio.sdk

import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.extension.error
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.utils.IxmeRioSoundManager
import com.safedk.android.utils.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * activity supplies the lifecycle to the base class, plus the context for system services,
 * settings, intents and IxmeRio callbacks. view is the native player UI and webView is the overlay
 * that receives state and command messages.
 */
class IxmeRioPlayerViewModel constructor(
    private val activity: ComponentActivity,
    private val view: IxmeRioPlayerViewModelListener,
    private val webView: IxmeRioPlayerWebView
) : IxmeRioBaseViewModel(activity.lifecycle), IxmeRioAppInterfaceListener {

    /**
     * Holds the last state given to onPlaybackStateChanged. playWithPrepare, setLiveStreamUrl and
     * playVideoByWeb read it to decide whether to rewind, re-prepare or just resume.
     */
    private var playerState = IxmeRioExoPlayer.State.STATE_IDLE
    private var liveStreamUrl = ""
    /**
     * Has three states: null until setConfiguration finds "isReplay" or setReplayVideoSize runs.
     * While it is null, gainAudioFocus and onStart start no playback, and playWithPrepare takes
     * the live branch.
     */
    private var _isReplayMode: Boolean? = null
    /**
     * Only takes effect when replay mode is also true, because both initializePlayer calls pass
     * _isReplayCached && _isReplayMode == true.
     */
    private var _isReplayCached: Boolean = false
    private var _handleAudioFocus = false
    /**
     * Position in seconds, written by videoTimeUpdated only in replay mode and by seekTo always.
     * playWithPrepare seeks to it in milliseconds, so 12.5 becomes 12500.
     */
    private var currentPlaySec = 0f
    private var swipeDownEnabled = true
    /**
     * Set when a call ends and cleared by the next onStart, which then skips resuming once if
     * auto-resume on call end is off.
     */
    private var callStateIdle = false
    /**
     * True after a pause from the web layer or after a replay reaches its end. onStart re-pauses
     * after restarting so playback does not continue on its own, and playVideoByWeb clears it.
     */
    private var isReplaySelfPause = false
    var isVideoInitialized = false
    /**
     * Filled from the campaign's "W:H" aspect string by setVideoAspectRatio. Both must be non-null
     * before isLandscapeVideo can return true.
     */
    private var videoNumerator: Int? = null
    private var videoDenominator: Int? = null
    private var _isInitConfiguration = false

    /**
     * These defaults apply until sdkClientSettings overrides them. setConfiguration uses the same
     * numbers as fallbacks for any key that is missing or has the wrong type.
     */
    private var _minDurationForQualityIncreaseMs: Int = 2_000
    private var _maxDurationForQualityDecreaseMs: Int = 25_000
    private var _minDurationToRetainAfterDiscardMs: Int = 12_000
    private var _bandwidthFraction: Float = 0.55f
    private var _bufferedFractionToLiveEdgeForQualityIncrease: Float = 0.375f
    private var _minBufferMs: Int = 2_000
    private var _maxBufferMs: Int = 6_000
    private var _bufferForPlaybackMs: Int = 2_000
    private var _bufferForPlaybackAfterRebufferMs: Int = 1_000

    val handleAudioFocus get() = _handleAudioFocus
    val isReplayCached get() = _isReplayCached
    val isReplayMode: Boolean? get() = _isReplayMode
    val minDurationForQualityIncreaseMs get() = _minDurationForQualityIncreaseMs
    val maxDurationForQualityDecreaseMs get() = _maxDurationForQualityDecreaseMs
    val minDurationToRetainAfterDiscardMs get() = _minDurationToRetainAfterDiscardMs
    val bandwidthFraction get() = _bandwidthFraction
    val bufferedFractionToLiveEdgeForQualityIncrease get() = _bufferedFractionToLiveEdgeForQualityIncrease
    val minBufferMs get() = _minBufferMs
    val maxBufferMs get() = _maxBufferMs
    val bufferForPlaybackMs get() = _bufferForPlaybackMs
    val bufferForPlaybackAfterRebufferMs get() = _bufferForPlaybackAfterRebufferMs

    /**
     * Parses a "W:H" string such as "16:9" into 16 and 9. A null value, or a string that does not
     * split into exactly two parts such as "16/9" or "1:2:3", leaves both fields unchanged.
     */
    private fun setVideoAspectRatio(ratio: String?) {
        if (ratio == null) {
            return
        }
        val split = ratio.split(":")
        if (split.size == 2) {
            videoNumerator = split[0].toIntOrNull() ?: return
            videoDenominator = split[1].toIntOrNull() ?: return
            debug("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
        }
    }

    val isInitConfiguration get() = _isInitConfiguration

    /**
     * Returns true only for a wider-than-tall ratio: "16:9" gives true, while "9:16" and "1:1"
     * give false. It also returns false before any ratio has been parsed.
     */
    fun isLandscapeVideo(): Boolean {
        val numerator = videoNumerator ?: return false
        val denominator = videoDenominator ?: return false
        return numerator > denominator
    }

    /**
     * Aspect ratio used for picture-in-picture, 9:16 by default. It is overwritten by setRatio and
     * setReplayVideoSize and read through getRatio and getPipAspectRatio.
     */
    private var pipNumerator: Int = 9
    private var pipDenominator: Int = 16
    var campaignStatus: String = ""
        private set

    fun isReplayModeOn(): Boolean {
        return _isReplayMode ?: false
    }

    fun isLiveStreamUrlEmpty(): Boolean {
        return liveStreamUrl.isEmpty()
    }

    /**
     * Resolved on first use. If the service is missing or is not a Vibrator, this is null and
     * vibrateTask does nothing.
     */
    private val vibratorService: Vibrator? by lazy {
        activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /**
     * Returns a new lambda on each access, and every message it receives goes to IxmeRio.log
     * tagged as a WEB log.
     */
    override val webLogCallback: (String) -> Unit
        get() = { message: String ->
            IxmeRio.log(IxmeRioLogType.WEB, message)
        }

    private fun log(func: String = "", message: String = "") {
        debug("Presenter::$func ${if (message.isNotEmpty()) ">> $message" else ""}")
    }

    /**
     * Tears down the session. It clears the auth token and the join flag, reports DESTROYED
     * together with the current PiP flag, releases the player and any sound manager, and finally
     * resets the global status to None.
     */
    fun destroy() {
        log("destroy()", "isPipMode=$isPipMode, playerState=${IxmeRio.PlayerLifecycle.DESTROYED}")
        IxmeRio.setAuthToken("")
        IxmeRio.isSuccessCampaignJoin = false
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.DESTROYED)
        view.releasePlayer()
        ixmeRioSound?.release()
        IxmeRio.setStatus(IxmeRio.Status.None)
    }

    private var isPipMode = false
    /**
     * Tells the global status (PIP or Full) and the web overlay about the mode change, then
     * reports the CREATED lifecycle with the new PiP flag.
     */
    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        isPipMode = isInPictureInPictureMode
        IxmeRio.setStatus(if(isInPictureInPictureMode)IxmeRio.Status.PIP else IxmeRio.Status.Full)
        webView.onPIPModeChanged(isInPictureInPictureMode)
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CREATED)
        log("onPIPModeChanged($isInPictureInPictureMode)", "isPipMode=$isPipMode, playerState=${IxmeRio.PlayerLifecycle.CREATED}")
    }

    // Maps the haptic type to the amplitude of a single 15 ms pulse
    private fun vibrateTask(type: String) {
        // Any type other than the three listed, including lowercase "light", gets the weakest
        // amplitude, 30.
        val amplitude = when(type){
            "LIGHT" -> 70
            "MEDIUM" -> 110
            "HEAVY" -> 250
            else -> 30
        }
        // A single-segment waveform with repeat index -1 plays the 15 ms pulse once and does not
        // loop.
        val timings = longArrayOf(15)
        @Suppress("DEPRECATION")
        vibratorService?.vibrate(
            VibrationEffect.createWaveform(timings, intArrayOf(amplitude), -1)
        )
    }


    /**
     * Reports CREATED with the PiP flag as it currently stands, which is false until
     * onPIPModeChanged has run.
     */
    fun onCreate() {
        log("onCreate()", "isPipMode=$isPipMode, playerState=${IxmeRio.PlayerLifecycle.CREATED}")
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CREATED)
    }

    /**
     * The player view is shown only when playback starts outside buffering. In replay mode,
     * stopping at STATE_ENDED resets the saved position to 0 and marks a self pause, so the next
     * resume restarts from the beginning in a paused state.
     */
    fun onIsPlayingChanged(isPlaying: Boolean) {
        debug("onIsPlayingChanged : playerState=$playerState, isPlaying=$isPlaying")
        IxmeRio.log(IxmeRioLogType.APP, "플레이어 재생 상태 : ${if (isPlaying) "play" else "pause"}")
        if (isPlaying && playerState != IxmeRioExoPlayer.State.STATE_BUFFERING) {
            view.showPlayerView()
        }
        if (_isReplayMode == true) {
            if (!isPlaying && playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
                currentPlaySec = 0f
                view.pauseVideo()
                isReplaySelfPause = true
            }
        }
        webView.setIsPlayingVideo(isPlaying)
    }

    /**
     * The "state" extra defaults to -1 when absent, so every value except 0 counts as plugged in
     * and tries to resume playback.
     */
    fun headsetPlugAction(intent: Intent) {
        val state = intent.getIntExtra("state", -1)
        if (state != 0) {
            gainAudioFocus()
        }
    }

    /**
     * Every state except STATE_DISCONNECTED resumes playback, including connecting states and the
     * -1 default when the extra is absent.
     */
    fun bluetoothHeadsetConnectionStateChanged(intent: Intent) {
        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
        if (state != BluetoothProfile.STATE_DISCONNECTED) {
            gainAudioFocus()
        }
    }

    /**
     * Sets the flag before reading the setting, so onStart sees it even if the read throws.
     * Nothing is done unless zen_mode reads 0. In that case the code either resumes playback or,
     * when auto-resume is off, pauses after a 1000 ms delay on the main looper.
     */
    fun callStateIdle() {
        callStateIdle = true
        try {
            val zenMode = Settings.Global.getInt(activity.contentResolver, "zen_mode")
            if (zenMode == 0) {
                if (!IxmeRio.isAutoResumeVideoOnCallEnded()) {
                    Handler(Looper.getMainLooper()).postDelayed({ lossAudioFocus() }, 1000)
                } else {
                    gainAudioFocus()
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
            // The setting may not exist. The exception is only logged and playback is left as it
            // is.
            error(e)
        }
    }

    /**
     * Pauses for an incoming call only when zen_mode reads 0. A missing setting is logged and
     * ignored.
     */
    fun callStateRinging() {
        try {
            val zenMode = Settings.Global.getInt(activity.contentResolver, "zen_mode")
            debug("zenMode[${zenMode}]")
            if (zenMode == 0) {
                lossAudioFocus()
            }
        } catch (e: Settings.SettingNotFoundException) {
            error(e)
        }
    }


    /**
     * An app-registered onAudioFocusListener takes over completely. Without one, a player that is
     * already playing is left alone. Replay resumes in place, live re-prepares from liveStreamUrl,
     * and an unknown mode (null) does nothing.
     */
    fun gainAudioFocus() {
        IxmeRio.log("audio_gain", IxmeRioLog.Feature.ACTION)
        if (IxmeRio.onAudioFocusListener != null) {
            IxmeRio.onAudioFocusListener?.onGain()
        } else {
            if (view.isPlaying()) {
                return
            }
            when (_isReplayMode) {
                true -> view.playVideo()
                false -> playWithPrepare()
                else -> {}
            }
            // In live mode the reload button is hidden again, undoing what lossAudioFocus showed.
            if (_isReplayMode == false) {
                webView.reloadBtn(false)
            }
        }
    }

    /**
     * Mirrors gainAudioFocus: it delegates to the app listener if one is set, and otherwise pauses
     * only a player that is playing. In live mode it also shows the reload button in the web
     * layer.
     */
    fun lossAudioFocus() {
        IxmeRio.log("audio_loss", IxmeRioLog.Feature.ACTION)
        if (IxmeRio.onAudioFocusListener != null) {
            IxmeRio.onAudioFocusListener?.onLoss()
        } else {
            if (!view.isPlaying()) {
                return
            }
            view.pauseVideo()
            if (_isReplayMode == false) {
                webView.reloadBtn(true)
            }
        }
    }

    /**
     * Only live playback is paused when a call goes off-hook. Replay and unknown mode keep their
     * current state.
     */
    fun callStateOffHook() {
        when (_isReplayMode) {
            false -> view.pauseVideo()
            else -> {}
        }
    }

    /**
     * Pauses by losing focus only when the keep-playing option is false. Otherwise it mutes the
     * device audio, but only if the mute-on-unplug option is set.
     */
    fun headsetOff() {
        if (IxmeRio.isKeepPlayVideoOnHeadphoneUnplugged() == false) {
            lossAudioFocus()
        } else if (IxmeRio.isMuteVideoOnHeadphoneUnplugged()) {
            view.deviceMute()
        }
    }

    /**
     * Only a focus-loss reason is acted on. Every other reason for a playWhenReady change is just
     * logged.
     */
    fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
    ) {
        debug("onPlayWhenReadyChanged(playWhenReady=$playWhenReady, reason=$reason)")
        if (!playWhenReady && reason == IxmeRioExoPlayer.PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            lossAudioFocus()
        }
    }

    /**
     * On READY the duration goes to the web layer in seconds, so 90500 ms becomes 90.5.
     */
    fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        playerState = state
        debug("onPlaybackStateChanged : playerState=$playerState")
        if (playerState == IxmeRioExoPlayer.State.STATE_READY) {
            webView.onVideoDurationChanged(view.duration().toFloat() / 1000)
        }
        if (playerState == IxmeRioExoPlayer.State.STATE_BUFFERING) {
            IxmeRio.log(IxmeRioLogType.APP, "플레이어 재생 상태 : loading")
        }
    }

    /**
     * Also resets the chat list bottom margin to 0, so the list drops back once the keyboard is
     * gone.
     */
    fun onKeyboardHide() {
        webView.hiddenChatInput()
        webView.setChatListMarginBottom(0)
    }

    fun onStop() {
        view.stopVideo()
    }

    /**
     * The first onStart after a call ends returns early when auto-resume is off. Replay restarts
     * only a player that is not playing and re-pauses it after a self pause. Live always
     * re-prepares, and unknown mode does nothing.
     */
    fun onStart() {
        if (callStateIdle) {
            callStateIdle = false
            if (!IxmeRio.isAutoResumeVideoOnCallEnded()) {
                return
            }
        }
        when (_isReplayMode) {
            true -> {
                if (!view.isPlaying()) {
                    playWithPrepare()
                }
                if (isReplaySelfPause) {
                    view.pauseVideo()
                }
            }
            false -> playWithPrepare()
            else -> {}
        }
    }

    /**
     * The back press is handed to the web layer as a command, along with whether the app wants PiP
     * on back. The web side decides what happens next.
     */
    fun onActivityBackPressed() {
        val payload = JSONObject()
        payload.put(
            "isEnterPipModeOnBackPressed",
            IxmeRio.isEnterPipModeOnBackPressed()
        )
        sendCommandMessage("ON_CLICK_SYSTEM_BACK_BUTTON", payload.toString())
    }

    /**
     * Without a stream URL nothing is retried or logged.
     */
    fun retryVideoPlay() {
        if (liveStreamUrl.isNotEmpty()) {
            playWithPrepare()
            IxmeRio.log(IxmeRioLogType.APP, "플레이어 재생 상태 : retry")
        }
    }

    fun onPlayerError() {
        if (liveStreamUrl.isNotEmpty()) {
            retryVideoPlay()
        }
    }

    /**
     * Wraps the text as {"message": ...}. If serialization fails, toJson hands an empty string to
     * webView.write.
     */
    fun sendChatMessage(message: String) {
        val obj = JSONObject()
        obj.put("message", message)
        webView.write(toJson(obj))
    }

    /**
     * payload must be the text of a JSON object. A null payload sends nothing, and text that does
     * not parse as an object is logged and nothing is sent. The message goes out as a string of
     * the form {"command":..., "payload":{...}}.
     */
    fun sendCommandMessage(command: String, payload: String?) {
        if (payload != null) {
            try {
                val obj = JSONObject()
                obj.put("command", command)
                obj.put("payload", JSONObject(payload))
                webView.sendCommandMessage(obj.toString())
            } catch (e: Exception) {
                error(e)
            }
        }
    }

    /**
     * Same envelope as the string overload, but the JSONObject itself goes to webView without a
     * parse step. A null object returns before anything is built.
     */
    fun sendCommandMessage(command: String, jsonObject: JSONObject?) {
        if (jsonObject == null) {
            return
        }
        try {
            val obj = JSONObject()
            obj.put("command", command)
            obj.put("payload", jsonObject)
            webView.sendCommandMessage(obj)
        } catch (e: Exception) {
            error(e)
        }
    }

    fun isSwipeDown(): Boolean {
        return swipeDownEnabled
    }

    fun setChatListMarginBottom(height: Int) {
        webView.setChatListMarginBottom(height)
    }

    fun sendWebVideoMute(isMuted: Boolean) {
        webView.setVideoMute(isMuted)
    }

    /**
     * The web layer gets every time update, but the saved resume position only tracks it in replay
     * mode.
     */
    fun videoTimeUpdated(sec: Float) {
        if (_isReplayMode == true) {
            currentPlaySec = sec
        }
        webView.onVideoTimeUpdated(sec)
    }

    /**
     * Stores the PiP ratio and applies it right away; withEnterPip is passed on to
     * view.setAspectRatio unchanged.
     */
    fun setRatio(numerator: Int, denominator: Int, withEnterPip: Boolean){
        pipNumerator = numerator
        pipDenominator = denominator
        view.setAspectRatio(numerator,denominator, withEnterPip)
    }


    /**
     * With the defaults this returns 9 / 16 = 0.5625.
     */
    fun getRatio(): Float {
        return pipNumerator.toFloat()/pipDenominator.toFloat()
    }
    /**
     * Formats the same ratio as text, for example "9:16".
     */
    fun getPipAspectRatio(): String{
        return "$pipNumerator:$pipDenominator"
    }

    /**
     * The rotation value is sent under the key "orientation", serialized and sent through the
     * string overload.
     */
    fun setSafeAreaMargin(left: Int, top: Int, right: Int, bottom: Int, rotation: Int) {
        sendCommandMessage("SET_SAFE_AREA_MARGIN", JSONObject().apply {
            put("left", left)
            put("top", top)
            put("right", right)
            put("bottom", bottom)
            put("orientation", rotation)
        }.toString())
    }

    override val libraryVersionName: String
        get() = "1.4.8.1"

    /**
     * true goes through the full web-play path. false uses pause(), which also marks a self pause
     * so onStart keeps the player paused.
     */
    override fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        if (isPlayingVideo) {
            playVideoByWeb()
        } else {
            pause()
        }
    }

    override fun setScreenOrientation(orientation: String) {
        view.setScreenOrientation(orientation)
    }

    /**
     * The URI is opened with an ACTION_VIEW intent from the player activity.
     */
    override fun openDeeplink(scheme: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, scheme)
        startActivityWithLog(activity, intent)
    }

    /**
     * An empty campaign key is ignored and the current key stays.
     */
    override fun willRedirectCampaign(ck: String) {
        if (ck.isNotEmpty()) {
            IxmeRio.setCampaignKey(ck)
        }
    }

    /**
     * A replay size both replaces the PiP ratio with width:height and switches the session into
     * replay mode, whatever "isReplay" said before.
     */
    override fun setReplayVideoSize(width: Int, height: Int) {
        pipNumerator = width
        pipDenominator = height
        _isReplayMode = true
    }

    /**
     * Marks the pause as requested, so onStart restores the paused state after a restart.
     */
    override fun pause() {
        isReplaySelfPause = true
        view.pauseVideo()
    }

    override fun showNativeDebug() {
        view.showIxmeRioLogViewer()
    }

    override fun reloadVideo() {
        playWithPrepare()
    }

    /**
     * Does nothing until setSounds has created a sound manager.
     */
    override fun playSound(alias: String, url: String) {
        ixmeRioSound?.play(alias, url)
    }

    /**
     * Each branch calls both IxmeRio.navigation overloads. KEEP navigates right away. PIP first
     * enters PiP (or skips it) and brings the screen to the front, and CLOSE first closes the
     * player. In both of those cases navigation runs 500 ms later on the main looper. Any other
     * action type does nothing.
     */
    override fun navigation(url: String?) {
        if (url == null) {
            return
        }
        when (IxmeRio.getNextActionOnHandleNavigation()) {
            IxmeRio.ActionType.KEEP -> {
                IxmeRio.navigation(url)
                IxmeRio.navigation(activity, url)
            }
            IxmeRio.ActionType.PIP -> {
                view.enterPipOrSkip()
                view.moveToFront()
                Handler(Looper.getMainLooper()).postDelayed({
                    IxmeRio.navigation(url)
                    IxmeRio.navigation(activity, url)
                }, 500)
            }
            IxmeRio.ActionType.CLOSE -> {
                IxmeRio.close()
                Handler(Looper.getMainLooper()).postDelayed({
                    IxmeRio.navigation(url)
                    IxmeRio.navigation(activity, url)
                }, 500)
            }
            else -> {}
        }
    }

    /**
     * Forwards web-reported errors, with their code and message, to IxmeRio.onError along with the
     * activity.
     */
    override fun error(code: String, message: String) {
        IxmeRio.onError(activity, code, message)
    }

    override fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, centerCrop:Boolean) {
        view.setVideoPosition(x,y,width,height, centerCrop)
    }

    /**
     * Goes through vibrateTask, which turns the type into one short pulse.
     */
    override fun vibrate(type: String) {
        vibrateTask(type)
    }
    /**
     * helper
     */

    private fun toJson(obj: JSONObject): String {
        // Returns an empty string if serialization throws, and logs the serialized message on
        // success.
        return try {
            val msg = obj.toString()
            debug("toJson >> $msg")
            msg
        } catch (e: Exception) {
            error(e)
            ""
        }
    }

    /**
     * These two assignments sit outside the try, so they apply even when parsing fails. Each of
     * the four required keys (chatInputPlaceholderText, chatInputSendText, chatInputMaxLength,
     * campaignInfo) throws if it is missing. That jumps to the catch and skips landingComplete and
     * every step after it.
     */
    override fun setConfiguration(payload: String) {
        _isInitConfiguration = true
        currentPlaySec = 0f
        try {
            view.resetInternalProperty()
            val json = JSONObject(payload)
            val chatInputPlaceholderText = json.getString("chatInputPlaceholderText")
            val chatInputSendText = json.getString("chatInputSendText")
            val chatInputMaxLength = json.getInt("chatInputMaxLength")
            val campaignInfo = json.getJSONObject("campaignInfo")
            // Without "isReplay", the replay mode from an earlier call or from setReplayVideoSize
            // stays in place.
            if (json.has("isReplay")) {
                _isReplayMode = json.getBoolean("isReplay")
            }
            // "16:9" locks landscape and applies the ratio with true. "9:16", "1:1" or an
            // unparsable value keeps portrait with a transparent status bar. With no ratio at all,
            // only the portrait setup runs.
            if (json.has("videoAspectRatio")) {
                val videoAspectRatio = json.getString("videoAspectRatio")
                setVideoAspectRatio(videoAspectRatio)
                if (isLandscapeVideo()) {
                    view.setLandscapeMode()
                    view.setAspectRatio(videoAspectRatio, true)
                } else {
                    view.setFixedPortrait()
                    view.setStatusBarTransparent()
                    view.setAspectRatio(videoAspectRatio, false)
                }
            } else {
                view.setFixedPortrait()
                view.setStatusBarTransparent()
            }

            // Low-latency HLS streams use their own buffer settings
            val configJson = runCatching { json.getJSONObject("configJson") }.getOrNull()
            // Compared case-insensitively by prefix, so "llhls" or "LLHLS-edge" give true. A
            // missing configJson or streamEdgeType gives false.
            val isLLHLS = configJson?.let {
                runCatching { it.getString("streamEdgeType") }.getOrNull()
                    ?.uppercase()
                    ?.startsWith("LLHLS")
            } ?: false

            // Each key is read on its own, so one bad value falls back only for itself. The four
            // buffer settings read their "ForLLHLS" variant, such as minBufferMsForLLHLS, when
            // isLLHLS is true. Without sdkClientSettings, values from an earlier call stay as they
            // were.
            json.runCatching { getJSONObject("sdkClientSettings") }
                .getOrNull()?.let { sdkClientConfig ->
                    _isReplayCached = sdkClientConfig.runCatching { getBoolean("isReplayCached") }.getOrNull() ?: false
                    _minDurationForQualityIncreaseMs = sdkClientConfig.runCatching { getInt("minDurationForQualityIncreaseMs") }.getOrNull() ?: 2_000
                    _maxDurationForQualityDecreaseMs = sdkClientConfig.runCatching { getInt("maxDurationForQualityDecreaseMs") }.getOrNull() ?: 25_000
                    _minDurationToRetainAfterDiscardMs = sdkClientConfig.runCatching { getInt("minDurationToRetainAfterDiscardMs") }.getOrNull() ?: 12_000
                    _bandwidthFraction = sdkClientConfig.runCatching { getDouble("bandwidthFraction").toFloat() }.getOrNull() ?: 0.55f
                    _bufferedFractionToLiveEdgeForQualityIncrease = sdkClientConfig.runCatching { getDouble("bufferedFractionToLiveEdgeForQualityIncrease").toFloat() }.getOrNull() ?: 0.375f
                    _minBufferMs = sdkClientConfig.runCatching { getInt(if (isLLHLS) "minBufferMsForLLHLS" else "minBufferMs") }.getOrNull() ?: 2_000
                    _maxBufferMs = sdkClientConfig.runCatching { getInt(if (isLLHLS) "maxBufferMsForLLHLS" else "maxBufferMs") }.getOrNull() ?: 6_000
                    _bufferForPlaybackMs = sdkClientConfig.runCatching { getInt(if(isLLHLS) "bufferForPlaybackMsForLLHLS" else "bufferForPlaybackMs") }.getOrNull() ?: 2_000
                    _bufferForPlaybackAfterRebufferMs = sdkClientConfig.runCatching { getInt(if(isLLHLS) "bufferForPlaybackAfterRebufferMsForLLHLS" else "bufferForPlaybackAfterRebufferMs") }.getOrNull() ?: 1_000
            }

            // This runs only after every field above has been applied. Both the campaignInfo and
            // onCampaignInfo handler callbacks get the same object.
            view.landingComplete()
            IxmeRio.handler?.campaignInfo(campaignInfo)
            IxmeRio.handler?.onCampaignInfo(campaignInfo)
            IxmeRio.log(IxmeRioLogType.CALLBACK,"onCampaignInfo=$campaignInfo")
            view.setChatInputViewInfo(chatInputPlaceholderText, chatInputSendText, chatInputMaxLength)
            view.checkAccessibility()
            view.sendSafeAreaOnRotationChanged()
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * Created by setSounds and released by destroy or by the next setSounds call.
     */
    private var ixmeRioSound: IxmeRioSoundManager? = null

    /**
     * The previous manager is released before it is replaced, so sounds from an earlier
     * configuration stop.
     */
    override fun setSounds(context: Context, sounds: JSONArray) {
        ixmeRioSound?.release()
        ixmeRioSound = IxmeRioSoundManager(context, sounds)
    }

    override fun stopSound(alias: String) {
        ixmeRioSound?.stop(alias)
    }

    /**
     * Does nothing until a stream URL is set. A finished stream is rewound to 0 before playing.
     * Replay then seeks to the saved second, so 42.0 becomes 42000 ms. Live and unknown mode hide
     * the reload button instead.
     */
    fun playWithPrepare() {
        log("playWithPrepare()")
        if (liveStreamUrl.isEmpty()) {
            debug("Empty liveStreamUrl. return ~")
            return
        }
        view.prepareVideo(liveStreamUrl)
        if (playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            view.seekTo(0)
        }
        when (_isReplayMode) {
            true -> {
                view.playVideo()
                debug("replay video current position : ${currentPlaySec}sec")
                view.seekTo((currentPlaySec * 1000).toLong())
            }
            else -> {
                webView.reloadBtn(false)
                view.playVideo()
            }
        }
    }

    /**
     * A null or empty URL releases and hides the player only if a URL was set before. A non-empty
     * URL restarts playback if it differs from the current one or if the player is neither READY
     * nor BUFFERING, so sending the same URL during playback is ignored.
     */
    override fun setLiveStreamUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (liveStreamUrl.isNotEmpty()) {
                liveStreamUrl = ""
                view.releasePlayer()
                view.hidePlayerView()
            }
        } else {
            if (liveStreamUrl != url || (playerState != IxmeRioExoPlayer.State.STATE_READY && playerState != IxmeRioExoPlayer.State.STATE_BUFFERING)) {
                liveStreamUrl = url
                // The player is created only once, with the tuning values as they stand now.
                // Values from a setConfiguration call that comes later do not reach an existing
                // player.
                if (!view.isPlayerInit()) {
                    val replayCached = _isReplayCached && _isReplayMode == true
                    view.initializePlayer(
                        replayCached,
                        _handleAudioFocus,
                        _minDurationForQualityIncreaseMs,
                        _maxDurationForQualityDecreaseMs,
                        _minDurationToRetainAfterDiscardMs,
                        _bandwidthFraction,
                        _bufferedFractionToLiveEdgeForQualityIncrease,
                        _minBufferMs,
                        _maxBufferMs,
                        _bufferForPlaybackMs,
                        _bufferForPlaybackAfterRebufferMs
                    )
                }
                playWithPrepare()
            }
        }
    }

    /**
     * A payload that is not a JSON object is logged and the handler is not called.
     */
    override fun setUserName(payload: String) {
        try {
            IxmeRio.handler?.onSetUserName(JSONObject(payload))
            IxmeRio.log(IxmeRioLogType.CALLBACK, "onSetUserName >> $payload")
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * Unmuting also asks the view to regain audio. Muting only sets the mute state.
     */
    override fun setVideoMute(isMuted: Boolean) {
        view.mute(isMuted)
        if (!isMuted) {
            view.gainAudio()
        }
    }

    override fun onSuccessCampaignJoin() {
        IxmeRio.isSuccessCampaignJoin = true
    }

    /**
     * Clears the self pause first. An initialized player that is READY only resumes, and one that
     * is BUFFERING is left to finish loading. Every other state, or a player that has not been
     * created yet, goes through a full prepare, which needs liveStreamUrl to be set.
     */
    override fun playVideoByWeb() {
        isReplaySelfPause = false
        if (view.isPlayerInit()) {
            if (playerState == IxmeRioExoPlayer.State.STATE_READY) {
                view.playVideo()
                return
            }
            if (playerState == IxmeRioExoPlayer.State.STATE_BUFFERING) {
                return
            }
        } else {
            view.initializePlayer(
                _isReplayCached && _isReplayMode == true,
                _handleAudioFocus,
                _minDurationForQualityIncreaseMs,
                _maxDurationForQualityDecreaseMs,
                _minDurationToRetainAfterDiscardMs,
                _bandwidthFraction,
                _bufferedFractionToLiveEdgeForQualityIncrease,
                _minBufferMs,
                _maxBufferMs,
               _bufferForPlaybackMs,
                _bufferForPlaybackAfterRebufferMs
            )
        }
        playWithPrepare()
    }

    override fun setPlaybackSpeed(rate: Float) {
        view.setPlaybackSpeed(rate)
    }

    /**
     * The stored flag is read by isSwipeDown.
     */
    override fun setSwipeDown(isDown: Boolean) {
        swipeDownEnabled = isDown
    }

    /**
     * Removing before adding means repeated calls for the same owner keep only one registration.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    /**
     * Every lifecycle event of the observed owner is passed to the web layer unchanged.
     */
    private val observer = LifecycleEventObserver { _, event ->
        webView.sendLifecycleState(event)
    }

    /**
     * The position arrives in seconds, so 3.25 seeks to 3250 ms. It is also saved, so a later
     * playWithPrepare in replay mode resumes from there.
     */
    override fun seekTo(value: Float) {
        currentPlaySec = value
        view.seekTo((value * 1000).toLong())
    }

    /**
     * The JSON must contain string-readable "id", "type" and "payload" entries, or it is logged
     * and dropped. Every result sent back to the web layer carries the same id, so the web layer
     * can match it to its request.
     */
    override fun customAction(json: String){
        try{
            val jsonObject = JSONObject(json)
            val id = jsonObject.getString("id")
            val type = jsonObject.getString("type")
            val payload = jsonObject.getString("payload")
            IxmeRio.customAction(activity, id, type, payload, object : IxmeRioHandlerCallback{
                override fun complete() {
                    webView.completeCustomAction(id)
                }
                override fun customActionResult(
                    isSuccess: Boolean,
                    message: String?,
                    couponStatus: IxmeRio.CouponPopupStatus,
                    alertType: IxmeRio.CouponPopupResultAlertType?
                ) {
                    webView.customActionResult(
                        id,
                        isSuccess,
                        message,
                        couponStatus,
                        alertType
                    )
                }
                override fun customActionResult(isDownloadSuccess: Boolean, message: String, couponStatus: String, alertType: String) {
                    webView.customActionResult(id, isDownloadSuccess, message, couponStatus, alertType)
                }
            })
        }catch (e: java.lang.Exception){
            error(e)
        }
    }

    /**
     * A null couponId returns before any request is made. Each callback answers the web layer with
     * the same couponId.
     */
    override fun downloadCoupon(couponId: String?) {
        couponId ?: return
        IxmeRio.downloadCoupon(activity, couponId, object : IxmeRioHandlerCallback{
            override fun complete() {
                webView.completeDownloadCoupon(couponId)
            }
            override fun couponResult(
                isDownloadSuccess: Boolean,
                message: String?,
                couponStatus: IxmeRio.CouponPopupStatus,
                alertType: IxmeRio.CouponPopupResultAlertType?
            ) {
                webView.couponDownloadResult(
                    couponId,
                    isDownloadSuccess,
                    message,
                    couponStatus,
                    alertType
                )
            }
            override fun couponResult(
                isDownloadSuccess: Boolean,
                message: String,
                couponStatus: String,
                alertType: String
            ) {
                webView.couponDownloadResult(couponId, isDownloadSuccess, message, couponStatus, alertType)
            }
        })

    }

    override fun close() {
        view.close()
    }

    /**
     * The second argument tells the view whether a stream URL is missing at the moment the poster
     * arrives.
     */
    override fun posterImageDownload(url: String?) {
        view.showPosterImage(url, liveStreamUrl.isEmpty())
    }

    /**
     * Only a result of 0 clears the chat input. Any other value leaves the typed text in place.
     */
    override fun written(result: Int) {
        if (result == 0) {
            view.clearChatInput()
        }
    }

    override fun onPIPClicked() {
        view.enterPIP(true)
    }

    override fun onChatClicked() {
        view.showChatInputView()
    }

    /**
     * Only updates the stored ratio. Unlike setConfiguration, it does not change orientation or
     * the view's aspect ratio.
     */
    override fun onConfigReceived(videoAspectRatio: String) {
        setVideoAspectRatio(videoAspectRatio)
    }

    override fun onShareClicked(shareUrl: String) {
        view.showShareSheet(shareUrl)
    }

    /**
     * Stores the status for campaignStatus, then notifies the app through both handler callbacks.
     */
    override fun onCampaignStatusChanged(status: String) {
        this.campaignStatus = status
        IxmeRio.handler?.changeCampaignStatus(activity , status)
        IxmeRio.handler?.onChangeCampaignStatus(activity ,status)
    }

    override fun onChangedVideoExpanded(videoExpanded: Boolean) {
        view.setVideoExpanded(videoExpanded)
    }

    /**
     * An EVENT_LOG command whose data parses is also handed to the handler's log. Every command,
     * EVENT_LOG included, is then forwarded unchanged.
     */
    override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
        if (command == "EVENT_LOG") {
            IxmeRioLog.Data.fromJSONObject(data)?.let {
                IxmeRio.handler?.log(it)
            }
        }
        IxmeRio.handler?.onReceivedCommand(context, command, data)
    }

    fun metadataUpdated(json: String) {
        webView.onVideoMetadataUpdated(json)
    }

    /**
     * Resets the join flag, then tells the web layer. If the mute-at-start option is set, both the
     * web and native mute states are set to muted.
     */
    override fun videoInitialized() {
        IxmeRio.isSuccessCampaignJoin = false
        webView.videoInitialized()
        isVideoInitialized = true
        if(IxmeRio.isMuteWhenPlayStart()){
            webView.setVideoMute(true)
            view.mute(true)
        }
    }

    companion object {
        /**
         * The fixed marker line is logged before the null check, so it appears even when the
         * intent is null. A null intent starts nothing.
         */
        @JvmStatic
        fun startActivityWithLog(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

}
