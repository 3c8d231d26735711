package cloud.ixmerio.sdk.common.utils

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.Window

import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * The keyboard height passed to [onShowKeyboard] is the visible keyboard height; the soft navigation bar
 * height is subtracted from it.
 */
@Keep
internal class IxmeRioKeyboardVisibilityUtil(private val window: Window, private val onShowKeyboard: ((keyboardHeight: Int, windowHeight: Int) -> Unit)?= null, private val onHideKeyboard: (() -> Unit)? = null) {
    private var _isShowKeypad = false
    private val windowVisibleDisplayFrame = Rect()
    private var lastVisibleDecorViewHeight = 0
    /**
     * Listening runs from ON_CREATE to ON_DESTROY, so the listener is removed with the owner.
     */
    val lifecycleObserver = LifecycleEventObserver { _, event -> when(event){
        Lifecycle.Event.ON_CREATE -> {
            attachKeyboardListeners()
        }
        Lifecycle.Event.ON_DESTROY -> {
            detachKeyboardListeners()
        }
        else -> {}
    } }

    private val onGlobalLayoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            // Retrieve the current rectangle in which the window view is visible
            window.decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)

            // Get the current visible window height
            val visibleDecorViewHeight = windowVisibleDisplayFrame.height()

            // The first layout has no earlier height to compare, so it reports the current
            // keyboard height, which may be zero or negative.
            if (lastVisibleDecorViewHeight != 0) {
                // Only a drop of more than 350 px counts as shown. Example: 2000 to 1400 is 600,
                // so shown. 2000 to 1800 is 200, so ignored.
                if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                    // Example: decor 2400, visible bottom 1500, navigation bar 126 gives a
                    // keyboard height of 774.
                    val currentKeyboardHeight = window.decorView.height - windowVisibleDisplayFrame.bottom - getSoftNavigationHeight()
                    onShowKeyboard?.invoke(currentKeyboardHeight, windowVisibleDisplayFrame.bottom)
                    _isShowKeypad = true
                } else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) {
                    onHideKeyboard?.invoke()
                    _isShowKeypad = false
                }
            } else {
                val currentKeyboardHeight = window.decorView.height - windowVisibleDisplayFrame.bottom - getSoftNavigationHeight()
                onShowKeyboard?.invoke(currentKeyboardHeight, windowVisibleDisplayFrame.bottom)
            }

            // Small changes inside the threshold still update the baseline, so the next comparison
            // uses the latest height.
            lastVisibleDecorViewHeight = visibleDecorViewHeight
        }

    val isShowKeypad get() = _isShowKeypad

    private fun getSoftNavigationHeight(): Int {
        // getIdentifier returns 0 when the dimen is absent. Looking up 0 throws, so the height
        // falls back to 0.
        return try{
            val resourceId: Int =
                window.context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            window.context.resources.getDimensionPixelOffset(resourceId)
        }catch (e: Exception) {
            0
        }
    }

    /**
     * Attaches the global layout listener to the decor view.
     */
    fun attachKeyboardListeners() {
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    /**
     * Removes the global layout listener from the decor view.
     */
    fun detachKeyboardListeners() {
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    companion object {
        // Minimum change of the visible height to detect if the keyboard is opened or closed.
        private const val MIN_KEYBOARD_HEIGHT_PX = 350
    }
}
