/*
 * Shows the same invisible zero-width, full-height popup as the activity-based keyboard provider,
 * anchored to a given view instead. The caller calls onResume to post the showing to that view,
 * onPause to dismiss it and onDestroy to clear the listener. The listener takes onShow(height,
 * orientation) and onHide.
 */
package cloud.ixmerio.sdk.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow
import cloud.ixmerio.sdk.R

class KeyboardHeightProviderForPreview(
    val context: Context,
    val view: View?,
) : PopupWindow(context) {

    private val container: View

    init {

        setContentView(View.inflate(context, R.layout.popup_window_ixmerio, null))
        container = contentView.findViewById<View>(R.id.container)

        softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
    }

    interface OnKeyboardListener {
        fun onShow(height: Int, orientation: Int)
        fun onHide()
    }

    /**
     * Only the listener is cleared; the context and view references stay with this object.
     */
    fun onDestroy() {
        listener = null
    }

    fun onPause() {
        container.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        dismiss()
    }

    fun onResume() {
        // A null view makes onResume do nothing, so the popup is never shown.
        view?.run {
            post {
                container.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
                if (!isShowing) {
                    this@KeyboardHeightProviderForPreview.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // Anchored at the top-left of the given view's window, with the transparent
                    // background set just before.
                    showAtLocation(this, Gravity.NO_GRAVITY, 0, 0)
                }
            }
        }
    }

    var listener: OnKeyboardListener? = null


    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Intentionally empty
        }
    }

}
