package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.lifecycleOwner

open class IxmeRioCommonTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Follows the shared typeface when the context is or wraps a LifecycleOwner; updates stop once
     * that owner is destroyed.
     */
    init {
        context.lifecycleOwner()?.also { owner ->
            IxmeRioCommon.getTypefaceLiveData().observe(owner) { typeface ->
                setTypeface(typeface)
            }
        }
    }
}
