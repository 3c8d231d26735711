package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.LifecycleOwner

import cloud.ixmerio.sdk.common.IxmeRioCommon

open class IxmeRioCommonButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    /**
     * Only a LifecycleOwner context gets the shared typeface; each change is applied, and
     * observation stops when the owner is destroyed.
     */
    init {
        (context as? LifecycleOwner)?.also { owner ->
            IxmeRioCommon.getTypefaceLiveData().observe(owner) {
                typeface = it
            }
        }
    }
}
