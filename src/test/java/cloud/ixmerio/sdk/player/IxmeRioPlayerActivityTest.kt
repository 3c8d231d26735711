package cloud.ixmerio.sdk.player

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.InputFilter
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.logger.IxmeRioLog as LogEntry
import cloud.ixmerio.logger.IxmeRioLogAdapter
import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.logger.IxmeRioLogViewer
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioAppInterface
import cloud.ixmerio.sdk.IxmeRioHandler
import cloud.ixmerio.sdk.IxmeRioLog
import cloud.ixmerio.sdk.IxmeRioPlayerActivity
import cloud.ixmerio.sdk.IxmeRioPlayerStatus
import cloud.ixmerio.sdk.IxmeRioUser
import cloud.ixmerio.sdk.OnAudioMuteListener
import cloud.ixmerio.sdk.OnShareListener
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.chat.IxmeRioCommentInputDialog
import cloud.ixmerio.sdk.exoplayer.CustomLeastRecentlyUsedCacheEvictor
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import com.facebook.react.bridge.ReactApplicationContext
import com.galbenex.custom_module.DamoaLiveModule
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.ui.StyledPlayerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * What the running live player does, started as a user of the SDK starts it; the page's part is
 * played through IxmeRioAppInterface, and what the page is sent is read back from its web view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [IxmeRioPlayerActivityTest.Page::class])
