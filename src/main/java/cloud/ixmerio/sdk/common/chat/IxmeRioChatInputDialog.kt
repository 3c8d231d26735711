/*
 * Shows a full-screen, transparent, undimmed dialog that holds the chat input view and asks for
 * the keyboard to open with it. While the dialog is shown, a listener on the decor view's layout
 * changes tracks the keyboard. Each layout that does not grow reports the screen height and the y
 * position for the input's top to the Listener. A layout that grows marks the keyboard hidden and,
 * if cancelable, closes the dialog. show() attaches that listener and animates the input in;
 * dismiss() detaches it and hides the input, and onStop() resets the screen height for the next
 * show.
 */
package cloud.ixmerio.sdk.common.chat

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioChatInputDialog(context: Context, private val listener: Listener): Dialog(context) {
    private var screenHeight = 0
    private var keyboardTop = 0
    /**
     * Mirrors the flag passed to setCancelable, because Dialog does not expose its own flag for
     * reading.
     */
    private var isCancelable = true
    private var isShownKeyboard = false
    private var isLandscapeVideo = false

    private val inputView: IxmeRioChatInputView by lazy { findViewById(R.id.inputView) }

    private fun inputHeight(): Int {
        return inputView.height
    }

    // A growing decor bottom means the keyboard was hidden; otherwise the keyboard is shown
    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
        if(bottom > oldBottom && screenHeight != 0) {
            isShownKeyboard = false
            if (isCancelable) dismiss()
        } else {
            isShownKeyboard = true
            screenHeight = context.resources.displayMetrics.heightPixels
            // keyboardTop is never reset, so only the very first layout uses the screen height.
            // With a screen of 2400 and an input of 200, that call reports 2200; a later bottom of
            // 1500 reports 1300.
            keyboardTop = if (keyboardTop == 0) screenHeight else bottom
            listener.onShowKeyboard(screenHeight, keyboardTop - inputHeight())
        }
    }

    init {
        setContentView(R.layout.dialog_chat_input_ixmerio)
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Removes the dim so the screen behind stays fully visible around the input.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        window?.attributes?.windowAnimations = R.style.ixmerio_chat_input_dialog_popup_style
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        isCancelable = flag
    }


    override fun onBackPressed() {
        // Also dismisses when not cancelable but the keyboard is already hidden; super then
        // cancels only if cancelable.
        if (isCancelable || !isShownKeyboard) dismiss()
        super.onBackPressed()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Dialog receives only touches that its views did not consume, so a tap outside the input
        // closes a cancelable dialog.
        if (isCancelable) dismiss()
        return super.onTouchEvent(event)
    }

    override fun onStop() {
        super.onStop()
        screenHeight = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inputView.setOnSendMessageListener(listener.messageCallback)
        // Repositions the input with its new height against the last known keyboard top, without
        // waiting for a decor layout.
        inputView.setOnHeightChangeListener { height ->
            listener.onShowKeyboard(screenHeight, keyboardTop - height)
        }
    }

    override fun show() {
        try {
            super.show()
            inputView.show()
            inputView.update(isLandscapeVideo)
            // Added on each show and removed in dismiss, so the listener acts only while the
            // dialog is up.
            window?.decorView?.addOnLayoutChangeListener(layoutChangeListener)
            // After 200 ms, the visibility change is animated as a fade plus a slide from the top,
            // applied only to the input view.
            CoroutineScope(Dispatchers.Main).launch {
                delay(200)
                TransitionManager.beginDelayedTransition(inputView.parent as ViewGroup, TransitionSet().apply {
                    addTransition(Fade())
                    addTransition(Slide(Gravity.TOP))
                    addTarget(inputView)
                })
                inputView.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.errorIxmeRioLog()
        }
    }

    override fun dismiss() {
        try {
            super.dismiss()
            window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            inputView.visibility = View.GONE
        } catch (e: Exception) {
            e.errorIxmeRioLog()
        }
    }

    fun setMaxLength(length: Int) {
        inputView.setMaxLength(length)
    }

    fun setHint(hint: String) {
        inputView.setHint(hint)
    }

    fun setSendBtnText(text: String) {
        inputView.setSendBtnText(text)
    }

    /**
     * Stored only; it reaches the input view on the next show().
     */
    fun setLandscapeVideo(isLandVideo: Boolean = false) {
        isLandscapeVideo = isLandVideo
    }

    fun clear() {
        inputView.clear()
    }

    /**
     * A caller registers this on a lifecycle so that the dialog closes on ON_PAUSE.
     */
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                dismiss()
            }
            else -> {}
        }
    }

    interface Listener {
        /**
         * Receives the text the input view sends.
         */
        val messageCallback: (String) -> Unit
        fun onShowKeyboard(screenHeight: Int, bottom: Int)
    }
}
