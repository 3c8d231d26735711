package cloud.ixmerio.sdk

/**
 * The host's answer to a coupon download or a custom action, handed on to the player page. Each
 * method does nothing by default; a request's callback implements the forms it can answer.
 */
interface IxmeRioHandlerCallback {
    fun complete() {}

    fun couponResult(
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) {}

    /**
     * The string forms carry the same answer as the typed ones, for callers that pass the status
     * and alert type as plain strings.
     */
    fun couponResult(isDownloadSuccess: Boolean, message: String, couponStatus: String, alertType: String) {}

    fun customActionResult(
        isSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) {}

    fun customActionResult(isSuccess: Boolean, message: String, couponStatus: String, alertType: String) {}
}
