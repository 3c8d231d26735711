/*
 * Converts between dp and pixels using the display density. At density 2.0, 10 dp gives 20 px, and
 * 20 px gives back 10 dp.
 */
package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.util.TypedValue

internal fun Int.dpToPx(context: Context): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics)

internal fun Int.pxToDp(context: Context) = this / context.resources.displayMetrics.density
