/*
 * Wraps an ExoPlayer in a ConstraintLayout that inflates a StyledPlayerView, and exposes a small
 * API for playing, preparing, seeking and audio focus, along with its own listener and enum types.
 * initializePlayer builds the player once, with an OkHttp data source, optional caching, adaptive
 * track selection, buffer limits and a load error policy that keeps retrying. prepareVideo or
 * prepareVideos then queues URLs, and HLS ones go through HlsMediaSource. Two recovery paths share
 * the restart sequence stop, prepare, seekToNext, play: one runs when seven successful HLS
 * responses arrive while the player loads without playing, the other when a load error is caused
 * by a socket timeout. Calls that forward to the player do nothing before initializePlayer and
 * after releasePlayer.
 */
package cloud.ixmerio.sdk.exoplayer

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.exoplayer.utils.addStethoInterceptor
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.BinaryFrame
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject
import java.net.SocketTimeoutException

class IxmeRioExoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(
    context,
    attrs,
    defStyleAttr
) {

    /**
     * View.inflate with this as root attaches the layout to this view and returns this, so view is
     * the wrapper itself. Because it is lazy, the first access, made in init through playerView,
     * does the inflation.
     */
    internal val view: View by lazy {
        inflate(context, R.layout.ixmerio_player, this)
    }
    private val playerView: StyledPlayerView by lazy {
        view.findViewById(R.id.ixmeRioExoPlayerView)
    }

    init {
        // A transparent shutter lets the background show instead of an opaque cover until the
        // first frame renders.
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Receives the HTTP status code of every response the player's OkHttp client gets, successful
     * or not, posted to the view's thread.
     */
    interface IxmeRioExoEventListener {
        fun onResponseCode(code:Int)
    }

    var ixmeRioExoEventListener: IxmeRioExoEventListener? = null

    /**
     * Holds recent successful response URLs keyed by arrival time in milliseconds, in insertion
     * order. removeEldestEntry drops the oldest once size exceeds 7, so the map never holds more
     * than 7. Two responses in the same millisecond share a key, so the later URL replaces the
     * earlier one without growing the map.
     */
    private val responseUrlCache = object : LinkedHashMap<Long, String>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, String>?): Boolean {
            return size > CONST_MAX_RESPONSE_URL_CACHE_SIZE
        }
    }

    private val httpDataSourceFactory: HttpDataSource.Factory = OkHttpDataSource.Factory(
        OkHttpClient.Builder()
            .eventListener(object : EventListener() {
                // OkHttp calls this on its own thread when headers arrive, so both the status
                // callback and the stall check are posted to the view's thread, where player is
                // read and changed.
                override fun responseHeadersEnd(call: Call, response: Response) {
                    super.responseHeadersEnd(call, response)
                    view.post {
                        ixmeRioExoEventListener?.onResponseCode(response.code)
                    }
                    if(response.isSuccessful){
                        view.post {
                            // Only responses that arrive while the player is loading but not
                            // playing are recorded. Entries from an earlier stall stay in the map
                            // until evicted or cleared.
                            if(player?.isPlaying == false && player?.isLoading == true) {
                                responseUrlCache[System.currentTimeMillis()] = response.request.url.toString()
                                // Example: the seventh stalled response brings size to 7. If all
                                // seven URLs infer as HLS, the player restarts. One URL that
                                // inferContentType does not classify as HLS leaves it running, and
                                // each later response rechecks the newest 7.
                                if(responseUrlCache.size >= CONST_MAX_RESPONSE_URL_CACHE_SIZE) {
                                    // Restart playback when the player keeps loading only HLS responses without playing
                                    val nonHlsUrls = mutableListOf<String>()
                                    responseUrlCache.values.forEach { url ->
                                        if(Util.inferContentType(Uri.parse(url)) != C.TYPE_HLS) {
                                            nonHlsUrls.add(url)
                                        }
                                    }

                                    if(nonHlsUrls.isEmpty()) {
                                        // The map is cleared before restarting, so the restart's
                                        // own responses begin a fresh count instead of triggering
                                        // another restart at once. seekToNext moves to the next
                                        // playlist item when there is one.
                                        responseUrlCache.clear()
                                        player?.stop()
                                        player?.prepare()
                                        player?.seekToNext()
                                        player?.play()
                                    }
                                }
                            }
                        }
                    }
                }
            })
            .addStethoInterceptor()
            .build()
    )
    companion object{
        // The stall check runs at this size, and the oldest URL is evicted above it.
        private const val CONST_MAX_RESPONSE_URL_CACHE_SIZE = 7
    }
    /**
     * getDataSourceFactory reads this each time a media source factory is built. It is set in
     * initializePlayer and keeps that value, so later prepareVideo calls use it too.
     */
    private var isCached = false

    /**
     * Target for the onGain and onLoss calls made by the focus request built in gainAudio.
     */
    private var audioFocusChangeListener: OnAudioFocusChangeListener? = null
    /**
     * The focus request currently held, kept so gainAudio and releaseAudio can abandon it.
     */
    private var requestAudioFocus: AudioFocusRequestCompat? = null
    private val eventHandler = Handler(Looper.getMainLooper())
    private val bandwidthMeterEventListener = BandwidthMeter.EventListener { _, _, _ ->
    }
    /**
     * Each call creates a new policy object, so every media source factory gets its own retryTask
     * and no debounce state is shared between them.
     */
    private fun defaultLoadErrorHandlingPolicy(): DefaultLoadErrorHandlingPolicy = object : DefaultLoadErrorHandlingPolicy() {
        // This is null when the context isn't a LifecycleOwner, and then a socket timeout only
        // gets the normal retries. Otherwise the restart is passed to debounce with 300 ms and the
        // owner's lifecycleScope, and posted to the view's thread.
        private val retryTask: ((Unit) -> Unit)? = (context as? LifecycleOwner)?.let { owner ->
            debounce(300L, owner.lifecycleScope) {
                view.post {
                    player?.stop()
                    player?.prepare()
                    player?.seekToNext()
                    player?.play()
                }
            }
        }

        // Walks the cause chain. Example: an IOException wrapping a SocketTimeoutException returns
        // true on the second step, and a chain that ends in null returns false.
        private fun hasSocketTimeoutException(throwable: Throwable?): Boolean {
            return if(throwable == null) false
            else if(throwable is SocketTimeoutException) true
            else hasSocketTimeoutException(throwable.cause)
        }

        override fun getFallbackSelectionFor(
            fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
            loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
        ): LoadErrorHandlingPolicy.FallbackSelection? {
            // The restart is triggered as a side effect, and the default fallback choice is still
            // returned.
            if(hasSocketTimeoutException(loadErrorInfo.exception)) {
                retryTask?.invoke(Unit)
            }
            return super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
        }

        // Int.MAX_VALUE means the retry count limit is never reached in practice.
        override fun getMinimumLoadableRetryCount(dataType: Int): Int {
            return Int.MAX_VALUE
        }

        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // Example: errors 1 to 9 each wait 2000 ms, and the 10th and later wait 5000 ms. A
            // delay is returned for every error kind.
            return if (loadErrorInfo.errorCount < 10) 2000L
            else 5000L
        }
    }
    /**
     * Both branches wrap the shared OkHttp factory in DefaultDataSource.Factory. The cached branch
     * also passes 1,073,741,824 and 104,857,600 bytes (1024 MiB and 100 MiB) to
     * CacheDataSourceFactory.
     */
    private fun getDataSourceFactory(): DataSource.Factory {
        return if(isCached) {
            CacheDataSourceFactory(
                context,
                DefaultDataSource.Factory(context, httpDataSourceFactory),
                1024L * 1024 * 1024,
                100L * 1024 * 1024
            )
        }
        else {
            DefaultDataSource.Factory(context, httpDataSourceFactory)
        }
    }

    /**
     * Null before initializePlayer and after releasePlayer. Forwarding methods use safe calls, so
     * they do nothing while it is null.
     */
    internal var player: ExoPlayer? = null

    /**
     * Mirrors ExoPlayer's play-when-ready reasons; SOMETHING catches any unmapped value.
     */
    enum class PlayWhenReadyChangeReason {
        PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST,
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS,
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY,
        PLAY_WHEN_READY_CHANGE_REASON_REMOTE,
        PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM,
        SOMETHING
    }

    /**
     * Mirrors ExoPlayer's playback states; SOMETHING catches any unmapped value.
     */
    enum class State {
        STATE_IDLE,
        STATE_BUFFERING,
        STATE_READY,
        STATE_ENDED,
        SOMETHING
    }
    /**
     * Only the wrapper built in addListener updates this. It stays STATE_IDLE if no listener was
     * ever added, and it keeps its last value after release.
     */
    internal var _playerState: State = State.STATE_IDLE



    enum class ResizeMode {
        RESIZE_MODE_FIT,
        RESIZE_MODE_FIXED_WIDTH,
        RESIZE_MODE_FIXED_HEIGHT,
        RESIZE_MODE_FILL,
        RESIZE_MODE_ZOOM
    }
    /**
     * Built from the cause of a PlaybackException rather than from the exception itself, so the
     * cause may be null.
     */
    class PlayerException(cause: Throwable?) : Exception(cause)
    interface OnAudioFocusChangeListener {
        fun onGain()
        fun onLoss()
    }
    /**
     * The empty default bodies let callers override only the events they need.
     */
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onMediaItemTransition(uri: Uri?){}
        fun onPlaybackStateChanged(state: State) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: PlayWhenReadyChangeReason) {}
        fun onPlayerError(error: PlayerException) {}
        fun onVideoSizeChanged(width: Int, height: Int) {}
        fun onRenderedFirstFrame() {}
        fun onSurfaceSizeChanged(width: Int, height: Int) {}
        fun onMetadata(jsonObject: JSONObject?) {}
    }
    /**
     * At most one wrapper is registered at a time.
     */
    private var currentListener: Player.Listener? = null
    /**
     * Removes any previous wrapper from the current player and adds a new one that translates
     * ExoPlayer types into this class's types. It is added only to the player that exists at call
     * time; a player created later by initializePlayer does not receive it.
     */
    fun addListener(listener: Listener) {
        currentListener?.also {
            player?.removeListener(it)
        }
        object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                listener.onIsPlayingChanged(isPlaying)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                // Passes the URI the item was built with, or null if the item or its local
                // configuration is missing.
                listener.onMediaItemTransition(mediaItem?.localConfiguration?.uri)
            }

            /**
             * Collects only ID3 BinaryFrame entries into one JSON object, keyed by frame id, with
             * the data Base64-encoded using NO_WRAP. The object stays null when there are no such
             * frames, so the listener then gets null. A repeated id keeps the last frame's data.
             */
            override fun onMetadata(metadata: Metadata) {
                var jsonObject: JSONObject? = null
                for(index in 0 until metadata.length()) {
                    metadata[index].also { entry ->
                        if(entry is BinaryFrame) {
                            jsonObject = jsonObject ?: JSONObject()
                            jsonObject?.put(entry.id, Base64.encodeToString(entry.data, Base64.NO_WRAP))
                        }
                    }
                }
                listener.onMetadata(jsonObject)
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, whenReadyChangeReason: Int) {
                listener.onPlayWhenReadyChanged(
                    playWhenReady,
                    when (whenReadyChangeReason) {
                        Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
                        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                        Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_REMOTE
                        Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
                        else -> PlayWhenReadyChangeReason.SOMETHING
                    }
                )
            }

            override fun onPlayerError(error: PlaybackException) {
                listener.onPlayerError(PlayerException(error.cause))
            }

            override fun onPlaybackStateChanged(state: Int) {
                // The mapped state is stored before notifying, so reading state inside the
                // callback already gives the new value.
                _playerState = when (state) {
                    Player.STATE_IDLE -> State.STATE_IDLE
                    Player.STATE_BUFFERING -> State.STATE_BUFFERING
                    Player.STATE_READY -> State.STATE_READY
                    Player.STATE_ENDED -> State.STATE_ENDED
                    else -> State.SOMETHING
                }
                listener.onPlaybackStateChanged(_playerState)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height)
            }

            override fun onRenderedFirstFrame() {
                listener.onRenderedFirstFrame()
            }

            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                listener.onSurfaceSizeChanged(width, height)
            }
        }.also {
            player?.addListener(it)
            currentListener = it
        }
    }
    /**
     * Removes the wrapper but leaves currentListener set, so a later addListener calls
     * removeListener on it again.
     */
    fun clearListener() {
        currentListener?.also {
            player?.removeListener(it)
        }
    }
    /**
     * This is separate from the handleAudioFocus flag given to ExoPlayer. It makes its own request
     * and only reports changes through audioFocusChangeListener; it never pauses or resumes the
     * player.
     */
    fun gainAudio() {
        try {
            // The previous request is abandoned first, so repeated calls don't leave several
            // requests active.
            requestAudioFocus?.also {
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { audioManager ->
                    AudioManagerCompat.abandonAudioFocusRequest(audioManager, it)
                }
            }
            requestAudioFocus = AudioFocusRequestCompat
                .Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                        .build()
                )
                .setOnAudioFocusChangeListener {
                    // Any loss, whether transient or with ducking allowed, maps to onLoss, and
                    // each gain variant maps to onGain. Other codes are ignored.
                    when (it) {
                        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            audioFocusChangeListener?.onLoss()
                        }
                        AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                            audioFocusChangeListener?.onGain()
                        }
                    }
                }.build()
            // The result the request returns is discarded, so a denied request goes unreported
            // here.
            requestAudioFocus?.also {
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { audioManager ->
                    AudioManagerCompat.requestAudioFocus(audioManager, it)
                }
            }
        }
        catch (e: Exception) {
            // Any exception is only logged. requestAudioFocus then keeps whatever value was
            // assigned before the failure.
            Log.e("IxmeRioExoPlayer", e.toString())
        }
    }
    /**
     * These getters return -1 when no player exists.
     */
    val currentMediaItemIndex: Int
        get() = player?.currentMediaItemIndex ?: -1
    val currentPosition: Long
        get() = player?.currentPosition ?: -1
    val duration: Long
        get() = player?.duration ?: -1L
    /**
     * Returns a new Rect filled by View.getGlobalVisibleRect. The Boolean that says whether any
     * part is visible is discarded.
     */
    fun getGlobalVisibleRect(): Rect {
        return Rect().also {
            getGlobalVisibleRect(it)
        }
    }
    /**
     * False when there is no player as well as when the player holds no error.
     */
    val hasError: Boolean
        get() = player?.playerError != null
    val state: State
        get() = _playerState
    val videoSurfaceView: View?
        get() = playerView.videoSurfaceView
    val volume: Float?
        get() = player?.volume
    /**
     * These overloads pass fixed values so Java callers can reach the common cases. Every other
     * argument uses the full method's defaults.
     */
    fun initializePlayer() {
        initializePlayer(false, false)
    }
    fun initializePlayer(isCached: Boolean = false) {
        initializePlayer(isCached, false)
    }
    /**
     * Example defaults: playback starts once 2000 ms are buffered, or 1000 ms after a rebuffer.
     * Loading aims to keep between 2000 and 6000 ms buffered ahead.
     */
    fun initializePlayer(
        isCached: Boolean = false,
        handleAudioFocus: Boolean = false,
        minDurationForQualityIncreaseMs: Int = 2000,
        maxDurationForQualityDecreaseMs: Int = 25000,
        minDurationToRetainAfterDiscardMs: Int = 12000,
        bandwidthFraction: Float = 0.55f,
        bufferedFractionToLiveEdgeForQualityIncrease: Float = 0.375f,
        minBufferMs: Int = 2000,
        maxBufferMs: Int = 6000,
        bufferForPlaybackMs: Int = 2000,
        bufferForPlaybackAfterRebufferMs: Int = 1000,
    ) {
        // Returns early if a player exists, so isCached and all tuning arguments take effect only
        // on the first call after construction or after releasePlayer.
        if(player != null) {
            return
        }
        // This must come before the builder, because getDataSourceFactory reads it while the media
        // source factory is built.
        this.isCached = isCached
        // Uses the process-wide DefaultBandwidthMeter singleton, so every player built here shares
        // one bandwidth estimate. Items that are not HLS go through DefaultMediaSourceFactory,
        // which gets its own instance of the retry policy.
        player = ExoPlayer.Builder(context)
            .setTrackSelector(
                DefaultTrackSelector(
                    context,
                    AdaptiveTrackSelection.Factory(
                        minDurationForQualityIncreaseMs,
                        maxDurationForQualityDecreaseMs,
                        minDurationToRetainAfterDiscardMs,
                        bandwidthFraction,
                        bufferedFractionToLiveEdgeForQualityIncrease,
                        Clock.DEFAULT
                    )
                )
            )
            .setBandwidthMeter(
                DefaultBandwidthMeter.getSingletonInstance(context)
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .build(),
                handleAudioFocus
            )
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(getDataSourceFactory())
                    .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy())
            )
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setAllocator(
                        DefaultAllocator(
                            true,
                            C.DEFAULT_BUFFER_SEGMENT_SIZE
                        )
                    )
                    .setBufferDurationsMs(
                        minBufferMs,
                        maxBufferMs,
                        bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs
                    )
                    .build()
            )
            .build()
        playerView.player = player

        // Starts the stall check from an empty map for the new player.
        responseUrlCache.clear()
    }
    fun isInitPlayer(): Boolean = player != null
    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }
    fun pauseVideo() {
        player?.pause()
    }
    fun playVideo() {
        player?.play()
    }
    fun prepareVideo() {
        player?.prepare()
    }
    /**
     * Replaces the playlist with one item. HLS is chosen from the URL alone via inferContentType.
     * Such URLs get a new HlsMediaSource factory with chunkless preparation and their own retry
     * policy; other URLs use setMediaItem and the factory set at initialization.
     */
    fun prepareVideo(url: String) {
        val contentType = Util.inferContentType(Uri.parse(url))
        MediaItem.Builder()
            .setUri(url)
            .build().also {
                if(contentType == C.TYPE_HLS) {
                    player?.setMediaSource(
                        HlsMediaSource.Factory(getDataSourceFactory())
                            .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy())
                            .setAllowChunklessPreparation(true)
                            .createMediaSource(it)
                    )
                }
                else {
                    player?.setMediaItem(it)
                }
            }

        // Prepares immediately, but playback begins only through playVideo or an already set
        // playWhenReady.
        player?.prepare()
    }
    /**
     * Clears the playlist, then appends in list order, so item indices match the indices in urls.
     * An empty list still leaves an empty playlist that gets prepared.
     */
    fun prepareVideos(urls: List<String>) {
        player?.clearMediaItems()
        urls.forEach { url ->
            val contentType = Util.inferContentType(Uri.parse(url))

            MediaItem.Builder()
                .setUri(url)
                .build().also {
                    if(contentType == C.TYPE_HLS) {
                        player?.addMediaSource(
                            HlsMediaSource.Factory(getDataSourceFactory())
                                .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy())
                                .setAllowChunklessPreparation(true)
                                .createMediaSource(it)
                        )
                    }
                    else {
                        player?.addMediaItem(it)
                    }
                }
        }
        player?.prepare()
    }
    /**
     * The request is cleared even if abandoning it threw, so the next gainAudio starts with none.
     */
    fun releaseAudio() {
        try {
            requestAudioFocus?.also {
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { audioManager ->
                    AudioManagerCompat.abandonAudioFocusRequest(audioManager, it)
                }
            }
        }
        catch (e: Exception) {
            Log.e("IxmeRioExoPlayer", e.toString())
        }
        requestAudioFocus = null
    }
    fun releasePlayer() {
        releasePlayer(null)
    }
    /**
     * When no player exists, nothing happens and callback is not invoked. Otherwise callback runs
     * after release but before player is set to null, so isInitPlayer still returns true inside
     * it.
     */
    fun releasePlayer(callback: (() -> Unit)?) {
        player?.apply {
            stop()
            release()
            callback?.invoke()
            responseUrlCache.clear()
            player = null
        }
    }
    /**
     * The seek picks a playlist item by index; positionMs is measured within that item.
     */
    fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        player?.seekTo(mediaItemIndex, positionMs)
    }
    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }
    fun setDeviceMuted(isDeviceMuted: Boolean) {
        player?.setDeviceMuted(isDeviceMuted)
    }
    fun setOnAudioFocusChangeListener(onAudioFocusChangeListener: OnAudioFocusChangeListener) {
        audioFocusChangeListener = onAudioFocusChangeListener
    }
    fun setPlaybackSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
    }
    /**
     * Maps each mode one-to-one onto the matching AspectRatioFrameLayout constant.
     */
    fun setResizeMode(resize: ResizeMode) {
        playerView.resizeMode = when(resize) {
            ResizeMode.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ResizeMode.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            ResizeMode.RESIZE_MODE_FIXED_HEIGHT -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            ResizeMode.RESIZE_MODE_FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            ResizeMode.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
    }
    fun setVolume(volume: Float) {
        player?.setVolume(volume)
    }
    /**
     * A null volume returns without any change. The non-null value resolves to the Float overload.
     */
    fun setVolume(volume: Float?) {
        setVolume(volume ?: return)
    }
    fun stopVideo() {
        player?.stop()
    }
}
