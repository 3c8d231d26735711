/*
 * Runs the SDK's preview components under Robolectric: a page view on its own, the card-holder
 * popup, the embedded preview, the swipe preview and the overlay preview that a bound service
 * shows. setUp resets the state kept on the IxmeRio singleton before each test. Each test then
 * builds an activity, starts a preview and plays the page's part by calling the bridge object the
 * preview registers on its web view. The preview then sets up its video and poster. Helpers replay
 * finger gestures, advance the main looper so animations finish, and shrink the display to open a
 * soft keyboard, while a MockWebServer serves the stream until tearDown shuts it.
 */
package cloud.ixmerio.sdk.preview

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioAppInterface
import cloud.ixmerio.sdk.IxmeRioHandler
import cloud.ixmerio.sdk.IxmeRioPlayerActivity
import cloud.ixmerio.sdk.IxmeRioPlayerPreviewWebView
import cloud.ixmerio.sdk.IxmeRioPreview
import cloud.ixmerio.sdk.IxmeRioPreviewData
import cloud.ixmerio.sdk.IxmeRioPreviewService
import cloud.ixmerio.sdk.IxmeRioSwipePreview
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.utils.KeyboardHeightProvider
import com.google.android.exoplayer2.Player
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The SDK's four previews, each started as an app starts it, with the preview page played through its bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the SDK on its own, initialised here as the app's MainApplication does
class IxmeRioPreviewsTest {
    /**
     * JUnit builds a new instance for each test, so this is the Application that setUp initialises
     * for that test.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * playPage hands its url() to the bridge as the live stream, and the popup test waits for the
     * player's request to reach it.
     */
    private val server = MockWebServer() // serves the page's stream
    /**
     * Passed to the bridge as the poster and only compared with the URL the poster's web view was
     * last asked to load.
     */
    private val poster = "https://img.test/poster.jpg"

    @Before
    fun setUp() {
        IxmeRio.activityLifecycleCallbacks = null // each test has a new Application; init registers on it
        // init has to come after the callbacks are cleared so that it registers on this test's
        // Application.
        IxmeRio.init(app)
        // Parameters and the handler live on the singleton and would carry over from earlier
        // tests; the overlay test installs its own handler.
        IxmeRio.clearParameters()
        IxmeRio.setHandler(null)
        // An https endpoint: the plain-http test shows that a page over http gets no
        // IxmeRioAppInterface, and playPage needs that bridge.
        IxmeRio.setEndpoint("https://player.test/v1/sdk.html")
        // The short form of showPreviewPopup picks this key up, and the missing-key test clears it
        // again.
        IxmeRio.setAccessKey("ak1")
    }

    /**
     * Runs after every test, including those that never touch the server.
     */
    @After
    fun tearDown() = server.shutdown()

    /** The preview's page view, as the preview holds it, with the given listener and the shadow of its web view. */
    private fun pageView(listener: IxmeRioPlayerPreviewWebView.Listener? = null) =
        IxmeRioPlayerPreviewWebView(activity().get()).also { view -> listener?.let(view::setListener) }
            .let { it to shadowOf(it.findViewById<WebView>(R.id.webView)) }

    @Test
    fun aPlainHttpPageIsLoadedWithoutTheBridge() {
        val (view, page) = pageView()
        // The URL differs from the setUp endpoint only in its scheme. The page is loaded, but no
        // interface is registered, so the lookup returns null.
        view.setLandingUrl("http://player.test/v1/sdk.html")
        assertNull(page.getJavascriptInterface("IxmeRioAppInterface"))
    }

    @Test
    fun aPageAlertIsAnsweredWithNoListenerAndWithTheDefaultOne() {
        val preview = IxmeRioPreview(activity().get()) // its listener keeps the default alert
        // The same check runs on a bare page view with no listener and on the page inside a full
        // preview, which installs its own listener.
        listOf(pageView().second, shadowOf(preview.page())).forEach { page ->
            val answers = mutableListOf<Boolean>()
            // The receiver records getResult() each time the result is settled, so a single true
            // means the alert was confirmed once, not cancelled or left open.
            page.webChromeClient.onJsAlert(null, null, "Hi", JsResult { answers += it.result })
            assertEquals(listOf(true), answers)
        }
    }

