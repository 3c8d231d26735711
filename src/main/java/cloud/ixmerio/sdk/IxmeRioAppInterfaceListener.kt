/*
 * Declares the callbacks an implementer must supply, plus two read-only properties it must also
 * provide. The signatures cover coupons, errors, navigation and deep links, campaign events, video
 * playback and layout, sound, vibration and screen orientation. Nothing here fixes when, or in
 * what order, any of them is called; that is up to the code that holds the listener.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.net.Uri

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

interface IxmeRioAppInterfaceListener {
    fun downloadCoupon(id:String?);

    fun error(error:String, message:String);
    fun close();
    fun openDeeplink(scheme:Uri);
    fun navigation(url:String?);

    fun customAction(json:String)
    fun onSuccessCampaignJoin();
    fun onConfigReceived(videoAspectRatio:String);
    fun onShareClicked(shareUrl:String);
    fun onChatClicked();
    fun onPIPClicked();

    fun willRedirectCampaign(ck:String);
    fun onChangedVideoExpanded(videoExpanded:Boolean);

    fun written(result:Int);
    fun setSwipeDown(enable:Boolean)
    fun setUserName(payload:String)
    fun onCampaignStatusChanged(status:String)
    fun setLiveStreamUrl(url:String?)
    fun setReplayVideoSize(width:Int, height:Int)
    fun setConfiguration(payload: String)
    fun setIsPlayingVideo(isPlayingVideo:Boolean)
    fun pause()
    fun reloadVideo()
    fun seekTo(value:Float)
    fun setPlaybackSpeed(rate: Float)
    fun videoInitialized()
    fun playVideoByWeb()

    fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, centerCrop: Boolean)

    fun setVideoMute(isMuted: Boolean)

    fun vibrate(type: String)
    fun playSound(alias:String, url:String);
    fun stopSound(alias: String);
    fun showNativeDebug()

    fun setScreenOrientation(orientation: String)
    fun onReceivedCommand(context: Context, command: String, data: JSONObject)
    fun posterImageDownload(url: String?)

    /**
     * This is a property rather than a method, so each implementer hands back a function that
     * takes a String, and callers can invoke that function.
     */
    val webLogCallback: (String) -> Unit
    val libraryVersionName: String
    /**
     * Makes the checked JSONException visible to Java implementers and callers of setSounds.
     */
    @Throws(JSONException::class)
    fun setSounds(context: Context, sounds: JSONArray)
}
