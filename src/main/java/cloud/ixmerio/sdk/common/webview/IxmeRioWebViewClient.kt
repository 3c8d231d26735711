package cloud.ixmerio.sdk.common.webview

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * WebView에서 특정 URL에 대한 오류가 발생했을 때 처리하는 WebViewClient
 * 이전 URL을 저장하며, 오류 발생 시 about:blank로 리디렉션한 후 다시 이전 URL로 리디렉션.
 *
 * @property context Context WebView가 속한 Context
 */
open class IxmeRioWebViewClient(private val context: Context) : WebViewClient() {

    private var loadUrlJob:Job? = null
    /**
     * 이전 URL을 저장하는 변수
     * WebView에서 오류가 발생했을 때 다시 사용할 수 있도록 저장.
     */
    private var previousUrl : String? = null

    /**
     * WebView에서 페이지 로딩이 완료되었는지 여부를 나타내는 변수
     */
    private var loadingFinished = true

    /**
     * 오류 발생 시, 로딩 중이면 현재 URL을 저장하고 about:blank로 이동한 뒤 에러 메시지를 출력하는 메서드
     * `ERROR_BAD_URL`, `ERROR_HOST_LOOKUP` 등의 에러 코드에 대해 로그를 출력
     *
     * @param view WebView 오류가 발생한 WebView
     * @param errorCode 오류 코드
     */
    private fun handlingError(view : WebView?, errorCode:Int?){
        val reasonMessage = when(errorCode){
            //An unspecified error occurred. This is the most generic error code.
            WebViewClient.ERROR_UNKNOWN -> "Generic error"

            //The URI scheme used is not supported
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> null
            //Failed to perform SSL handshake
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "Failed to perform SSL handshake"
            //The URL is malformed
            WebViewClient.ERROR_BAD_URL -> "Check entered URL.."
            //Failed to connect to the server
            WebViewClient.ERROR_CONNECT -> "Failed to connect to the server"

            //Failed to perform a HTTP authentication request..
            WebViewClient.ERROR_AUTHENTICATION -> "User authentication failed on server"
            //User authentication failed on proxy
            WebViewClient.ERROR_PROXY_AUTHENTICATION -> "User authentication failed on proxy"
            //The host name not resolved
            WebViewClient.ERROR_HOST_LOOKUP -> "Server or proxy hostname lookup failed"
            //The server is taking too much time to communicate
            WebViewClient.ERROR_TIMEOUT -> "The server is taking too much time to communicate. Try again later."
            //Too many redirects
            WebViewClient.ERROR_REDIRECT_LOOP -> "Too many redirects"
            //Too many requests during this load
            WebViewClient.ERROR_TOO_MANY_REQUESTS -> "Too many requests during this load"

            else -> null
        }

        // Only redirects while a load is in progress; errors after the page finished leave it
        // shown.
        if (!loadingFinished) {
            val failingUrl = view?.url
            // Never stores about:blank, so a later retry cannot loop back onto the blank page.
            if (!failingUrl.isNullOrEmpty() && failingUrl != "about:blank") {
                previousUrl = failingUrl
            }
            // Loading about:blank makes onPageFinished start the delayed retry of previousUrl.
            view?.loadUrl("about:blank")
        }
        // Unsupported schemes and unlisted codes map to null and are not logged.
        if(!reasonMessage.isNullOrEmpty()){
            Log.e("IxmeRioPlayerWebView","WebView error message : $reasonMessage")
        }
    }

    /**
     * 페이지 로딩이 시작될 때 호출되는 메서드
     * 이전 URL을 저장하고, 로딩 상태를 변경
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        loadingFinished = false
        // Skips about:blank so the retry target remains the last real page.
        if(!url.isNullOrEmpty() && url != "about:blank") {
            previousUrl = url
        }
    }
    /**
     * 페이지 로딩이 완료되었을 때 호출되는 메서드
     * 빈 URL이나 about:blank인 경우 2초 후 이전 URL을 다시 로딩.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // A finished real page clears the loading flag; a blank or empty URL is treated as an
        // error page.
        if (!url.isNullOrEmpty() && url != "about:blank"){
            loadingFinished = true
        }else{
            loadingFinished = false
            // Cancels any pending retry so only one reload is scheduled at a time.
            loadUrlJob?.cancel()
            // Retries only when the Context is a LifecycleOwner; otherwise no job is made and the
            // view stays blank. The job ends with that lifecycle.
            loadUrlJob = (context as? LifecycleOwner)?.lifecycleScope?.launch {
                delay(2000)
                // With no saved URL this reloads about:blank, which schedules another retry every
                // 2 seconds.
                view?.loadUrl(previousUrl ?: "about:blank")
            }

        }

    }

    /**
     * 오류 코드 기반의 구 버전 오류 콜백
     */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        handlingError(view,errorCode)
    }

    /**
     * WebResourceError 기반의 오류 콜백
     * A failed image or script leaves the page as it is; only the page's own load is handled.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)

        if (request?.isForMainFrame == true) handlingError(view,error?.errorCode)
    }
}