class IxmeRioPlayerActivityTest {
    /** The page: keeps every {"command", "payload"} message the player sends it. */
    @Implements(WebView::class)
    class Page : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // This expects every script to be a single call such as fn({...}). The text after the
            // first '(', minus the closing ')', must parse as JSON, or the test fails with a
            // JSONException.
            received += JSONObject(script.substringAfter('(').dropLast(1))
            super.evaluateJavascript(script, callback)
        }

        companion object {
            /**
             * This is shared by every web view and every test, so setUp clears it. The messages
             * stay in the order they were sent, which lets sent() take the last match.
             */
            val received = mutableListOf<JSONObject>()
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<ActivityController<IxmeRioPlayerActivity>>()
    private val server = MockWebServer()
    private val calls = mutableListOf<String>()
    private val handler = object : IxmeRioHandler() {
        override fun onChangedPlayerStatus(isPipMode: Boolean, playerLifecycle: IxmeRio.PlayerLifecycle?) { calls += "status $isPipMode $playerLifecycle" }
        override fun onChangedPlayerStatus(isPipMode: Boolean?, playerLifecycle: String?) { calls += "statusText $isPipMode $playerLifecycle" }
        override fun handleNavigation(context: Context?, url: String?) { calls += "navigation $url" }
        override fun onError(context: Context?, code: String?, message: String?) { calls += "error $code" }
        override fun onSetUserName(jsonObject: JSONObject?) { calls += "userName $jsonObject" }
        override fun onCampaignInfo(campaignInfo: JSONObject?) { calls += "campaignInfo $campaignInfo" }
        override fun onChangeCampaignStatus(context: Context?, campaignStatus: String?) { calls += "campaignStatus $campaignStatus" }
        override fun onReceivedCommand(context: Context?, command: String?, data: JSONObject?) { calls += "command $command" }
        override fun log(data: IxmeRioLog.Data?) { calls += "log ${data?.name} ${data?.feature} ${data?.campaignKey}" }
    }

    @Before
    fun setUp() {
        IxmeRio.activityLifecycleCallbacks = null // each test has a new Application; init registers on it
        IxmeRio.init(app)
        IxmeRio.release()
        IxmeRio.resetOptions()
        IxmeRio.clearParameters()
        IxmeRio.setHandler(null)
        IxmeRio.setOnShareListener(null)
        IxmeRio.setOnAudioMuteListener(null)
        IxmeRio.setLogViewer(null)
        IxmeRio.setPlayerScreenCaptureEnabled(true)
        IxmeRio.setStatusBarTransparent(false)
        IxmeRio.isSuccessCampaignJoin = false
        IxmeRio.setEndpoint("https://player.test/v1/sdk.html")
        Page.received.clear()
    }

    @After
    fun tearDown() {
        // Players a test left open are destroyed so their receivers and listeners cannot reach the
        // next test. Players the test already destroyed are skipped.
        players.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        server.shutdown()
        // This flag is static; if it stayed on, audio output would fail in later tests too.
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
    }

    /** Opens the player the way the system does with the intent IxmeRio.play started. */
    private fun open(): ActivityController<IxmeRioPlayerActivity> {
        IxmeRio.play("ck1")
        return Robolectric.buildActivity(IxmeRioPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().also { players += it }
    }

    /** The ExoPlayer the page's stream plays in. */
    private val IxmeRioPlayerActivity.exo get() = findViewById<StyledPlayerView>(R.id.ixmeRioExoPlayerView).player!!

    private val IxmeRioPlayerActivity.page get() = shadowOf(webView).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface

    private fun IxmeRioAppInterface.event(name: String, payload: String? = "{}", type: String = "") {
        // The metadata type selects the route. "USER_IMPLEMENTS_CALLBACK" events also reach the
        // handler. A null payload sends none at all.
        onReceiveIxmerioEvent("""{"name":"$name","metadata":{"type":"$type"}}""", payload)
        idle()
    }

    /** The payload of the last message of that command the page received. */
    private fun sent(command: String) = Page.received.lastOrNull { it.getString("command") == command }?.getJSONObject("payload")

    private fun conf(more: String = "") =
        """{"chatInputPlaceholderText":"Say hi","chatInputSendText":"Send","chatInputMaxLength":5,"campaignInfo":{"title":"Live"}$more}"""

    /**
     * This advances the paused main looper's clock by ms and runs whatever falls due. With 0 it
     * runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the player's own threads (loading, playback) run until the condition holds. */
    private fun until(condition: () -> Boolean) {
        // The player's own threads run on real time, not on the looper's fake clock, so the 20 s
        // limit uses the wall clock. The 2 ms sleep gives those threads room to run.
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle(20)
            Thread.sleep(2)
        }
        // Checking once more makes a timeout fail with "timed out" rather than run on.
        assertTrue("timed out", condition())
    }

    /** A second of silence as a mono 8-bit 4 kHz PCM WAV stream. */
    private fun wav() = Buffer().apply {
        // The RIFF size is 36 header bytes plus 4000 data bytes. The fmt chunk is 16 bytes: PCM
        // (1), 1 channel.
        writeUtf8("RIFF").writeIntLe(36 + 4000).writeUtf8("WAVEfmt ").writeIntLe(16).writeShortLe(1).writeShortLe(1)
        // At 4000 Hz, 8-bit mono, the byte rate is 4000 × 1 × 1 = 4000 and the block align is 1.
        // So the 4000 zero bytes last exactly one second.
        writeIntLe(4000).writeIntLe(4000).writeShortLe(1).writeShortLe(8).writeUtf8("data").writeIntLe(4000).write(ByteArray(4000))
    }

    /**
     * Two minutes of MP3 frames (MPEG 2.5 layer III, 8 kbit/s, 8 kHz, mono, 72 bytes each). No
     * decoder plays them here, so the player runs on its own clock, which the test moves on.
     */
    private fun mp3() = Buffer().apply { repeat(1667) { write(byteArrayOf(-1, -29, 24, -64)).write(ByteArray(68)) } }

    /** Serves the stream (and the live HLS playlists) the page names; anything else is not found. */
    private fun serve(live: (RecordedRequest) -> MockResponse? = { null }): String {
        server.dispatcher = object : Dispatcher() {
            // The live handler is asked first. A null answer falls through to the extension, so
            // HLS segments (".ts") get 404.
            override fun dispatch(request: RecordedRequest) = live(request)
                ?: when (request.path!!.substringAfterLast('.')) {
                    "mp3" -> MockResponse().setBody(mp3())
                    "wav" -> MockResponse().setBody(wav())
                    else -> MockResponse().setResponseCode(404)
                }
        }
        server.start()
        // Only the mp3 path is returned; tests wanting the wav stream swap the extension.
        return server.url("/live/stream.mp3").toString()
    }

    private fun playing(player: IxmeRioPlayerActivity, url: String) {
        player.page.SET_LIVE_STREAM_URL(url)
        idle()
        until { player.playerView.isPlaying() }
    }

    private fun pipSupported() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)

    /** The player's task as the system lists it. */
    private fun task(player: IxmeRioPlayerActivity): ActivityManager.AppTask = ShadowAppTask.newInstance().also {
        // moveToFront from stopPictureInPicture can only be seen on a task the ActivityManager
        // lists with this task id.
        Shadow.extract<ShadowAppTask>(it).setTaskInfo(ActivityManager.RecentTaskInfo().apply {
            persistentId = player.taskId
            topActivity = player.componentName
            numActivities = 1
        })
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(it))
    }

    @Test
    fun controlOfARunningPlayer() {
        IxmeRio.setHandler(handler)
        val controller = open()
        val player = controller.get()
        assertEquals(IxmeRio.Status.Full, IxmeRio.getStatus())
        assertEquals(IxmeRioPlayerStatus(false, IxmeRio.PlayerLifecycle.CREATED), IxmeRio.getPlayerStatusLiveData().value)

        IxmeRio.sendCommandMessage("SHOW_NOTICE", """{"text":"hi"}""")
        idle()
        assertEquals("""{"text":"hi"}""", sent("SHOW_NOTICE").toString())

        pipSupported()
        IxmeRio.startPictureInPicture()
        idle()
        assertTrue(player.isInPictureInPictureMode)
        // This callback is invoked directly here; the status, the handler calls and
        // ON_PIP_MODE_CHANGED below all follow from it.
        player.onPictureInPictureModeChanged(true, player.resources.configuration) // as the system reports it
        assertEquals(IxmeRio.Status.PIP, IxmeRio.getStatus())
        assertEquals(IxmeRioPlayerStatus(true, IxmeRio.PlayerLifecycle.CREATED), IxmeRio.getPlayerStatusLiveData().value)
        // Both handler overloads, the enum one and the text one, hear the change.
        assertTrue(calls.containsAll(listOf("status true CREATED", "statusText true CREATED")))
        assertEquals(true, sent("ON_PIP_MODE_CHANGED")?.getBoolean("isPipMode"))

        // The same campaign, after the user joined and logged in, replaces the user in place.
        val task = task(player)
        player.page.event("ON_SUCCESS_CAMPAIGN_JOIN", null, "USER_IMPLEMENTS_CALLBACK")
        IxmeRio.setUser(IxmeRioUser("u2", "Lee"))
        IxmeRio.play("ck1", true)
        idle()
        // Replaying the same campaign after a join starts no new activity. The running page is
        // loaded again with the new user.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("u2", Uri.parse(shadowOf(player.webView).lastLoadedUrl).getQueryParameter("userId"))
        // Another campaign opens in the running player.
        IxmeRio.play("ck2", true)
        // A different campaign does start an intent, and it is delivered to the running player as
        // a new intent.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals("ck2", Uri.parse(shadowOf(player.webView).lastLoadedUrl).getQueryParameter("ck"))

        IxmeRio.stopPictureInPicture()
        idle()
        assertTrue(Shadow.extract<ShadowAppTask>(task).hasMovedToFront())

        IxmeRio.close()
        idle()
        assertTrue(player.isFinishing)
        // close() only reaches CLOSING. DESTROYED and Status.None come once the activity is
        // actually destroyed.
        assertEquals(IxmeRio.PlayerLifecycle.CLOSING, IxmeRio.getPlayerStatusLiveData().value?.playerLifecycle)
        controller.pause().stop().destroy()
        assertEquals(IxmeRio.Status.None, IxmeRio.getStatus())
        assertEquals(IxmeRio.PlayerLifecycle.DESTROYED, IxmeRio.getPlayerStatusLiveData().value?.playerLifecycle)
    }

    @Test
    fun playerOptionsReadByThePlayer() {
        IxmeRio.setHandler(handler)
        IxmeRio.setPlayerScreenCaptureEnabled(false)
        IxmeRio.setStatusBarTransparent(true)
        IxmeRio.setMuteWhenPlayStart(true)
        IxmeRio.setKeepPlayVideoOnHeadphoneUnplugged(true, true)
        IxmeRio.setEnterPipModeOnBackPressed(true)
        IxmeRio.setNextActionOnHandleNavigation(IxmeRio.ActionType.CLOSE)
        val mutes = mutableListOf<String>()
        IxmeRio.setOnAudioMuteListener(object : OnAudioMuteListener {
            override fun onMute() { mutes += "mute" }
            override fun onUnmute() { mutes += "unmute" }
        })
        val url = serve()
        val player = open().get()
        // With screen capture disabled, the window carries FLAG_SECURE.
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        player.page.SYSTEM_INIT()
        player.page.SET_CONF(conf())
        idle()
        assertEquals(true, sent("SET_VIDEO_MUTE")?.getBoolean("isMuted"))
        assertEquals(Color.TRANSPARENT, player.window.statusBarColor)
        playing(player, url)
        assertEquals(0f, player.playerView.volume)

        player.page.SET_VIDEO_MUTE(false)
        idle()
        // Cleared so that the SET_VIDEO_MUTE read below can only come from the broadcast.
        Page.received.clear()
        assertTrue(player.playerView.isPlaying())
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idle()
        // With the keep-playing option, unplugging the headphones leaves playback going but mutes
        // it.
        assertTrue(player.exo.playWhenReady)
        assertEquals(0f, player.playerView.volume)
        assertEquals(true, sent("SET_VIDEO_MUTE")?.getBoolean("isMuted"))
        // The first mute comes from mute-on-start, the unmute from SET_VIDEO_MUTE(false), and the
        // last mute from the unplug.
        assertEquals(listOf("mute", "unmute", "mute"), mutes)

        player.onBackPressedDispatcher.onBackPressed()
        // Back is not handled by the player itself. The page is told, together with the
        // enter-PIP-on-back option.
        assertEquals(true, sent("ON_CLICK_SYSTEM_BACK_BUTTON")?.getBoolean("isEnterPipModeOnBackPressed"))

        player.page.NAVIGATION("https://mall.test/item/1")
        idle()
        assertTrue(player.isFinishing)
        // With ActionType.CLOSE the player finishes first. The handler hears the navigation only
        // later, within 500 ms.
        assertFalse(calls.contains("navigation https://mall.test/item/1"))
        idle(500)
        assertTrue(calls.contains("navigation https://mall.test/item/1"))
    }

    @Test
    fun videoFromThePage() {
        val url = serve()
        val player = open().get()
        val codes = mutableListOf<Int>()
        player.playerView.ixmeRioExoEventListener = object : IxmeRioExoPlayer.IxmeRioExoEventListener {
            override fun onResponseCode(code: Int) { codes += code }
        }
        val poster = player.findViewById<View>(R.id.ixmerioPlayerPosterImage)
        player.page.SET_POSTER_URL(server.url("/poster.jpg").toString())
        idle()
        assertEquals(server.url("/poster.jpg").toString(), shadowOf(poster.findViewById<WebView>(R.id.imageFull)).lastLoadedUrl)
        assertEquals(View.VISIBLE, poster.visibility)
        assertEquals(View.INVISIBLE, player.playerView.visibility)

        playing(player, url)
        assertEquals("/live/stream.mp3", server.takeRequest().path)
        assertEquals(listOf(200), codes)
        assertEquals(View.VISIBLE, player.playerView.visibility)
        assertEquals(View.GONE, poster.visibility)
        assertEquals(true, sent("SET_IS_PLAYING_VIDEO")?.getBoolean("isPlaying"))
        // 1667 frames × 72 bytes = 120024 bytes. At 8 kbit/s (1000 bytes/s) that is about 120.0 s,
        // inside the 0.1 tolerance.
        assertEquals(120.0, sent("ON_VIDEO_DURATION_CHANGED")!!.getDouble("duration"), 0.1)

        player.page.PAUSE_VIDEO()
        player.page.SET_VIDEO_CURRENT_TIME(1.5f)
        player.page.SET_VIDEO_MUTE(true)
        player.page.event("SET_PLAYBACK_SPEED", """{"rate":1.5}""")
        assertFalse(player.exo.playWhenReady)
        // The seek time is given in seconds: 1.5 → 1500 ms.
        assertEquals(1500L, player.playerView.currentPosition)
        assertEquals(0f, player.playerView.volume)
        assertEquals(1.5f, player.exo.playbackParameters.speed)
        until { player.exo.playbackState == Player.STATE_READY } // the seek buffers first
        player.page.PLAY_VIDEO()
        idle()
        assertTrue(player.exo.playWhenReady)
    }

    @Test
    fun aFailedImageLeavesTheLoadingPageAlone() {
        val player = open().get()
        val page = shadowOf(player.webView)
        val url = page.lastLoadedUrl
        page.webViewClient.onPageStarted(player.webView, url, null)
        // This error is for a subresource (isForMainFrame is false). The page must not be reloaded
        // or replaced because of it.
        page.webViewClient.onReceivedError(player.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://cdn.test/missing.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        assertEquals(url, page.lastLoadedUrl)
    }

    @Test
    fun aStreamThatFailsIsPreparedAgain() {
        val url = serve()
        val player = open().get()
        ShadowAudioTrack.enableIllegalStateOnPlay(true) // the audio output fails
        player.page.SET_LIVE_STREAM_URL(url.replace(".mp3", ".wav"))
        idle()
        // A second request for the stream shows the player prepared it again after the playback
        // failure.
        until { server.requestCount >= 2 }
    }

    @Test
    fun aStalledLiveStreamIsRestarted() {
        var sequence = 0
        serve { request ->
            when (request.path) {
                "/live/master.m3u8" -> MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nmedia.m3u8\n")
                "/live/media.m3u8" -> sequence++.let {
                    // Each media playlist fetch moves the sequence on by one, so the live window
                    // seems to advance even though no segment ever loads.
                    MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:$it\n#EXTINF:1.0,\ns$it.ts\n#EXTINF:1.0,\ns${it + 1}.ts\n")
                }
                else -> null // the segments never arrive
            }
        }
        val player = open().get()
        player.page.SET_LIVE_STREAM_URL(server.url("/live/master.m3u8").toString())
        idle()
        // Loading without playing, the player sees the playlists come in; the seventh restarts it.
        val paths = mutableListOf<String>()
        until {
            // A zero wait makes takeRequest return null once the recorded requests are drained,
            // which ends the sequence.
            generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.forEach { paths += it.path!! }
            // A second master playlist request is taken as the sign of a restart.
            paths.count { it == "/live/master.m3u8" } >= 2
        }
        assertTrue(paths.count { it == "/live/media.m3u8" } >= 6)
    }

    @Test
    fun aCachedReplayFillsTheCacheThatCanBeCleared() {
        val url = serve()
        val player = open().get()
        player.page.SET_CONF(conf(""","isReplay":true,"sdkClientSettings":{"isReplayCached":true}"""))
        playing(player, url)
        // Only with isReplay and isReplayCached set does playing write into the cache directory.
        assertTrue(IxmeRioCommon.getCacheDirectoryBytes(app) > 0)
        assertTrue(IxmeRioCommon.deleteCacheFiles(app))
        assertEquals(0L, IxmeRioCommon.getCacheDirectoryBytes(app))
    }

    @Test
    fun theVideoCacheMakesRoomBeforeAWrite() {
        val database = StandaloneDatabaseProvider(app)
        // The evictor's limit is 10 bytes. The 8 bytes of "a" plus 8 bytes of "b" make 16, so "a"
        // must go.
        val cache = SimpleCache(File(app.cacheDir, "evictor"), CustomLeastRecentlyUsedCacheEvictor(10), database)
        // While this span is locked, "a" cannot be evicted. It is released before "b" starts.
        val hole = cache.startReadWrite("a", 0, 8)!!
        cache.commitFile(cache.startFile("a", 0, 8).apply { writeBytes(ByteArray(8)) }, 8)
        cache.releaseHoleSpan(hole)
        cache.startReadWrite("b", 0, 8)
        synchronized(cache) { // as the cache holds its lock while it starts a file
            cache.startFile("b", 0, 8)
            // "a" is gone as soon as the file for "b" starts, before any byte of "b" is written.
            assertTrue(cache.getCachedSpans("a").isEmpty())
        }
        // The folder is released so another SimpleCache can open it in a later test.
        cache.release()
        database.close()
    }

    @Test
    fun chatInputWritesToThePage() {
        val player = open().get()
        player.page.SET_CONF(conf())
        player.page.SHOW_CHAT_INPUT()
        // The chat input dialog appears after a delay; 300 ms covers it.
        idle(300)
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.chatInputEditText)
        val send = dialog.findViewById<Button>(R.id.chatInputSendButton)
        assertTrue(dialog.isShowing)
        assertEquals("Say hi", input.hint)
        assertEquals("Send", send.text)
        // chatInputMaxLength from the conf becomes the only filter, a LengthFilter of 5.
        assertEquals(5, (input.filters.single() as InputFilter.LengthFilter).max)

        input.setText(" hi! ")
        send.performClick()
        // The text is trimmed before sending: " hi! " → "hi!", 3 characters.
        assertEquals("hi!", sent("WRITE")?.getString("message"))
        // The input is cleared only once the page confirms with WRITTEN(0).
        player.page.WRITTEN(0)
        idle()
        assertEquals("", input.text.toString())
    }

    @Test
    fun aCommentInputLaidOutAgainWithTheKeyboardUpKeepsIt() {
        val heard = mutableListOf<String>()
        val dialog = IxmeRioCommentInputDialog(Robolectric.buildActivity(Activity::class.java).setup().get(), object : IxmeRioCommentInputDialog.Listener {
            override val messageCallback: (String?) -> Unit = {}
            override fun onGetInputHeight(inputHeight: Int) {}
            override fun onShowKeyboard(keyboardHeight: Int) { heard += "shown" }
            override fun onHideKeyboard() { heard += "hidden" }
            override fun show() {}
            override fun dismiss() {}
        })
        dialog.show()
        idle(300)
        val decor = dialog.window!!.decorView
        fun layOut(bottom: Int) = decor.run {
            forceLayout()
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bottom, View.MeasureSpec.EXACTLY))
            layout(0, 0, width, bottom)
        }
        heard.clear()
        // The window shrinking by 800 px reads as the keyboard coming up.
        layOut(decor.bottom - 800) // the keyboard comes up
        layOut(decor.bottom) // the input grows in the same bounds
        dialog.onBackPressed()
        // Returning to full height while the input grows is not taken as the keyboard hiding. Back
        // with the keyboard up neither reports hiding nor dismisses the dialog.
        assertEquals(listOf("shown"), heard)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun chatViewTypefaceReachesTheChatInput() {
        val serifItalic = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
        IxmeRio.setChatViewTypeface(serifItalic)
        val player = open().get()
        player.page.SHOW_CHAT_INPUT()
        idle(300)
        val dialog = ShadowDialog.getLatestDialog()
        val views = listOf(dialog.findViewById<EditText>(R.id.chatInputEditText), dialog.findViewById<Button>(R.id.chatInputSendButton))
        assertEquals(listOf(serifItalic, serifItalic), views.map { it.typeface })

        IxmeRio.setChatViewTypeface(Typeface.MONOSPACE)
        // A typeface set while the dialog is open reaches views that are already shown.
        assertEquals(listOf(Typeface.MONOSPACE, Typeface.MONOSPACE), views.map { it.typeface })
    }

    @Test
    fun theShareButtonSharesTheLink() {
        val link = "https://app.test/live/ck1"
        DamoaLiveModule(ReactApplicationContext(app)) // the app's handler leaves sharing to the system
        val player = open().get()
        player.page.CLICK_SHARE_BTN(link)
        idle(200)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, with the link as EXTRA_TEXT.
        assertEquals(link, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        val shared = mutableListOf<String>()
        IxmeRio.setHandler(object : IxmeRioHandler() {
            override fun handleShare(context: Context?, url: String?) { shared += "handler $url" }
        })
        player.page.CLICK_SHARE_BTN(link)
        idle(200)
        IxmeRio.setOnShareListener(object : OnShareListener() {
            override fun onShare(url: String) { shared += "listener $url" }
        })
        player.page.CLICK_SHARE_BTN(link)
        idle(200)
        // A handler takes over from the system chooser. Once a share listener is set, it takes
        // over from the handler.
        assertEquals(listOf("handler $link", "listener $link"), shared)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theDefaultShareWorksFromTheAppContext() {
        // The application context is not an activity, and the default share must still start the
        // chooser from it.
        object : IxmeRioHandler() {}.handleShare(app, "https://app.test/live/ck1")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun audioFocusCallsAndHeadsets() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        Settings.Global.putInt(app.contentResolver, "zen_mode", 0)
        val url = serve()
        val player = open().get()
        player.page.SET_CONF(conf(""","isReplay":false"""))
        playing(player, url)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Each interruption comes while the stream plays; a pause stops it, a resume plays it again.
        fun then(playing: Boolean) = if (playing) until { player.playerView.isPlaying() } else idle().also { assertFalse(player.exo.playWhenReady) }

        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        idle()
        then(playing = false)
        // Losing audio focus also has the page show its reload button.
        assertEquals(true, sent("RELOAD_BTN")?.getBoolean("isShown"))
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        then(playing = true)
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        then(playing = false)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        then(playing = true)
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        then(playing = false)
        app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        then(playing = true)
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        then(playing = false)
        app.sendBroadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        then(playing = true)

        IxmeRio.setAutoResumeVideoOnCallEnded(false)
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        then(playing = false)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        idle(1500)
        // With auto-resume off, the end of the call leaves playback paused even 1.5 s later.
        assertFalse(player.exo.playWhenReady)

        val mutes = mutableListOf<String>()
        IxmeRio.setOnAudioMuteListener(object : OnAudioMuteListener {
            override fun onMute() { mutes += "mute" }
            override fun onUnmute() { mutes += "unmute" }
        })
        player.page.SET_VIDEO_MUTE(true)
        player.page.SET_VIDEO_MUTE(false)
        idle()
        assertEquals(listOf("mute", "unmute"), mutes)
        // Unmuting brings the volume back to 1.
        assertEquals(1f, player.playerView.volume)
    }

    @Test
    fun aCustomDialogOverThePlayer() {
        open()
        val dismissed = mutableListOf<Any>()
        IxmeRio.setOnCustomDialogDismissListener { dismissed += it }
        val fragment = DialogFragment()
        IxmeRio.showDialogFragment(fragment)
        assertTrue(fragment.requireDialog().isShowing)
        // hideDialogFragment only hides the fragment. showDialogFragment() with no argument shows
        // the same one again.
        IxmeRio.hideDialogFragment()
        assertFalse(fragment.requireDialog().isShowing)
        IxmeRio.showDialogFragment()
        assertTrue(fragment.requireDialog().isShowing)
        fragment.requireDialog().cancel() // the user backs out of it
        idle()
        // A cancel by the user reaches the dismiss listener exactly once.
        assertEquals(1, dismissed.size)

        val another = DialogFragment()
        IxmeRio.showDialogFragment(another)
        IxmeRio.closeDialogFragment()
        idle()
        assertFalse(another.isAdded)
        // closeDialogFragment removes the fragment and clears the field.
        assertNull(IxmeRio.customerDialogFragment)
    }

    @Test
    fun soundsAndVibrationFromThePage() {
        val sound = "https://cdn.test/sounds/like.mp3"
        // The shadow media player gets 500 ms of duration and no preparation delay, so the sound
        // plays at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), ShadowMediaPlayer.MediaInfo(500, 0))
        val sounds = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> sounds += mediaPlayer }
        val player = open().get()
        player.page.event("SET_SOUNDS", """{"sounds":[{"alias":"like","url":"$sound"}]}""")
        player.page.event("PLAY_SOUND", """{"alias":"like","url":"$sound"}""")
        assertTrue(sounds.single().isPlaying)
        player.page.event("STOP_SOUND", """{"alias":"like"}""")
        assertFalse(sounds.single().isPlaying)

        player.page.event("VIBRATE", """{"type":"HEAVY"}""")
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        // "HEAVY" gives a vibration of 15 ms.
        assertEquals(15L, vibrator.milliseconds)
    }

    @Test
    fun pipRotationAndSafeArea() {
        IxmeRio.setHandler(handler)
        IxmeRio.setUiMessage(IxmeRio.UiMessageType.NOT_SUPPORT_PIP, "No PIP here")
        val controller = open()
        val player = controller.get()
        player.page.ENTER_PIP()
        idle()
        // Without PIP support, the handler gets error code 9500 and the toast shows the configured
        // message.
        assertTrue(calls.contains("error 9500"))
        assertEquals("No PIP here", ShadowToast.getTextOfLatestToast())
        pipSupported()
        player.page.ENTER_PIP()
        idle()
        assertTrue(player.isInPictureInPictureMode)

        player.page.event("SET_SCREEN_ORIENTATION", """{"orientation":"LANDSCAPE"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
        player.page.SET_CONF(conf())
        idle()
        assertEquals(setOf("left", "top", "right", "bottom", "orientation"), sent("SET_SAFE_AREA_MARGIN")!!.keys().asSequence().toSet())

        // The device turns: the page gets the margins for the new rotation, and the sensor is given
        // the orientation back.
        var context: Context = player
        // This unwraps to the base context, whose type field is set below.
        while (context is ContextWrapper) context = context.baseContext
        ReflectionHelpers.setField(context, "mContextType", 2) // an activity's context, as on a device
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        Page.received.clear()
        controller.configurationChange(Configuration(player.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The "orientation" margin field carries the Surface rotation constant.
        assertEquals(Surface.ROTATION_90, sent("SET_SAFE_AREA_MARGIN")!!.getInt("orientation"))
        idle(500)
        // With auto-rotate on, the requested orientation goes back to SENSOR after the turn.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, player.requestedOrientation)
    }

    @Test
    fun theLogViewer() {
        IxmeRio.setHandler(handler)
        val player = open().get()
        val own = IxmeRioLogViewer(player)
        IxmeRio.setLogViewer(own)
        IxmeRio.log(IxmeRioLogType.APP, "from the app")
        val ownList = own.findViewById<RecyclerView>(R.id.recyclerView).adapter as IxmeRioLogAdapter
        assertEquals("from the app", ownList.currentList.single().message)
        IxmeRio.setLogViewer(null)

        player.page.event("SHOW_NATIVE_DEBUG")
        // SHOW_NATIVE_DEBUG creates the viewer and attaches it to the window.
        val viewer = IxmeRio.logViewer!!
        assertTrue(viewer.isAttachedToWindow)
        player.page.DEBUG_LOG("hello")
        IxmeRio.log(IxmeRioLogType.APP, "app line")
        val list = viewer.findViewById<RecyclerView>(R.id.recyclerView).adapter as IxmeRioLogAdapter
        // Page debug lines appear as "JavascriptInterface.DEBUG_LOG(hello)" next to the app's own
        // lines.
        until { list.currentList.any { it.message == "JavascriptInterface.DEBUG_LOG(hello)" } && list.currentList.any { it.type == IxmeRioLogType.APP } }
        viewer.findViewById<CheckBox>(R.id.ckApp).performClick()
        until { list.currentList.isNotEmpty() && list.currentList.all { it.type == IxmeRioLogType.APP } }
        viewer.findViewById<Button>(R.id.btHide).performClick()
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.logLayout).visibility)
        viewer.findViewById<Button>(R.id.btClose).performClick()
        // Closing detaches the viewer and clears IxmeRio.logViewer.
        assertNull(viewer.parent)
        assertNull(IxmeRio.logViewer)

        player.page.event("EVENT_LOG", """{"name":"view_product","feature":"click","campaignKey":"ck1"}""", "USER_IMPLEMENTS_CALLBACK")
        // EVENT_LOG passes name, feature and campaignKey on to the handler's log.
        assertTrue(calls.contains("log view_product click ck1"))
    }

    @Test
    fun aLogRowShowsItsNewMessage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val logs = IxmeRioLogAdapter()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = logs }
        activity.setContentView(list)
        fun row() = list.getChildAt(0)?.findViewById<TextView>(R.id.tvMessage)?.text
        logs.submitList(listOf(LogEntry(0, IxmeRioLogType.WEB, 0, "old")))
        until { row() == "old" }
        // The same id 0 with a new type and message must still rebind the row.
        logs.submitList(listOf(LogEntry(0, IxmeRioLogType.APP, 0, "new")))
        until { row() == "new" }
    }

    @Test
    fun fixedLogsShownAfterOthersTakeIdsOfTheirOwn() {
        val viewer = IxmeRioLogViewer(Robolectric.buildActivity(Activity::class.java).setup().get())
        viewer.addLog(IxmeRioLogType.WEB, "from the page")
        IxmeRioLogViewer.addFixedLog("fixed")
        viewer.show()
        IxmeRioLogViewer.clearFixedLogs()
        val list = viewer.findViewById<RecyclerView>(R.id.recyclerView).adapter as IxmeRioLogAdapter
        until { list.currentList.size == 2 }
        // The fixed log was cleared after show, yet the list holds two entries, the page log and
        // the fixed one, with distinct ids 0 and 1 in that order.
        assertEquals(listOf(0, 1), list.currentList.map { it.logId })
    }

    @Test
    fun thePagesOtherEvents() {
        IxmeRio.setHandler(handler)
        val player = open().get()
        val page = player.page
        page.SET_USER_NAME("""{"userId":"u1","userName":"Kim"}""")
        page.SET_CONF(conf())
        page.ON_CAMPAIGN_STATUS_CHANGED("ENDED")
        idle()
        assertTrue(calls.containsAll(listOf("""userName {"userId":"u1","userName":"Kim"}""", """campaignInfo {"title":"Live"}""", "campaignStatus ENDED")))

        page.event("OPEN_DEEPLINK", """{"scheme":"mall://item/1"}""")
        assertEquals(Uri.parse("mall://item/1"), shadowOf(app).nextStartedActivity.data)
        page.event("WILL_REDIRECT_CAMPAIGN", """{"ck":"ck9"}""", "USER_IMPLEMENTS_CALLBACK")
        // The redirect changes the campaign key and also reaches the handler as a command.
        assertEquals("ck9", IxmeRio.getCampaignKey())
        assertTrue(calls.contains("command WILL_REDIRECT_CAMPAIGN"))
        page.event("ON_SUCCESS_CAMPAIGN_JOIN", null, "USER_IMPLEMENTS_CALLBACK")
        assertTrue(IxmeRio.isSuccessCampaignJoin())

        // A downward swipe over the player takes it to PIP while the page allows it.
        pipSupported()
        fun swipeDown() {
            val t = SystemClock.uptimeMillis()
            // The pointer moves down from y 200 to 900 at x 300, one event every 50 ms.
            listOf(MotionEvent.ACTION_DOWN to 200f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 900f).forEachIndexed { i, (action, y) ->
                player.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 300f, y, 0))
            }
            idle()
        }
        page.DISABLE_SWIPE_DOWN()
        idle()
        swipeDown()
        // While the page has swiping down disabled, the same gesture leaves the player in full
        // screen.
        assertFalse(player.isInPictureInPictureMode)
        page.ENABLE_SWIPE_DOWN()
        idle()
        swipeDown()
        assertTrue(player.isInPictureInPictureMode)
    }
}
