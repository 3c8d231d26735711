package cloud.ixmerio.sdk

import android.app.Application
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.galbenex.custom_module.DamoaLiveModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The live player as the app runs it: set up, opened by IxmeRio.play, talking to its page and host. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // MainApplication (which calls IxmeRio.init) is not in the build yet
class IxmeRioPlayerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        IxmeRio.init(app)
        IxmeRio.clearParameters()
        IxmeRio.setHandler(null)
        IxmeRio.setEndpoint("https://player.test/v1/sdk.html")
    }

    /** Opens the player the way the system does with the intent IxmeRio started. */
    private fun openedPlayer(): IxmeRioPlayerActivity =
        Robolectric.buildActivity(IxmeRioPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun map(vararg values: Pair<String, Any>) = WritableNativeMap().apply {
        values.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, value as String) }
    }

    @Test
    fun playOpensThePlayerPageWithTheSetUpValuesAndTheBridge() {
        IxmeRio.setAccessKey("ak1")
        IxmeRio.setAuthToken("tk1")
        IxmeRio.setUser(IxmeRioUser("u1", "Kim", 30, IxmeRioUserGender.Female))
        IxmeRio.addParameter("page", "home")
        IxmeRio.play("ck1")

        val page = shadowOf(openedPlayer().webView)
        val url = Uri.parse(page.lastLoadedUrl)
        assertEquals("https://player.test/v1/sdk.html", url.buildUpon().clearQuery().build().toString())
        mapOf(
            "ak" to "ak1", "ck" to "ck1", "tk" to "tk1", "userId" to "u1", "userName" to "Kim", "age" to "30",
            "gender" to "f", "page" to "home", "_from" to "sdk_direct", "version" to "1.4.8.1"
        ).forEach { (key, value) -> assertEquals(key, value, url.getQueryParameter(key)) }
        assertTrue(page.getJavascriptInterface("IxmeRioAppInterface") is IxmeRioAppInterface)
    }

    @Test
    fun pageEventsReachTheAppsHandlerAndItsAnswerReachesThePage() {
        val react = ReactApplicationContext(app)
        val module = DamoaLiveModule(react)
        module.play(map("campaignAccessKey" to "ak1", "campaignKey" to "ck1"))
        val player = openedPlayer()
        val bridge = shadowOf(player.webView).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface

        bridge.NAVIGATION(" https://mall.test/item/1 ")
        idle(500)
        assertEquals(listOf("DamoaLiveModule_url", "{url=https://mall.test/item/1}"), react.jsCalls.last().map(Any::toString))

        bridge.DOWNLOAD_COUPON("coupon7")
        idle()
        assertEquals(listOf("DamoaLiveModule_couponId", "{couponId=coupon7}"), react.jsCalls.last().map(Any::toString))
        module.showIxmeRioCouponAlert(map("message" to "Downloaded", "success" to true))
        idle()
        val script = shadowOf(player.webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("window.onReceiveIxmerioCommand(") && script.endsWith(")"))
        val message = JSONObject(script.substringAfter('(').dropLast(1))
        assertEquals("DOWNLOAD_COUPON_RESULT", message.getString("command"))
        assertEquals(
            """{"success":true,"message":"Downloaded","couponStatus":"KEEP","alertType":"ALERT","couponId":"coupon7"}""",
            message.getJSONObject("payload").toString()
        )
    }

    @Test
    fun closeFinishesTheRunningPlayer() {
        IxmeRio.play("ck1")
        val player = openedPlayer()
        IxmeRio.close()
        idle()
        assertTrue(player.isFinishing)
    }
}
