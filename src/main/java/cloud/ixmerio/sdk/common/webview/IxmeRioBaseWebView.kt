/*
 * A WebView subclass that configures itself on construction. It appends an SDK marker to the
 * platform user agent, enables JavaScript, DOM storage and multiple windows, and fixes text zoom
 * at 100 percent. It also installs IxmeRioWebViewClient for error recovery.
 */
package cloud.ixmerio.sdk.common.webview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebView

open class IxmeRioBaseWebView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    WebView(
        context,
        attributeSet,
        defStyleAttr
    ) {

    init {
        val userAgentString = "${settings.userAgentString} ixmerio/1.4.8.1"
        settings.run {
            this.userAgentString = userAgentString
            javaScriptEnabled = true
            defaultTextEncodingName = "UTF-8"
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            textZoom = 100
        }
        webViewClient = IxmeRioWebViewClient(context)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Set on attach so the hosting layout shows through the view.
        setBackgroundColor(Color.TRANSPARENT)
    }

}
