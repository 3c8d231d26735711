/*
 * Shows a floating video preview as a PopupWindow over an activity, lets the user drag it, snaps
 * it to the nearer side edge, and closes it after a tap or when it is dropped off screen.
 * innerShowPopup builds the popup around a given view, wires lifecycle, keyboard and touch
 * handling, then shows it at a corner chosen from the position config. innerHidePopup cancels any
 * running snap animation and dismisses the popup. All state lives in the companion object, so only
 * one popup exists at a time, and a new call replaces the previous popup, observer and keyboard
 * helper. Showing, and dismissing outside a finishing activity, are launched in the activity's
 * lifecycleScope, so nothing is shown for an activity that is not a LifecycleOwner.
 */
package cloud.ixmerio.sdk.exoplayer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.utils.IxmeRioKeyboardVisibilityUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

/**
 * Has no instance members; callers use the static functions and fields of the companion object.
 */
class IxmeRioBasePreview {

    companion object {
        /**
         * Top-left corner of the popup in screen pixels; set on each show, rewritten by drags and
         * edge snapping, and read by the keyboard callbacks to put the popup back once the
         * keyboard hides.
         */
        @JvmStatic
        var positionX = 0
        @JvmStatic
        var positionY = 0
        /**
         * Size passed to the latest show, used for every update, for the drag bounds and for
         * centring the popup on the finger.
         */
        @JvmStatic
        var fixedWidth = 0
        @JvmStatic
        var fixedHeight = 0
        /**
         * Running edge-snap animation; cancelled by a new touch-down, a new show and a hide, and
         * by itself once it reaches the margin.
         */
        private var pastedSidePreviewJob: Job? = null
        /**
         * URLs of the popup currently shown; a show with an equal list returns at once, and the
         * dismiss override clears it.
         */
        private val currentVideoUrls = mutableListOf<String>()
        /**
         * Only one popup is held; a new show dismisses the previous one before replacing it.
         */
        private var popupWindow : PopupWindow? = null
        private var keyboardUtil : IxmeRioKeyboardVisibilityUtil? = null
        private var lifecycleObserver : LifecycleObserver? = null
        /**
         * Lifecycle the current observer was added to, kept so the observer can be removed from it
         * on the next show.
         */
        private var observedLifecycle : Lifecycle? = null
        /**
         * Replaces any current preview with one showing _innerView at the given size, placed by
         * position and the margins, and ties it to the activity's lifecycle, the soft keyboard and
         * touch drags. The _inner callbacks let the caller react to resume, pause, tap and
         * dismiss; _innerInitialize receives the new popup last, after the touch listener is set.
         */
        @SuppressLint("ClickableViewAccessibility")
        @JvmStatic
        fun innerShowPopup(
            activity: Activity,
            height: Int,
            width: Int,
            videoUrls: List<String>,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            isAutoClosed: Boolean = true,
            canVibrated: Boolean = true,
            disableSwipeOut: Boolean = true,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            onClickListener: View.OnClickListener? = null,
            _innerView: View,
            _innerInitialize: (PopupWindow?)->Unit,
            _innerOnResumeAction: (() -> Unit),
            _innerOnPauseAction: (() -> Unit),
            _innerClickAction: (() -> Unit),
            _innerDismissAction: (() -> Unit),
        ) {

            // List equality compares element by element, so a new list with the same URLs in the
            // same order is skipped too.
            if(currentVideoUrls == videoUrls){
                return
            }
            // The old popup's dismiss clears the URL list, so the new URLs are copied in only
            // after it.
            pastedSidePreviewJob?.cancel()
            popupWindow?.dismiss()
            currentVideoUrls.let {
                it.clear()
                it.addAll(videoUrls)
            }
            popupWindow = object : PopupWindow(_innerView, width, height,false) {
                // Clearing the URLs first keeps the duplicate check from blocking a later show. A
                // finishing activity's window is dismissed at once, before its scope is cancelled.
                override fun dismiss() {
                    currentVideoUrls.clear()
                    if (activity.isFinishing) {
                        try {
                            super.dismiss()
                        } catch (_: Exception) {

                        }
                        return
                    }
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        try {
                            super.dismiss()
                        } catch (_: Exception) {

                        }
                    }

                }
                override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
                    // Nothing is shown for a finishing activity, and the launch is skipped when
                    // the activity is not a LifecycleOwner.
                    if (activity.isFinishing) return
                    (activity as? LifecycleOwner )?.lifecycleScope?.launch {
                        try {
                            super.showAtLocation(parent, gravity, x, y)
                        }catch (_:Exception){
                            // Not shown, so the same URLs may be shown again.
                            currentVideoUrls.clear()
                        }
                    }

                }
            }
            // With clipping off the window may sit partly off screen, which is where a drag past
            // the edges takes it.
            popupWindow?.isClippingEnabled=false
            popupWindow?.setOnDismissListener {
                _innerDismissAction()
            }
            // The observer is shared across calls; it is removed from the lifecycle it was added to
            // before a new one is added so that callbacks from an earlier popup do not fire twice.
            lifecycleObserver?.let {
                observedLifecycle?.removeObserver(it)
            }
            // ON_DESTROY hides the popup, so it does not outlive the activity it was shown over.
            lifecycleObserver = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        _innerOnResumeAction()
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        _innerOnPauseAction()
                    }
                    Lifecycle.Event.ON_DESTROY -> {
                        innerHidePopup()
                    }
                    else -> {}
                }
            }
            observedLifecycle = (activity as? LifecycleOwner)?.lifecycle
            observedLifecycle?.addObserver(requireNotNull(lifecycleObserver))
            // maxX and maxY stay -1 until the first touch-down fills them from the display size;
            // they are locals of this call, so each new popup computes its own.
            var maxX: Int = -1
            var maxY: Int = -1
            var startX: Float = -1f // 손가락 첫 포인트 좌표
            var startY: Float = -1f
            // True from a touch-down to the next touch-up; it decides whether a touch-down
            // recomputes dx and dy.
            var isMoving = false

            fixedWidth=width
            fixedHeight=height
            val statusBarHeight = activity.getStatusBarHeight()
            // The start position follows the position argument; the popup is shown there and the
            // keyboard handler moves it relative to this stored value.
            positionX=if (position == IxmeRioPreviewPositionConfig.TOP_LEFT || position == IxmeRioPreviewPositionConfig.BOTTOM_LEFT) marginLeft
                else _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight
            positionY=if (position == IxmeRioPreviewPositionConfig.TOP_LEFT || position == IxmeRioPreviewPositionConfig.TOP_RIGHT) statusBarHeight + marginTop
                else _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom
            // Height of the visible keyboard, or 0; it lowers the allowed bottom edge in the drag
            // bounds and in the tap snap.
            var keyboardHeight = 0

            // The keyboard helper is made anew for each popup, so its callbacks use this call's
            // window, statusBarHeight, margins and keyboardHeight; the earlier one is detached.
            keyboardUtil?.detachKeyboardListeners()
            keyboardUtil = IxmeRioKeyboardVisibilityUtil(
                window = activity.window,
                onShowKeyboard = { shownKeyboardHeight, windowHeight ->
                    if (shownKeyboardHeight != 0) {
                        // positionY itself is not changed, so onHideKeyboard can restore it.
                        // Example: positionY 1910, keyboard 900 and height 400 give updatedY 1010;
                        // 1010 + 200 is greater than a status bar of 80, so the popup moves to
                        // windowHeight - 400 - marginBottom.
                        val updatedY = positionY - shownKeyboardHeight
                        popupWindow?.update(
                            positionX,
                            if (updatedY + (fixedHeight / 2) > statusBarHeight) {
                                windowHeight - fixedHeight - marginBottom
                            } else positionY,
                            fixedWidth,
                            fixedHeight
                        )
                        keyboardHeight = shownKeyboardHeight
                    }
                },
                onHideKeyboard = {
                    popupWindow?.update(
                        positionX,
                        positionY,
                        fixedWidth,
                        fixedHeight
                    )
                    keyboardHeight = 0
                }
            )
            keyboardUtil?.lifecycleObserver?.let {
                (activity as? LifecycleOwner)?.lifecycle?.addObserver(it)

            }

            // The overridden showAtLocation places the popup at the computed corner, relative to
            // the decor view.
            popupWindow?.showAtLocation(
                activity.window.decorView,
                Gravity.NO_GRAVITY,
                positionX,
                positionY
            )

            // Every touch is consumed, including null views or events, so the view's own click
            // handling does not run; taps reach the caller through _innerClickAction and
            // onClickListener.
            _innerView.setOnTouchListener(object : View.OnTouchListener {
                // isDragged turns true once the finger leaves the slop; isCanceledFlag marks that
                // the popup is outside the bounds and will close on release.
                var isDragged = false
                private var dx = 0f
                private var dy = 0f
                var isCanceledFlag = false

                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    view ?: return true
                    event ?: return true

                    when(event.action){
                        MotionEvent.ACTION_DOWN -> {
                            // Bounds are the screen size minus the popup size.
                            if (maxX < 0 || maxY < 0) {
                                maxX = _innerView.resources.displayMetrics.widthPixels - fixedWidth
                                maxY = _innerView.resources.displayMetrics.heightPixels - fixedHeight
                            }
                            startX = event.rawX
                            startY = event.rawY
                            // isMoving is reset on ACTION_UP, so a fresh gesture keeps the popup's
                            // position, and the offsets dx and dy remain as they were.
                            if(!isMoving){
                                isMoving = true
                            }
                            else{
                                dx = (positionX - event.rawX)
                                dy = (positionY - event.rawY)
                            }
                            isDragged = false
                            // A new touch stops any snap animation still moving the popup.
                            pastedSidePreviewJob?.cancel()
                            pastedSidePreviewJob = null
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // In multi-window mode the popup neither moves nor leaves the slop, so
                            // a release there always counts as a tap.
                            if (activity.isInMultiWindowMode){
                                return true
                            }
                            (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                positionX = (event.rawX + dx).toInt() - fixedWidth/2
                                positionY = (event.rawY + dy).toInt() - fixedHeight/2

                                // isDragged is set once the touch has moved past the slop, so the popup
                                // only follows the finger after the drag has travelled 10 px or
                                // more from the first touch point.
                                if(isDragged){
                                    // The move that first passes the slop only sets isDragged
                                    // below, so the popup follows from the next move on.
                                    popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)
                                }
                                if(disableSwipeOut){
                                    // 화면 외부로 나갔을때 해제
                                    if(positionX < 0 || positionX > maxX || positionY < statusBarHeight || positionY > maxY + activity.getNotchHeight() - keyboardHeight){
                                        // The vibration fires only when the popup first crosses
                                        // out, not on every move outside.
                                        if(!isCanceledFlag){
                                            if(canVibrated){
                                                vibrate(_innerView.context)
                                            }
                                        }
                                        _innerView.alpha=0.5f
                                        isCanceledFlag=true
                                    }
                                    else{
                                        _innerView.alpha= 1f
                                        isCanceledFlag=false
                                    }
                                }
                                if(!isDragged){
                                    // Example: a touch-down at x 100 followed by a move to x 109
                                    // stays a tap; a move to x 110 starts a drag.
                                    isDragged = !(
                                            (event.rawX - startX) < 10 && (event.rawX - startX) > -10 && (event.rawY - startY) < 10 && (event.rawY - startY) > -10 )
                                }
                            }
                            return true
                        }
                        MotionEvent.ACTION_UP -> {
                            isMoving = false

                            // A touch that never passed the slop counts as a tap.
                            if(!isDragged){
                                _innerClickAction()
                                (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                    // After one second the popup either closes or snaps to the
                                    // nearer side: with maxX 780, positionX 300 is under 390 and
                                    // goes to marginLeft, while 500 goes to 780 - marginRight; y
                                    // is clamped only when it lies outside the bounds.
                                    if (isAutoClosed) {
                                        delay(1000)
                                        innerHidePopup()
                                    } else {
                                        delay(1000)
                                        positionX = if(positionX < maxX/2){
                                            marginLeft
                                        } else {
                                            maxX-marginRight
                                        }
                                        if (positionY < statusBarHeight) {
                                            positionY = statusBarHeight + marginTop
                                        }
                                        else if (positionY > maxY + activity.getNotchHeight() - keyboardHeight) {
                                            positionY = maxY + activity.getNotchHeight() - marginBottom
                                        }
                                        popupWindow?.update(
                                            positionX,
                                            positionY,
                                            fixedWidth,
                                            fixedHeight,
                                            )
                                    }
                                }
                                _innerView.alpha=1f
                                isCanceledFlag=false
                                isDragged=false
                                if(onClickListener!=null){
                                    onClickListener.onClick(_innerView)
                                }
                                // Returning here means the off-screen close below applies only to
                                // drags.
                                return true
                            }
                            else {
                                if (activity.isInMultiWindowMode){
                                    return true
                                }
                                // Every 5 ms the popup moves 25 px toward the side it is nearer.
                                // Example: maxX 780, marginLeft 20 and x 100 step to 75, 50, 25
                                // and 0, then x is set to 20 and the job cancels itself.
                                pastedSidePreviewJob?.cancel()
                                pastedSidePreviewJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                    var currentX = positionX
                                    for (i in 0 until Int.MAX_VALUE){
                                        delay(5)
                                        if(currentX < maxX/2){
                                            if(currentX >= marginLeft){
                                                currentX -= 25
                                                popupWindow?.update(currentX, positionY, fixedWidth, fixedHeight)
                                            }
                                            else{
                                                currentX = marginLeft
                                                popupWindow?.update(currentX, positionY, fixedWidth, fixedHeight)
                                                // Cancelling its own job ends the loop at the next
                                                // delay, which throws in a cancelled coroutine; the
                                                // loop relies on this to stop.
                                                pastedSidePreviewJob?.cancel()
                                            }
                                        }
                                        else{
                                            if(currentX <= maxX-marginRight){
                                                currentX += 25
                                                popupWindow?.update(currentX, positionY, fixedWidth, fixedHeight)
                                            }
                                            else{
                                                currentX = maxX-marginRight
                                                popupWindow?.update(currentX, positionY, fixedWidth, fixedHeight)
                                                pastedSidePreviewJob?.cancel()
                                            }
                                        }
                                        // positionX follows each step, so a later touch, keyboard
                                        // change or tap snap starts from where the animation left
                                        // the popup.
                                        positionX = currentX
                                    }
                                }
                            }
                            // A drag released outside the bounds closes the popup, which also
                            // cancels the snap job just started.
                            if(isCanceledFlag) {
                                innerHidePopup()
                            }
                            isDragged=false
                            return true
                        }
                    }
                    return true
                }
            })
            _innerInitialize(popupWindow)
        }

        private fun vibrate(context: Context) {
            val vibrator =
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // One 15 ms pulse at amplitude 50; the repeat index -1 plays it once.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(15L), intArrayOf(50), -1))
        }
        @JvmStatic
        fun innerHidePopup() {
            pastedSidePreviewJob?.cancel()
            popupWindow?.dismiss()
        }

    }

}