    @Test
    fun aPageConfirmIsCancelledWithNoListenerAndWithTheDefaultOne() {
        val preview = IxmeRioPreview(activity().get()) // its listener keeps the default confirm
        listOf(pageView().second, shadowOf(preview.page())).forEach { page ->
            val result = JsResult {}
            // wasCancelled comes from the JsResult shadow, so only a confirm that was dismissed
            // passes.
            page.webChromeClient.onJsConfirm(null, null, "Sure?", result)
            assertTrue(shadowOf(result).wasCancelled())
        }
    }

    @Test
    fun aSwipeDownOverThePageViewAsksForPip() {
        var pips = 0
        // Every other callback is left empty, so only the PIP request is counted.
        val (view, _) = pageView(object : IxmeRioPlayerPreviewWebView.Listener() {
            override fun onPIPClicked() { pips++ }
            override fun setLiveStreamUrl(url: String?) {}
            override fun playVideoByWeb() {}
            override fun videoInitialized() {}
            override fun onPosterImage(url: String?) {}
            override fun pause() {}
            override fun onAspectRatio(ratio: String) {}
            override fun completeConfiguration(isSuccess: Boolean) {}
            override fun onWebViewPageFinished() {}
            override fun onWebViewLoadingProgressChanged(progress: Int) {}
            override fun error(code: String, message: String?) {}
            override fun close() {}
        })
        val activity = view.context as Activity
        // The view must be attached and laid out before touches reach it; idling lets the layout
        // pass run.
        activity.setContentView(view)
        idle()
        // A 700 px downward drag (y 200, 500, 900) with events 50 ms apart, dispatched through the
        // activity so the view gets the gesture the way a user's finger delivers it.
        listOf(MotionEvent.ACTION_DOWN to 200f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 900f).forEachIndexed { i, (action, y) ->
            activity.dispatchTouchEvent(MotionEvent.obtain(0, i * 50L, action, 300f, y, 0))
        }
        // One request for the whole gesture, not one per move.
        assertEquals(1, pips)
    }

    /**
     * Advances the paused main looper's clock by ms and runs whatever falls due; 0 runs only tasks
     * already due, while larger values let animations and delayed posts finish.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each call builds a new activity and drives it through create, start and resume with setup().
     */
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup()

    /**
     * The same webView id that pageView looks up, here inside the preview's page view.
     */
    private fun IxmeRioPreview.page(): WebView =
        findViewById<View>(R.id.viewPreviewIxmerioPlayerWebView).findViewById(R.id.webView)

    /**
     * Tests read the source, volume, play state and surface from this view's player.
     */
    private val IxmeRioPreview.video: IxmeRioExoPlayer get() = findViewById(R.id.viewPreviewIxmerioPlayerView)

    /** Plays the preview page's part through the bridge, as the page does once loaded; returns the URL it was loaded from. */
    private fun IxmeRioPreview.playPage(ratio: String = "9:16"): Uri {
        val page = shadowOf(page())
        // The cast fails if the page was loaded without the bridge, so this only works with the
        // https landing URL from setUp.
        val bridge = page.getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface
        // SET_CONF carries the aspect ratio that the embedded test checks, both through the ratio
        // listener and on the layout.
        bridge.SET_CONF(
            """{"chatInputPlaceholderText":"Say hi","chatInputSendText":"Send","chatInputMaxLength":100,
               "isReplay":false,"campaignInfo":{"title":"Live"},"videoAspectRatio":"$ratio"}"""
        )
        // The stream points at the mock server, so playback makes a real request that the popup
        // test waits for.
        bridge.SET_LIVE_STREAM_URL(server.url("/live/stream.mp4").toString())
        bridge.SET_POSTER_URL(poster)
        // Runs any main-looper work queued by the bridge calls before the result is read.
        idle()
        // Callers read ak, ck, preview, referrer and similar query parameters from this URL.
        return Uri.parse(page.lastLoadedUrl)
    }

