/*
 * A ConstraintLayout holds three WebViews that all load the same URL (full size, 9:16 and 16:9)
 * and an ImageView that can show a still frame over them. setAspectRatio and both setImage
 * overloads record the orientation in isLandscapeImage, and show and showPipMode read it to decide
 * which WebView is visible. showPipMode copies the visible WebView into the ImageView, then after
 * 300 ms switches to the full-size view (portrait) or the 16:9 view (landscape) and hides the
 * copy. Touch events are never passed on to the children.
 */
package cloud.ixmerio.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.extension.getBitmapFromView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioWebViewPosterImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated on first access, attached to this layout; each WebView lazy goes through it, so any
     * of them triggers the inflation.
     */
    private val view : View by lazy { inflate(context, R.layout.view_webview_poster_image_ixmerio, this) }
    private val backgroundImage : WebView by lazy {view.findViewById(R.id.imageFull)}
    private val backgroundImage916 : WebView by lazy {view.findViewById(R.id.image916)}
    private val backgroundImage169 : WebView by lazy {view.findViewById(R.id.image169)}
    private val capturedImage: ImageView by lazy { view.findViewById(R.id.imageCaptured) }
    /**
     * Written by setAspectRatio and both setImage overloads; read by show, showCapturedImage and
     * showPipMode, so the last of those setters decides the orientation.
     */
    private var isLandscapeImage : Boolean = false
    // A layout skips onDraw unless told to draw, so rounding turns its drawing on
    var cornerRoundedEnabled : Boolean = false 
        set(value) { field = value; setWillNotDraw(!value) }


    private fun showCapturedImage(){
        // Portrait captures the WebView shown, the 9:16 one after show(true), else the full-size one.
        val imageView = if(!isLandscapeImage) (if (backgroundImage916.visibility == VISIBLE) backgroundImage916 else backgroundImage) else backgroundImage169
        val bitmap = getBitmapFromView(imageView)
        capturedImage.setImageBitmap(bitmap)
        capturedImage.visibility = View.VISIBLE
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false without calling super means no child gets the event and this view
        // reports it as not handled.
        return false
    }

    override fun onDraw(canvas: Canvas?) {
        // The clip is applied before super.onDraw and stays for the children drawn after it, so the
        // whole layout is rounded by RADIUS.
        if(cornerRoundedEnabled){
            // A new path is built on every draw from the current width and height, so the rounding
            // follows size changes.
            val path = Path()
            path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), RADIUS, RADIUS, Path.Direction.CW)
            canvas?.clipPath(path)
        }
        super.onDraw(canvas)
    }

    /**
     * Landscape edits only the 16:9 WebView's ratio, portrait only the 9:16 one; the full-size
     * WebView keeps its own layout. The string uses ConstraintLayout's dimensionRatio format, such
     * as "16:9".
     */
    fun setAspectRatio(ratio : String,isLandscape : Boolean = false){
        isLandscapeImage = isLandscape
        (if( isLandscape ) backgroundImage169.layoutParams else backgroundImage916.layoutParams).let { layoutParam ->
            (layoutParam as LayoutParams).apply {
                this.dimensionRatio = ratio
            }
        }
    }

    fun setImage(url: String,isLandscape: Boolean = false) {
        isLandscapeImage = isLandscape
        // All three get the URL so whichever one show picks already has the content loaded.
        backgroundImage.loadUrl(url)
        backgroundImage916.loadUrl(url)
        backgroundImage169.loadUrl(url)
    }

    /**
     * Shows a captured frame, such as the last frame of a stopped video, over the poster.
     */
    fun setImage(bitmap: Bitmap, isLandscape: Boolean) {
        // Only the flag and the overlay change here; the WebViews' visibility stays as it was
        // until show or showPipMode runs.
        isLandscapeImage = isLandscape
        capturedImage.setImageBitmap(bitmap)
        capturedImage.visibility = View.VISIBLE
    }

    /**
     * is916 only counts in portrait: show(true) there leaves the 9:16 view visible and the others
     * gone, while in landscape only the 16:9 view is visible whatever is916 is.
     */
    fun show(is916 : Boolean = false){
        if(!isLandscapeImage){
            if(is916){
                backgroundImage.visibility = View.GONE
                backgroundImage916.visibility = VISIBLE
            }else{
                backgroundImage.visibility = VISIBLE
                backgroundImage916.visibility = View.GONE
            }
            backgroundImage169.visibility = View.GONE
        }else{
            backgroundImage.visibility = View.GONE
            backgroundImage916.visibility = View.GONE
            backgroundImage169.visibility = VISIBLE
        }
    }

    fun showPipMode() {
        // The snapshot is taken first so the overlay covers the view while visibility changes
        // underneath.
        showCapturedImage()
        // Runs on the main dispatcher, so the visibility changes after the delay happen on the UI
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            delay(300)
            if(!isLandscapeImage){
                // Portrait returns to the full-size view even if the 9:16 one was showing before.
                backgroundImage.visibility = VISIBLE
                backgroundImage916.visibility = View.GONE
                backgroundImage169.visibility = View.GONE
            }else{
                backgroundImage.visibility = View.GONE
                backgroundImage916.visibility = View.GONE
                backgroundImage169.visibility = VISIBLE
            }
            capturedImage.visibility = View.GONE
        }
    }

    companion object{
        /**
         * Used as both the x and y corner radius, in canvas pixels.
         */
        const val RADIUS = 25f
    }

}
