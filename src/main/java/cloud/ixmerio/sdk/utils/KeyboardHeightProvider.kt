/*
 * Reports the soft keyboard opening and closing by watching an invisible popup window that resizes
 * with it. The popup has zero width and full height, with ADJUST_RESIZE so its content shrinks
 * above the keyboard, and a layout change listener compares the old and new bottom edges. onResume
 * shows the popup and registers the listeners, onPause removes them and dismisses it, and
 * onDestroy drops the listener and activity references. setLifecycleObserver drives those three
 * calls from a LifecycleOwner.
 */
package cloud.ixmerio.sdk.utils

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.extension.debug

class KeyboardHeightProvider(activity: Activity) : PopupWindow(activity) {

    private val container: View
    private var activity: Activity? = activity

    init {

        setContentView(View.inflate(activity, R.layout.popup_window_ixmerio, null))
        container = contentView.findViewById(R.id.container)

        // ADJUST_RESIZE is what makes the popup's bottom move when the keyboard opens;
        // INPUT_METHOD_NEEDED lets the popup interact with the input method.
        softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width keeps the popup from covering the screen, while full height lets its bottom
        // follow the resized window.
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
    }

    interface OnKeyboardListener {
        fun onShow(bottom: Int, screenHeight: Int, orientation: Int)
        fun onHide()
    }

    /**
     * Listeners and the popup are only removed in onPause, so that runs before this in a normal
     * lifecycle.
     */
    fun onDestroy() {
        listener = null
        activity = null
    }

    fun onPause() {
        container.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        contentView?.removeOnLayoutChangeListener(layoutChangeListener)
        dismiss()
    }

    fun onResume() {
        // After onDestroy the activity is null and nothing is posted; post defers the showing
        // until the content view's queue runs.
        activity?.findViewById<View>(android.R.id.content)?.run {
            post {
                container.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
                if (!isShowing) {
                    // windowToken 이 필요하기 때문에 PopupWindow 가 view 에 붙어있는 상황이어야 한다.
                    if (windowToken != null) {
                        this@KeyboardHeightProvider.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        showAtLocation(this, Gravity.NO_GRAVITY, 0, 0)
                    }
                }
            }
        }

        // The layout listener is kept so that onPause removes it again before the next resume adds one.
        layoutChangeListener = View.OnLayoutChangeListener { v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            debug(
                "addOnLayoutChangeListener >> top=" + top + ", oldTop=" + oldTop + ", bottom=" + bottom + ", oldBottom=" + oldBottom + ", height=" + v.height
            )
            val orientation =
                activity?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
            // Example: oldBottom 2000, bottom 1200 gives onShow(1200, 2000, orientation), the old
            // bottom being passed as screenHeight. A grown bottom gives onHide, and an unchanged
            // bottom gives nothing.
            if (oldBottom > bottom) {
                listener?.onShow(bottom, oldBottom, orientation)
            } else if (oldBottom != bottom) {
                listener?.onHide()
            }

        }
        contentView?.addOnLayoutChangeListener(layoutChangeListener)
    }

    /**
     * If the owner is already resumed when this is added, the lifecycle replays ON_RESUME, so
     * onResume runs straight away.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> onPause()
                Lifecycle.Event.ON_RESUME -> onResume()
                Lifecycle.Event.ON_DESTROY -> onDestroy()
                else -> Unit
            }
        })
    }

    /**
     * Cleared by onDestroy; callbacks use safe calls, so events after that are dropped.
     */
    var listener: OnKeyboardListener? = null

    private var layoutChangeListener: View.OnLayoutChangeListener? = null

    /**
     * Added in onResume and removed in onPause; keyboard detection comes from layoutChangeListener
     * alone.
     */
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Intentionally empty
        }
    }

}
