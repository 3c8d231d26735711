package cloud.ixmerio.sdk.player

import android.app.Application
import android.os.Looper
import android.view.View
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioAppInterface
import cloud.ixmerio.sdk.IxmeRioPlayerActivity
import cloud.ixmerio.sdk.R
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IxmeRioPlayerJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        IxmeRio.init(app)
        IxmeRio.clearParameters()
        IxmeRio.setHandler(null)
        IxmeRio.setEndpoint("https://player.test/v1/sdk.html")
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            idle(10)
            Thread.sleep(5)
        }
    }

    private fun wav(seconds: Int): Buffer {
        val rate = 8000
        val data = rate * 2 * seconds
        val b = Buffer()
        fun int(v: Int) = b.writeIntLe(v)
        fun short(v: Int) = b.writeShortLe(v)
        b.writeUtf8("RIFF"); int(36 + data); b.writeUtf8("WAVE")
        b.writeUtf8("fmt "); int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        b.writeUtf8("data"); int(data); b.write(ByteArray(data))
        return b
    }

    @Test
    fun probe() {
        IxmeRio.play("ck1")
        val player = Robolectric.buildActivity(IxmeRioPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        try {
            println("PROBE display=" + player.display + " rotation=" + player.display?.rotation)
        } catch (t: Throwable) {
            println("PROBE display threw $t")
        }
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(wav(3)).setHeader("Content-Type", "audio/wav"))
        server.start()
        val codes = mutableListOf<Int>()
        player.playerView.ixmeRioExoEventListener = object : cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.IxmeRioExoEventListener {
            override fun onResponseCode(code: Int) { codes += code }
        }
        val bridge = shadowOf(player.webView).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface
        bridge.SET_LIVE_STREAM_URL(server.url("/live/stream.wav").toString())
        idle()
        until { player.playerView.isPlaying() }
        println("PROBE playing=" + player.playerView.isPlaying() + " codes=" + codes + " reqs=" + server.requestCount +
            " state=" + player.playerView.state + " js=" + shadowOf(player.webView).lastEvaluatedJavascript)
        println("PROBE video visible=" + (player.playerView.visibility == View.VISIBLE) +
            " poster=" + player.findViewById<View>(R.id.ixmerioPlayerPosterImage).visibility)
        server.shutdown()
    }
}
