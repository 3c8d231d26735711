package cloud.ixmerio.sdk.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Draws the view as it is now into a new bitmap of its size; null while it has no size yet.
 */
fun getBitmapFromView(view: View): Bitmap? {
    if (view.width <= 0 || view.height <= 0) {
        return null
    }
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
