package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.lifecycleOwner

open class IxmeRioCommonEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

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
