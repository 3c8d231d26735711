/*
 * Runs the floating preview as a bound service. onBind reads the campaign key and registers for
 * hide, resume and close broadcasts, then the binder gives the caller this service, which sets the
 * touch and close callbacks and calls start with a URL. start adds the preview to the window
 * manager as an overlay, and removePreview, called from the close button or onDestroy, releases it
 * and takes it off the window. The preview field is the state these share and is null while
 * nothing is shown.
 */
package cloud.ixmerio.sdk

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Binder
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cloud.ixmerio.sdk.common.extension.dpToPx

/**
 * The floating preview drawn over other apps (bound by [IxmeRio.showPreview]). It shows the
 * campaign of the "ck" it was bound with; a tap on it is handed to the touch listener, and its
 * close button or IxmeRio.close() closes it. IxmeRio.hidePreview() and resumePreview() hide and
 * show it again.
 */
class IxmeRioPreviewService : Service() {

    inner class PreviewBinder : Binder() {
        /**
         * Gives a client bound in the same process direct access to this instance.
         */
        fun service(): IxmeRioPreviewService = this@IxmeRioPreviewService
    }

    private val binder = PreviewBinder()
    private var campaignKey = ""
    private var preview: IxmeRioPreview? = null
    private var onPreviewTouch: ((Context, String) -> Unit)? = null
    private var onPreviewClose: (() -> Unit)? = null

    /**
     * Hide pauses before hiding and resume shows before playing. Close only releases the preview,
     * which stays in the window until removePreview.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "cloud.ixmerio.sdk.PREVIEW_HIDE" -> preview?.run {
                    pause()
                    visibility = View.GONE
                }
                "cloud.ixmerio.sdk.PREVIEW_RESUME" -> preview?.run {
                    visibility = View.VISIBLE
                    play()
                }
                "cloud.ixmerio.sdk.ACTION_CLOSE" -> preview?.release()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // A missing "ck" falls back to IxmeRio's campaign key, and then to an empty string.
        campaignKey = intent.getStringExtra("ck") ?: IxmeRio.getCampaignKey().orEmpty()
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            addAction("cloud.ixmerio.sdk.PREVIEW_HIDE")
            addAction("cloud.ixmerio.sdk.PREVIEW_RESUME")
            addAction("cloud.ixmerio.sdk.ACTION_CLOSE")
        })
        return binder
    }

    /**
     * Draws the preview in the bottom right corner and loads the landing URL in it.
     */
    fun start(url: String) {
        val preview = IxmeRioPreview(this).also { preview = it }
        // A tap passes this service and the campaign key to the touch callback.
        preview.setOnClickListener { onPreviewTouch?.invoke(this, campaignKey) }
        preview.setOnCloseListener(object : IxmeRioPreview.OnCloseListener {
            override fun onClosed(view: IxmeRioPreview) {
                removePreview()
                onPreviewClose?.invoke()
            }
        })
        preview.useCloseButton(true)
        preview.closeButton.visibility = View.VISIBLE
        // 120 dp wide at 16:9. For example, at a density of 3 it is 360 px wide and 360 * 16 / 9 =
        // 640 px tall.
        val width = 120.dpToPx(this).toInt()
        // The overlay type needs the draw-over-other-apps permission. Because the window is not
        // focusable, keys and the keyboard stay with the app below.
        val params = WindowManager.LayoutParams(
            width,
            width * 16 / 9,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With bottom-end gravity, x and y are offsets from the right and bottom edges, here
            // 16 dp each.
            gravity = Gravity.BOTTOM or Gravity.END
            x = 16.dpToPx(this@IxmeRioPreviewService).toInt()
            y = x
        }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(preview, params)
        // The player is set up only after the view is in the window, and then the URL loads.
        preview.initializePlayer()
        preview.start(url)
    }

    fun setOnPreviewTouchListener(onTouch: (Context, String) -> Unit, onClose: () -> Unit) {
        onPreviewTouch = onTouch
        onPreviewClose = onClose
    }

    private fun removePreview() {
        val preview = preview ?: return
        // The field is cleared before release, so a second call returns at once.
        this.preview = null
        preview.release()
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(preview)
    }

    override fun onDestroy() {
        // Stops the broadcasts before the preview is removed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        removePreview()
        super.onDestroy()
    }
}
