/*
 * Handles two things for the chat input dialog: it sends typed messages to the view model, and
 * when the keyboard shows it works out how far the chat list must be lifted. The lift is computed
 * in pixels from the dialog's screenHeight and bottom. Orientation, SDK level, notch, status bar
 * and soft navigation bar heights choose which formula is used. The result is then divided by
 * display density before it goes to the view model.
 */
package cloud.ixmerio.sdk

import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getSoftNavigationHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.extension.debug

class ChatInputKeyboardListener(private val activity: IxmeRioPlayerActivity) : IxmeRioChatInputDialog.Listener {
    /**
     * A fresh lambda is returned on each read, and every message is passed unchanged to the view
     * model.
     */
    override val messageCallback: (String) -> Unit
        get() = { activity.viewModel.sendChatMessage(it) }

    override fun onShowKeyboard(screenHeight: Int, bottom: Int) {
        val displayMetricsHeight = activity.resources.displayMetrics.heightPixels
        val density = activity.resources.displayMetrics.density
        val heightSoftBar = activity.getSoftNavigationHeight()
        val heightStatusBar = activity.getStatusBarHeight()
        val heightNotch = activity.getNotchHeight()

        // Full screen height including system bars: on API 30 and later it comes from the current
        // window bounds, and on earlier levels from the display's real metrics.
        val realScreenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.bounds.bottom
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            displayMetrics.heightPixels
        }

        debug(
            "realScreenHeight=$realScreenHeight," +
                    "displayMetricsHeight=$displayMetricsHeight, " +
                    "screenHeight=$screenHeight, " +
                    "(displayMetricsHeight-screenHeight)=${(displayMetricsHeight-screenHeight)}, " +
                    "bottom=$bottom, " +
                    "soft=${heightSoftBar}, " +
                    "status=${heightStatusBar}, " +
                    "notch=${heightNotch}"
        )

        val targetHeight = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The soft navigation bar, notch and status bar decide which part of the real screen height is covered
            if (realScreenHeight - displayMetricsHeight == activity.getSoftNavigationHeight()) {
                if (heightNotch > 0) {
                    realScreenHeight - bottom
                } else {
                    // Example: with screenHeight 1080, bottom 600, status bar 60 and soft bar 120,
                    // the status bar is added back, giving 60 + 480 = 540.
                    if (heightSoftBar < heightStatusBar) {
                        (screenHeight - bottom)
                    } else {
                        (heightStatusBar + (screenHeight - bottom))
                    }
                }
            } else {
                (realScreenHeight - bottom - activity.getStatusBarHeight())
            }
        } else {
            debug("Android OS:${Build.VERSION.RELEASE}, SDK_INT:${Build.VERSION.SDK_INT}")
            // Before API 30 the soft bar height is subtracted net of the status bar height; for
            // example screenHeight 2000, bottom 900, soft 130 and status 80 give 2000 - 900 - 50 =
            // 1050.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                IxmeRio.log(
                    IxmeRioLogType.APP,
                    "realScreenHeight=$realScreenHeight," +
                            "displayMetricsHeight=$displayMetricsHeight, " +
                            "screenHeight=$screenHeight, " +
                            "bottom=$bottom, " +
                            "soft=${heightSoftBar}, " +
                            "status=${heightStatusBar}, " +
                            "notch=${heightNotch}"
                )

                if (activity.getSoftNavigationHeight() > 0) {
                    screenHeight - bottom - (activity.getSoftNavigationHeight() - activity.getStatusBarHeight())
                } else {
                    screenHeight - bottom - activity.getStatusBarHeight()
                }
            } else {
                // On API 30 and later the status bar is subtracted only when no notch is reported.
                if (heightNotch > 0) {
                    screenHeight - bottom
                } else {
                    screenHeight - bottom - activity.getStatusBarHeight()
                }
            }
        }

        // Converts pixels to density-independent units, so 1050 px at density 2.625 becomes 400.
        activity.viewModel.setChatListMarginBottom((targetHeight / density).toInt())
    }
}
