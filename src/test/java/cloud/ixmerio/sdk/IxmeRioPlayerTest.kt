package cloud.ixmerio.sdk

import android.app.Application
import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import cloud.ixmerio.sdk.common.utils.IxmeRioJWT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The live player as the app runs it: set up, opened by IxmeRio.play, talking to its page and host. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the SDK on its own, initialised here as the app's MainApplication does
class IxmeRioPlayerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // A fresh Application per test means init must register its callbacks again; clearing this
        // field first makes init do that for the new one.
        IxmeRio.activityLifecycleCallbacks = null // each test has a new Application; init registers on it
        IxmeRio.init(app)
        IxmeRio.clearParameters()
        IxmeRio.setHandler(null)
        IxmeRio.setEndpoint("https://player.test/v1/sdk.html")
    }

    /** Opens the player the way the system does with the intent IxmeRio started. */
    private fun openedPlayer(): IxmeRioPlayerActivity =
        Robolectric.buildActivity(IxmeRioPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

    @Test
    fun playOpensThePlayerPageWithTheSetUpValuesAndTheBridge() {
        IxmeRio.setAccessKey("ak1")
        IxmeRio.setAuthToken("tk1")
        IxmeRio.setUser(IxmeRioUser("u1", "Kim", 30, IxmeRioUserGender.Female))
        IxmeRio.addParameter("page", "home")
        IxmeRio.play("ck1")

        val page = shadowOf(openedPlayer().webView)
        val url = Uri.parse(page.lastLoadedUrl)
        // Clearing the query leaves only the endpoint. The values are then checked one by one, so
        // the order of the query parameters does not matter.
        assertEquals("https://player.test/v1/sdk.html", url.buildUpon().clearQuery().build().toString())
        mapOf(
            "ak" to "ak1", "ck" to "ck1", "tk" to "tk1", "userId" to "u1", "userName" to "Kim", "age" to "30",
            "gender" to "f", "page" to "home", "_from" to "sdk_direct", "version" to "1.4.8.1"
        ).forEach { (key, value) -> assertEquals(key, value, url.getQueryParameter(key)) }
        // The page reaches the player only under this bridge name.
        assertTrue(page.getJavascriptInterface("IxmeRioAppInterface") is IxmeRioAppInterface)
    }

    @Test
    fun thePlayerStatusReachesItsObserversWithoutAHandler() {
        IxmeRio.release()
        IxmeRio.play("ck1")
        openedPlayer()
        // release() has run and no handler is set, yet the created status still reaches the
        // LiveData.
        assertEquals(IxmeRioPlayerStatus(false, IxmeRio.PlayerLifecycle.CREATED), IxmeRio.getPlayerStatusLiveData().value)
    }

    @Test
    fun theUserTokenIsInTheUrlSafeAlphabet() {
        val token = IxmeRioJWT.make("ak1", IxmeRioCommonUser("u1", "?????"))
        // '/' and '+' are what standard Base64 uses where the URL-safe alphabet has '_' and '-'.
        // Either would need escaping in a query string.
        assertFalse(token.contains('/') || token.contains('+'))
        // The second dot-separated part is the JWT payload. The URL decoder would reject it if it
        // held '+' or '/'.
        assertTrue(String(java.util.Base64.getUrlDecoder().decode(token.split('.')[1])).contains("\"name\":\"?????\""))
    }

    @Test
    fun resetOptionsGivesKeepAspectOnTabletPortraitItsStartingValue() {
        IxmeRio.setKeepAspectOnTabletPortrait(false)
        IxmeRio.resetOptions()
        assertTrue(IxmeRio.isKeepAspectOnTabletPortrait()) // as the field starts
    }
}
