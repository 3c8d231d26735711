/*
 * Relays page JavaScript events into companion LiveData fields that every instance of the bridge
 * shares.
 */
package cloud.ixmerio.sdk.common.webview

import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.lifecycle.MutableLiveData

class IxmeRioBridgeInterface(private val webView:WebView){

    companion object{
        val sendingShortsData = MutableLiveData<Pair<String,String>>()
        val requestWebShortsData = MutableLiveData<String>()
        val receivedShortsData = MutableLiveData<Pair<String,String?>>()
    }

    @JavascriptInterface
    fun onReceiveIxmerioShortsEvent(ixmerioEvent:String,payload:String?){
        setSafety(receivedShortsData, Pair(ixmerioEvent,payload))
    }

    private fun <T> setSafety(inputData:MutableLiveData<T>,newData:T){
        // Interface calls arrive off the main thread, and LiveData.value must be set on it, so the
        // write is posted to the view.
        webView.post {
            inputData.value = newData
        }
    }

}
