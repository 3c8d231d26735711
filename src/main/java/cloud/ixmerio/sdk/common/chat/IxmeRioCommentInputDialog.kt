/*
 * Shows a non-cancelable, full-screen, transparent dialog for entering comments; it starts with
 * the keyboard hidden, and requestFocus() opens it. show() and dismiss() notify the Listener along
 * with opening and closing the dialog. While the dialog is shown, decor layout changes report the
 * keyboard height or its hiding. A one-time global layout listener reports the input view's
 * measured height once. Touches also go to the parent Activity, and a press while the keyboard is
 * up hides the keyboard. Back first closes the keyboard and then cancels the dialog. A lifecycle
 * observer dismisses the dialog on ON_DESTROY.
 */
package cloud.ixmerio.sdk.common.chat

import android.app.Activity
import android.content.Context
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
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

class IxmeRioCommentInputDialog(private val parentContext: Context, private val listener: Listener): Dialog(parentContext, R.style.IxmeRioSDKCommentDialog) {
    private var screenHeight = 0
    /**
     * Last computed keyboard height; it is kept after the keyboard hides and is reused when the
     * input's height changes.
     */
    private var keyboardHeight = 0
    private var isShownKeyboard = false
    private var isLandscapeVideo = false

    private val inputView: IxmeRioChatInputView by lazy { findViewById(R.id.inputView) }

    /**
     * Current measured height of the input view, 0 before its first layout.
     */
    val inputHeight: Int get() {
        return inputView.height
    }

    // A shrinking decor bottom means the keyboard is shown, its height the space below it; a
    // growing one means it is hidden, and an unchanged one changes nothing
    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
        val maxHeight = context.resources.displayMetrics.heightPixels
        // screenHeight stays 0 until the global layout listener has run, and oldBottom is 0 on the
        // first layout. On a 2400 px display, a decor bottom shrinking to 1500 gives a
        // keyboardHeight of 900.
        if(bottom < oldBottom && screenHeight != 0 && oldBottom != 0) {
            isShownKeyboard = true
            keyboardHeight = maxHeight - bottom
            listener.onShowKeyboard(keyboardHeight)
        } else if (bottom != oldBottom) {
            isShownKeyboard = false
            listener.onHideKeyboard()
        }
    }

    init {
        // With cancelable false, Dialog's default back and outside-touch handling never cancel;
        // back is handled in onBackPressed instead.
        setCancelable(false)
        setContentView(R.layout.dialog_chat_input_ixmerio)
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        window?.attributes?.windowAnimations = R.style.ixmerio_chat_input_dialog_popup_style
    }

    override fun onBackPressed() {
        if (isShownKeyboard) {
            val imm = inputView.inputMethodManager
            imm.hideSoftInputFromWindow(inputView.windowToken, 0)
        } else {
            // cancel() is called directly because the non-cancelable flag makes
            // super.onBackPressed() do nothing by itself.
            cancel()
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inputView.setOnSendMessageListener(listener.messageCallback)
        // The new input height is ignored; the host is told the keyboard height again so it can
        // reposition.
        inputView.setOnHeightChangeListener { _ ->
            listener.onShowKeyboard(keyboardHeight)
        }
        inputView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                screenHeight = context.resources.displayMetrics.heightPixels
                // The listener waits until both the display height and the input's height are
                // nonzero, reports once, then removes itself.
                if (screenHeight != 0 && inputHeight != 0) {
                    listener.onGetInputHeight(inputHeight)
                    inputView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }

    override fun show() {
        try {
            super.show()
            // The Listener is notified right after the dialog opens, before the input view is set
            // up.
            listener.show()
            inputView.show()
            inputView.update(isLandscapeVideo)
            window?.decorView?.addOnLayoutChangeListener(layoutChangeListener)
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
            listener.dismiss()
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

    fun setLandscapeVideo(isLandVideo: Boolean = false) {
        isLandscapeVideo = isLandVideo
    }

    fun clear() {
        inputView.clear()
    }

    /**
     * Focuses the input and asks the input method to show the keyboard with no flags.
     */
    fun requestFocus() {
        inputView.requestFocus()
        val imm = inputView.inputMethodManager
        imm.showSoftInput(inputView, 0)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A press while the keyboard is up hides the keyboard first; the event is still
        // dispatched.
        if (ev.action == MotionEvent.ACTION_DOWN && isShownKeyboard) {
            val imm = inputView.inputMethodManager
            imm.hideSoftInputFromWindow(inputView.windowToken, 0)
        }
        (parentContext as? Activity)?.dispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Unlike the chat dialog, this one closes only when its lifecycle is destroyed, not on pause.
     */
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                dismiss()
            }
            else -> {}
        }
    }

    interface Listener {
        /**
         * Receives the text sent from the input view; the type allows null.
         */
        val messageCallback: (String?) -> Unit
        fun onGetInputHeight(inputHeight: Int)
        fun onShowKeyboard(keyboardHeight: Int)
        fun onHideKeyboard()
        fun show()
        fun dismiss()
    }
}
