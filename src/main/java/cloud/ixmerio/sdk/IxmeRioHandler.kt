package cloud.ixmerio.sdk

import android.content.Context
import cloud.ixmerio.sdk.common.extension.showShareDialog
import org.json.JSONObject

/**
 * The host's callbacks from the SDK, set with [IxmeRio.setHandler]. Every method but handleShare
 * does nothing by default, so a host overrides only the ones it needs.
 */
abstract class IxmeRioHandler {
    /**
     * Each callback comes in two forms, one with a context and one without, or one plain and one
     * with an on- prefix. A host may override either form.
     */
    open fun handleNavigation(context: Context?, url: String?) {}

    open fun handleNavigation(url: String?) {}

    open fun handleDownloadCoupon(context: Context?, couponId: String?, callback: IxmeRioHandlerCallback?) {}

    open fun handleDownloadCoupon(couponId: String?, callback: IxmeRioHandlerCallback?) {}

    open fun handleCustomAction(context: Context?, id: String?, type: String?, payload: String?, callback: IxmeRioHandlerCallback?) {}

    open fun handlePreview(context: Context?, campaignKey: String?) {}

    /** Opens the system share sheet unless the host shares the player's link its own way. */
    open fun handleShare(context: Context?, url: String?) {
        // With a null URL nothing is shared, and with a null context no sheet opens.
        context?.showShareDialog(url ?: return)
    }

    open fun onChangedPlayerStatus(isPipMode: Boolean, playerLifecycle: IxmeRio.PlayerLifecycle?) {}

    /**
     * This is the loose form of the status change, with a nullable flag and the lifecycle as a
     * string.
     */
    open fun onChangedPlayerStatus(isPipMode: Boolean?, playerLifecycle: String?) {}

    open fun onSetUserName(jsonObject: JSONObject?) {}

    open fun campaignInfo(campaignInfo: JSONObject?) {}

    open fun onCampaignInfo(campaignInfo: JSONObject?) {}

    open fun changeCampaignStatus(context: Context?, campaignStatus: String?) {}

    open fun onChangeCampaignStatus(context: Context?, campaignStatus: String?) {}

    open fun error(context: Context?, code: String?, message: String?) {}

    open fun onError(context: Context?, code: String?, message: String?) {}

    open fun onReceivedCommand(context: Context?, command: String?, data: JSONObject?) {}

    open fun log(data: IxmeRioLog.Data?) {}
}
