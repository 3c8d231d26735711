package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.LifecycleOwner

import cloud.ixmerio.sdk.common.IxmeRioCommon

open class IxmeRioCommonEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * Follows the shared typeface only when the context is a LifecycleOwner; updates stop once
     * that owner is destroyed.
     */
    init {
        (context as? LifecycleOwner)?.also { owner ->
            IxmeRioCommon.getTypefaceLiveData().observe(owner) { typeface ->
                setTypeface(typeface)
            }
        }
    }
}