    /**
     * Adapts a lambda to OnCloseListener so that tests can collect the preview that reports
     * closing.
     */
    private fun onClosed(block: (IxmeRioPreview) -> Unit) = object : IxmeRioPreview.OnCloseListener {
        override fun onClosed(view: IxmeRioPreview) = block(view)
    }

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    private fun View.touch(vararg points: Pair<Float, Float>) =
        (points.mapIndexed { i, point -> (if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE) to point } +
            (MotionEvent.ACTION_UP to points.last())).forEach { (action, point) ->
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point.first, point.second, 0))
        }

    @Test
    fun cardHolderPopupPlaysMovesClosesAndOpensThePlayerWithTheTransition() {
        val activity = activity().get()
        val closed = mutableListOf<IxmeRioPreview>()
        // A 90 by 160 px box, a 9:16 shape, placed TOP_LEFT; these values give the window
        // placement asserted below.
        val data = IxmeRioPreviewData(activity, "ak1", "ck1").apply {
            width = 90
            height = 160
            position = IxmeRioPreviewPositionConfig.TOP_LEFT
            useCloseButton = true
            onCloseListener = onClosed { closed += it }
            // as an app opens the player from its card
            onClickListener = View.OnClickListener {
                // The transition is set on the clicked preview before play, and the started intent
                // is then expected to carry an options bundle.
                IxmeRio.setPreviewTransitionAnimation(activity, it as IxmeRioPreview)
                IxmeRio.play("ck1")
            }
        }
        IxmeRio.showPreviewPopup(data)
        idle()
        // PopupWindows are tracked on the application's shadow, so the latest one is the popup
        // just shown.
        val popup = shadowOf(app).latestPopupWindow
        // The tests keep this params object and read x and y from it after drags and snaps without
        // fetching it again.
        val window = popup.contentView.rootView.layoutParams as WindowManager.LayoutParams
        // The platform's status bar height, under which TOP_LEFT places the box.
        val statusBar = activity.resources.run { getDimensionPixelSize(getIdentifier("status_bar_height", "dimen", "android")) }
        // Example: the box sits 16 px from the left and 16 px below the status bar, at exactly 90
        // by 160.
        assertEquals(listOf(16, statusBar + 16, 90, 160), listOf(window.x, window.y, window.width, window.height))

        val preview = popup.contentView.findViewById<IxmeRioPreview>(R.id.preview)
        val url = preview.playPage()
        // The page URL carries the access key, the campaign key and preview=1.
        assertEquals(listOf("ak1", "ck1", "1"), listOf("ak", "ck", "preview").map(url::getQueryParameter))
        val player = preview.video.player!!
        assertEquals(server.url("/live/stream.mp4").toString(), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The preview starts playing at once and with the sound at zero.
        assertTrue(player.playWhenReady)
        assertEquals(0f, player.volume)
        // Waits up to ten seconds for the player's fetch; a null result would fail the !!.
        assertEquals("/live/stream.mp4", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        val posterView = preview.findViewById<View>(R.id.viewPreviewIxmerioBackgroundImage)
        // The poster is shown by loading its URL into the imageFull web view.
        assertEquals(poster, shadowOf(posterView.findViewById<WebView>(R.id.imageFull)).lastLoadedUrl)

        // dragged, it follows the finger and then snaps to the nearer edge
        val root = popup.contentView.rootView
        // The window follows the finger while it moves; the snap to an edge is animated, so x is
        // read again only after a second of looper time.
        root.touch(50f to 100f, 200f to 150f, 210f to 150f)
        assertEquals(listOf(165, 70), listOf(window.x, window.y))
        idle(1000)
        // Snapped to the right edge: the screen width minus the 90 px box minus the 16 px margin.
        assertEquals(activity.resources.displayMetrics.widthPixels - 90 - 16, window.x)

        // a tap opens the player from the preview, with its scene transition
        root.touch(40f to 100f)
        // The ForResult record is the one that keeps the options bundle that the scene transition
        // adds.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(IxmeRioPlayerActivity::class.java.name, started.intent.component!!.className)
        assertNotNull(started.options)
        // _from marks the player URL as opened from the SDK preview.
        assertEquals("sdk_preview", Uri.parse(started.intent.getStringExtra("url")).getQueryParameter("_from"))

        val closeButton = preview.findViewById<View>(R.id.viewPreviewIxmerioCloseButton)
        assertEquals(View.VISIBLE, closeButton.visibility)
        closeButton.performClick()
        idle()
        // The close listener receives the preview itself, exactly once.
        assertEquals(listOf(preview), closed)
        // Closing also dismisses the popup that holds the preview.
        assertFalse(popup.isShowing)

        // swiped out of the screen, it closes
        IxmeRio.showPreviewPopup(data)
        idle()
        val swiped = shadowOf(app).latestPopupWindow
        // The finger goes down at x 40 and ends at x -50, past the left edge, so the box leaves
        // the screen.
        swiped.contentView.rootView.touch(40f to 100f, 100f to 150f, -50f to 150f)
        idle()
        assertFalse(swiped.isShowing)

        // the short form takes the access key set up before and the page left behind as the referrer
        IxmeRio.showPreviewPopup(activity, "ck2", "https://mall.test/home")
        idle()
        val short = shadowOf(app).latestPopupWindow
        val shortUrl = Uri.parse(shadowOf(short.contentView.findViewById<IxmeRioPreview>(R.id.preview).page()).lastLoadedUrl)
        // ak comes from setUp's setAccessKey, and the third argument becomes the referrer.
        assertEquals(listOf("ak1", "ck2", "https://mall.test/home"), listOf("ak", "ck", "referrer").map(shortUrl::getQueryParameter))
        IxmeRio.hidePreviewPopup()
        idle()
        // hidePreviewPopup dismisses the popup shown by the short form.
        assertFalse(short.isShowing)
    }

    @Test
    fun popupWithoutAnAccessKeyIsLoggedAndNotShown() {
        IxmeRio.setAccessKey(null)
        // The long form with its flags and a position; without an access key no popup is created.
        IxmeRio.showPreviewPopup(activity().get(), "ck1", "https://mall.test/home", true, true, false, IxmeRioPreviewPositionConfig.BOTTOM_RIGHT)
        idle()
        assertNull(shadowOf(app).latestPopupWindow)
        // The error text is the SDK's empty-value string filled in with the name accessKey.
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg == app.getString(R.string.ixmerio_empty_log, "accessKey") })
    }

    @Test
    fun embeddedPreviewFollowsItsControlsListenersAndLifecycle() {
        // The controller is kept so that the activity's lifecycle can be driven later in the test.
        val controller = activity()
        val activity = controller.get()
        val preview = IxmeRioPreview(activity).also(activity::setContentView)
        var heardRatio: String? = null
        var clicked: View? = null
        var closed: IxmeRioPreview? = null
        preview.setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener {
            override fun onRatio(ratio: String) { heardRatio = ratio }
        })
        preview.setOnClickListener { clicked = it }
        preview.setOnCloseListener(onClosed { closed = it })
        // Ties playback to the activity, which the controller's pause, stop, start and resume
        // calls check below.
        preview.setLifecycleObserver(activity)
        preview.useCloseButton(true)
        preview.start("ak1", "ck1")
        // A 16:9 ratio, not the default, proves that the value from SET_CONF reaches both the
        // listener and the layout.
        assertEquals("ck1", preview.playPage("16:9").getQueryParameter("ck"))
        assertEquals("16:9", heardRatio)
        val parent = preview.findViewById<View>(R.id.viewPreviewIxmerioPreviewParent)
        assertEquals("16:9", (parent.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)

        val player = preview.video.player!!
        // pause and play toggle playWhenReady, stop leaves the player idle, and retry prepares it
        // again, so it buffers.
        preview.pause()
        assertFalse(player.playWhenReady)
        preview.play()
        assertTrue(player.playWhenReady)
        preview.stop()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        preview.retry()
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        // The lifecycle path gives the same results: stopping the activity pauses playback and
        // resuming it plays again.
        controller.pause().stop()
        assertFalse(player.playWhenReady)
        controller.start().resume()
        assertTrue(player.playWhenReady)

        preview.performClick()
        assertSame(preview, clicked)

        // the current frame, as the video surface holds it, goes to the transition view
        (preview.video.videoSurfaceView as TextureView).setSurfaceTexture(SurfaceTexture(false))
        // getCurrentBitmap needs a surface texture on the video's TextureView, set just above. The
        // frame has the preview parent's size and is the bitmap the transition view shows.
        val frame = preview.getCurrentBitmap()!!
        assertEquals(listOf(parent.width, parent.height), listOf(frame.width, frame.height))
        assertSame(frame, ((preview.transitionView as ImageView).drawable as BitmapDrawable).bitmap)

        val closeButton = preview.findViewById<View>(R.id.viewPreviewIxmerioCloseButton)
        assertEquals(View.VISIBLE, closeButton.visibility)
        closeButton.performClick()
        assertSame(preview, closed)
        // Closing also releases the player, so isInitPlayer turns false.
        assertFalse(preview.video.isInitPlayer())
    }

    @Test
    fun swipePreviewStartsClicksClosesAndIsSwipedAway() {
        val activity = activity().get()
        val swipe = IxmeRioSwipePreview(activity).also(activity::setContentView)
        val closed = mutableListOf<IxmeRioPreview>()
        var clicked: View? = null
        swipe.setLifecycleObserver(activity)
        swipe.setOnCloseListener(onClosed { closed += it })
        swipe.setOnPreviewClickListener { clicked = it }
        swipe.useCloseButton(true)
        swipe.start("ak1", "ck1")
        // The inner preview is only read after idling, once the swipe view has created it.
        idle()
        val preview = swipe.preview!!
        assertEquals("ck1", preview.playPage().getQueryParameter("ck"))
        preview.performClick()
        assertSame(preview, clicked)
        preview.findViewById<View>(R.id.viewPreviewIxmerioCloseButton).run {
            assertEquals(View.VISIBLE, visibility)
            performClick()
        }
        // Closing through the button reports the inner preview to the swipe view's listener.
        assertEquals(listOf(preview), closed)

        // A second start with another campaign key builds a new preview that loads ck2.
        swipe.start("ak1", "ck2")
        idle()
        assertEquals("ck2", swipe.preview!!.playPage().getQueryParameter("ck"))
        // release closes the current preview through the same listener, giving a second call, and
        // hides the swipe view.
        swipe.release()
        assertEquals(2, closed.size)
        assertEquals(View.GONE, swipe.visibility)

        swipe.start("ak1", "ck3")
        idle()
        swipe.preview!!.playPage()
        val pager = swipe.findViewById<ViewPager2>(R.id.viewPreviewSwipePreviewPager)
        // Ten steps of 7% of the pager's width to the left, 70% in all, with the looper advanced
        // between them so the pager sees a gradual swipe.
        pager.beginFakeDrag()
        repeat(10) {
            pager.fakeDragBy(-pager.width * 0.07f)
            idle(10)
        }
        pager.endFakeDrag()
        // Lets the settle animation finish; the swiped-away preview is reported closed, the view
        // is hidden and preview is cleared.
        idle(1000)
        assertEquals(3, closed.size)
        assertEquals(View.GONE, swipe.visibility)
        assertNull(swipe.preview)
    }

    @Test
    fun overlayPreviewAsksForThePermissionThenShowsOverOtherApps() {
        var touched: String? = null
        // The handler records the campaign key that a tap on the overlay reports.
        IxmeRio.setHandler(object : IxmeRioHandler() {
            override fun handlePreview(context: Context?, campaignKey: String?) { touched = campaignKey }
        })
        // The system creates the bound service; Robolectric hands the binder it returns to bindService.
        val intent = Intent(app, IxmeRioPreviewService::class.java).putExtra("ck", "ck1")
        // The service is built by Robolectric, and the binder its onBind returns is registered, so
        // the SDK's bindService connects to this same instance.
        val service = Robolectric.buildService(IxmeRioPreviewService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IxmeRioPreviewService::class.java), service.onBind(intent))
        val activity = activity().get()
        // Drawing over other apps starts out refused.
        ShadowSettings.setCanDrawOverlays(false)

        // The first call returns 1 and shows the permission dialog.
        assertEquals(1, IxmeRio.showPreview(activity, "ck1", 2, null))
        val refused = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.ixmerio_alert_preview_permission), shadowOf(refused).message)
        // Refusing the dialog starts no settings screen.
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // The same call now returns 2, and this time the dialog is accepted.
        assertEquals(2, IxmeRio.showPreview(activity, "ck1", 2, null))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The settings intent names this app's package as package:<name>.
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)
        ShadowSettings.setCanDrawOverlays(true) // the user allows it in the settings and comes back
        // The result code is cancelled, yet the overlay appears below, because drawing over apps
        // is now allowed.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        idle()

        val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Exactly one IxmeRioPreview was added to the service's window manager; single() fails on
        // none or several.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<IxmeRioPreview>().single()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (overlay.layoutParams as WindowManager.LayoutParams).type)
        assertEquals("ck1", Uri.parse(shadowOf(overlay.page()).lastLoadedUrl).getQueryParameter("ck"))
        // A tap on the overlay goes to the handler's handlePreview with the campaign key.
        overlay.performClick()
        assertEquals("ck1", touched)

        // hidePreview and resumePreview only toggle the overlay between GONE and VISIBLE.
        IxmeRio.hidePreview()
        idle()
        assertEquals(View.GONE, overlay.visibility)
        IxmeRio.resumePreview()
        idle()
        assertEquals(View.VISIBLE, overlay.visibility)

        val connection = IxmeRio.previewServiceConnection
        // Opening the player unbinds the preview service connection kept on IxmeRio and starts
        // IxmeRioPlayerActivity.
        IxmeRio.play("ck1")
        assertTrue(shadowOf(app).unboundServiceConnections.contains(connection))
        assertEquals(IxmeRioPlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** The keyboard takes [height] px off the window's visible frame (0: it closes), which Robolectric takes from the display; returns the visible bottom. */
    private fun Activity.keyboard(height: Int): Int {
        // Robolectric derives the visible frame from the display size, so shrinking the display by
        // height acts as a keyboard of that height.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(resources.displayMetrics.heightPixels - height)
        // Global-layout listeners are how keyboard watchers notice the change, so it is dispatched
        // by hand.
        window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        // Example: on an 800 px display, height 400 gives a bottom of 400, and height 0 restores
        // the full bottom.
        return Rect().also(window.decorView::getWindowVisibleDisplayFrame).bottom
    }

    @Test
    fun popupIsDismissedWhenItsActivityFinishes() {
        val controller = activity()
        IxmeRio.showPreviewPopup(IxmeRioPreviewData(controller.get(), "ak1", "ck5"))
        idle()
        val popup = shadowOf(app).latestPopupWindow
        // finish and then the lifecycle down to destroy; the popup must be dismissed by the time
        // the activity is destroyed.
        controller.get().finish()
        controller.pause().stop().destroy()
        assertFalse(popup.isShowing)
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun popupShownOnASecondActivityFollowsItsKeyboardAndOutlivesTheFirst() {
        val first = activity()
        // The first activity's popup, which the second activity's popup replaces.
        IxmeRio.showPreviewPopup(IxmeRioPreviewData(first.get(), "ak1", "ck6").apply { width = 90; height = 160 })
        idle()
        val second = activity().get()
        IxmeRio.showPreviewPopup(IxmeRioPreviewData(second, "ak1", "ck7").apply { width = 90; height = 160 })
        idle()
        // The latest popup belongs to the second activity.
        val popup = shadowOf(app).latestPopupWindow
        val window = popup.contentView.rootView.layoutParams as WindowManager.LayoutParams
        // Moved up so that its bottom sits 16 px above the keyboard: visible bottom minus the 160
        // px box minus the 16 px margin.
        assertEquals(second.keyboard(400) - 160 - 16, window.y) // moved up above the keyboard
        second.keyboard(0)
        // Destroying the first activity leaves the popup that belongs to the second one showing.
        first.pause().stop().destroy()
        idle()
        assertTrue(popup.isShowing)
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun popupKeepsItsPlaceThroughTheKeyboardATapAndAnEdgeSnap() {
        val activity = activity().get()
        IxmeRio.showPreviewPopup(IxmeRioPreviewData(activity, "ak1", "ck8").apply {
            width = 90
            height = 160
            position = IxmeRioPreviewPositionConfig.TOP_LEFT
        })
        idle()
        val popup = shadowOf(app).latestPopupWindow
        val window = popup.contentView.rootView.layoutParams as WindowManager.LayoutParams
        val shown = listOf(window.x, window.y)
        // Opening and closing the keyboard does not shift a TOP_LEFT box that the keyboard does
        // not cover.
        listOf(400, 0).forEach { activity.keyboard(it) }
        assertEquals(shown, listOf(window.x, window.y))

        // A tap with no movement neither moves the box nor starts a snap.
        popup.contentView.rootView.touch(40f to 100f)
        idle(1000)
        assertEquals(shown, listOf(window.x, window.y))

        // A drag, then a snap to the right edge, followed by a keyboard opening and closing.
        popup.contentView.rootView.touch(50f to 100f, 200f to 150f, 210f to 150f)
        idle(1000)
        listOf(400, 0).forEach { activity.keyboard(it) }
        // The snapped x survives the keyboard and is still screen width minus 90 minus 16.
        assertEquals(activity.resources.displayMetrics.widthPixels - 90 - 16, window.x)
    }

    @Test
    fun keyboardHeightProviderTellsAChangeOnceAfterRepeatedResumes() {
        val controller = activity()
        // The provider is built on the activity whose lifecycle the test drives.
        val provider = KeyboardHeightProvider(controller.get())
        var shown = 0
        provider.listener = object : KeyboardHeightProvider.OnKeyboardListener {
            override fun onShow(bottom: Int, screenHeight: Int, orientation: Int) { shown++ }
            override fun onHide() {}
        }
        provider.setLifecycleObserver(controller.get())
        // Two pause and resume cycles; one keyboard change must still reach the listener only
        // once.
        repeat(2) { controller.pause().resume() }
        idle()
        // Lowers the content view's bottom by 400 px, which the provider takes as a keyboard
        // opening.
        provider.contentView.run { layout(left, top, right, bottom - 400) }
        // A single onShow for the one change.
        assertEquals(1, shown)
    }
}
