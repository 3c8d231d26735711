package cloud.ixmerio.sdk.preview

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioAppInterface
import cloud.ixmerio.sdk.IxmeRioPreview
import cloud.ixmerio.sdk.IxmeRioPreviewData
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewProbeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun probe() {
        IxmeRio.init(app)
        IxmeRio.setEndpoint("https://player.test/v1/sdk.html")
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("x".repeat(100)))
        server.start()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dm = activity.resources.displayMetrics
        println("DM ${dm.widthPixels}x${dm.heightPixels} d=${dm.density}")
        var clicked: View? = null
        val data = IxmeRioPreviewData(activity, "ak1", "ck1").apply {
            width = 90; height = 160; position = IxmeRioPreviewPositionConfig.TOP_LEFT
            onClickListener = View.OnClickListener { clicked = it }
        }
        IxmeRio.showPreviewPopup(data)
        idle()
        val popup = shadowOf(app).latestPopupWindow
        println("popup=$popup showing=${popup?.isShowing}")
        val root = popup.contentView
        val lp = root.rootView.layoutParams as WindowManager.LayoutParams
        println("lp x=${lp.x} y=${lp.y} w=${lp.width} h=${lp.height}")
        val preview = root.findViewById<IxmeRioPreview>(R.id.preview)
        val web = preview.findViewById<View>(R.id.viewPreviewIxmerioPlayerWebView).findViewById<WebView>(R.id.webView)
        println("url=${shadowOf(web).lastLoadedUrl}")
        val bridge = shadowOf(web).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface
        bridge.SET_CONF("""{"chatInputPlaceholderText":"h","chatInputSendText":"s","chatInputMaxLength":10,"isReplay":false,"campaignInfo":{},"videoAspectRatio":"9:16"}""")
        bridge.SET_LIVE_STREAM_URL(server.url("/live.mp4").toString())
        bridge.SET_POSTER_URL("https://img.test/poster.jpg")
        idle(100)
        val player = preview.findViewById<IxmeRioExoPlayer>(R.id.viewPreviewIxmerioPlayerView)
        println("volume=${player.volume} state=${player.player?.playbackState} pwr=${player.player?.playWhenReady} item=${player.player?.currentMediaItem?.localConfiguration?.uri}")
        val req = server.takeRequest(5, TimeUnit.SECONDS)
        println("req=${req?.path}")
        idle(100)
        val poster = preview.findViewById<View>(R.id.viewPreviewIxmerioBackgroundImage).findViewById<WebView>(R.id.imageFull)
        println("poster=${shadowOf(poster).lastLoadedUrl}")
        println("preview clickable=${preview.isClickable} size=${root.width}x${root.height}")
        fun touch(action: Int, x: Float, y: Float) {
            val e = MotionEvent.obtain(0, 0, action, x, y, 0)
            val r = root.rootView.dispatchTouchEvent(e)
            println("touch $action -> $r")
        }
        touch(MotionEvent.ACTION_DOWN, 40f, 50f)
        touch(MotionEvent.ACTION_MOVE, 100f, 150f)
        touch(MotionEvent.ACTION_MOVE, 200f, 200f)
        touch(MotionEvent.ACTION_UP, 200f, 200f)
        idle(2000)
        println("after drag lp x=${lp.x} y=${lp.y} clicked=$clicked showing=${popup.isShowing}")
        server.shutdown()
    }
}
