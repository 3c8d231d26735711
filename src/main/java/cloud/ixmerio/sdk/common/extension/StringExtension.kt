/*
 * Swaps each ordinary space for a no-break space so the text does not wrap at its spaces.
 */
package cloud.ixmerio.sdk.common.extension

import androidx.annotation.Keep

@Keep
fun String.wordBreak() = replace(" ", "\u00A0")
