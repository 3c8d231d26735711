/*
 * Holds the settings for showing a preview: the activity, keys, optional listeners, size, margins,
 * corner position and feature flags. The size and margin getters turn unset values into defaults
 * through dpToPx with the activity, on every read rather than once. Setters only store the raw
 * value.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.view.View
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.dpToPx

/**
 * As a data class, generated equals, hashCode, toString and copy use only activity, accessKey and
 * campaignKey, so a copy drops every property set in the body.
 */
data class IxmeRioPreviewData(
    val activity: Activity,
    val accessKey: String,
    val campaignKey: String
) {
    var referrer: String? = null
    var useCloseButton: Boolean = false
    var onClickListener: View.OnClickListener? = null
    var onCloseListener: IxmeRioPreview.OnCloseListener? = null
    var onDimensionRatioListener: IxmeRioPreview.OnDimensionRatioListener? = null

    private var widthValue: Int = 0
    /**
     * Zero means unset, so a requested width of 0 falls back to 180 converted by dpToPx on each
     * read.
     */
    var width: Int
        set(value) {
            widthValue = value
        }
        get() = if (widthValue == 0) 180.dpToPx(activity).toInt() else widthValue

    private var heightValue: Int = 0
    /**
     * Like width, a stored 0 means unset, so setting height to 0 returns the 180 default rather
     * than a zero height.
     */
    var height: Int
        set(value) {
            heightValue = value
        }
        get() = if (heightValue == 0) 180.dpToPx(activity).toInt() else heightValue

    private var marginTopValue: Int = -1
    /**
     * Negative means unset and falls back to 16 converted by dpToPx, while 0 is kept as a real zero
     * margin, unlike width and height.
     */
    var marginTop: Int
        set(value) {
            marginTopValue = value
        }
        get() = if (marginTopValue < 0) 16.dpToPx(activity).toInt() else marginTopValue

    private var marginBottomValue: Int = -1
    var marginBottom: Int
        set(value) {
            marginBottomValue = value
        }
        get() = if (marginBottomValue < 0) 16.dpToPx(activity).toInt() else marginBottomValue

    private var marginLeftValue: Int = -1
    var marginLeft: Int
        set(value) {
            marginLeftValue = value
        }
        get() = if (marginLeftValue < 0) 16.dpToPx(activity).toInt() else marginLeftValue


    private var marginRightValue: Int = -1
    var marginRight: Int
        set(value) {
            marginRightValue = value
        }
        get() = if (marginRightValue < 0) 16.dpToPx(activity).toInt() else marginRightValue

    /**
     * Starts true, as do canVibrated and enabledSwipeOut, so these features stay on unless set to
     * false.
     */
    var canTransition = true

    var canVibrated = true

    var position = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT

    var enabledSwipeOut = true
}
