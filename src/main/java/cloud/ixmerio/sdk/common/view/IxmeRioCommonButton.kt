package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.lifecycleOwner

open class IxmeRioCommonButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    /**
     * A context that is or wraps a LifecycleOwner gets the shared typeface; each change is applied, and
     * observation stops when the owner is destroyed.
     */
    init {
        context.lifecycleOwner()?.also { owner ->
            IxmeRioCommon.getTypefaceLiveData().observe(owner) {
                typeface = it
            }
        }
    }
}
