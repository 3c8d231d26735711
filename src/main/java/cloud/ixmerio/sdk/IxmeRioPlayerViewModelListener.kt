/*
 * Declares the operations a view model needs from its host: a FragmentManager, video playback and
 * buffering setup, audio, aspect ratio and orientation, chat input, poster images, sharing and PIP
 * entry. Only the declarations are given here, so no call order is enforced by this interface.
 */
package cloud.ixmerio.sdk

import androidx.fragment.app.FragmentManager

interface IxmeRioPlayerViewModelListener {
    val fm: FragmentManager
    fun close()
    fun mute(muted:Boolean)
    fun showIxmeRioLogViewer()
    fun isPlaying():Boolean
    fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, isCenterCrop: Boolean)
    fun isPlayerInit():Boolean
    fun deviceMute()
    fun gainAudio()
    fun setAspectRatio(ratio: String, isLandscape: Boolean)
    /**
     * This overload takes the ratio as two Ints plus a flag for entering PIP. The String overload
     * above takes the ratio as text plus a landscape flag.
     */
    fun setAspectRatio(numerator: Int, denominator: Int, withEnterPip: Boolean)
    fun moveToFront()
    fun setLandscapeMode()
    fun setFixedPortrait()

    fun setScreenOrientation(orientation: String)
    fun setStatusBarTransparent()
    fun hidePlayerView()
    fun resetInternalProperty()

    fun landingComplete()

    fun duration():Long
    fun seekTo(positionMs: Long)
    fun setPlaybackSpeed(rate:Float)

    fun pauseVideo()
    fun stopVideo()
    fun prepareVideo(url:String)
    fun playVideo()
    fun resetPlayer()
    fun setChatInputViewInfo(hint:String, btnText:String, maxLength:Int)
    fun setVideoExpanded(isExpanded:Boolean)
    fun isChatInputViewShown():Boolean
    fun showChatInputView()
    fun clearChatInput()
    fun showPlayerView()
    fun releasePlayer()
    fun showPosterImage(url:String?, isHidePlayerView:Boolean)
    /**
     * Every argument has a default, so callers pass only what they change. Kotlin forbids
     * overriding implementations from redeclaring these defaults, so they apply to calls made
     * through either the interface or an implementation.
     */
    fun initializePlayer(
        isCached: Boolean = false,
        handleAudioFocus: Boolean = false,
        minDurationForQualityIncreaseMs: Int = 2_000,
        maxDurationForQualityDecreaseMs: Int = 25_000,
        minDurationToRetainAfterDiscardMs: Int = 12_000,
        bandwidthFraction: Float = 0.55f,
        bufferedFractionToLiveEdgeForQualityIncrease: Float = 0.375f,
        minBufferMs: Int = 2000,
        maxBufferMs: Int = 6000,
        bufferForPlaybackMs: Int = 2000,
        bufferForPlaybackAfterRebufferMs: Int = 1000
    )
    fun sendSafeAreaOnRotationChanged(rotation: Int = 0)
    fun showShareSheet(url:String)
    fun checkAccessibility()
    fun enterPIP(isCalledByWeb: Boolean = false)
    fun enterPipOrSkip()
}
