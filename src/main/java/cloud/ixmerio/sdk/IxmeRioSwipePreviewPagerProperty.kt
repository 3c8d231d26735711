/*
 * Supplies the pager adapter with the views it resizes and hides, a shared slot holding the
 * currently attached preview, and LiveData streams whose values each attached preview holder
 * forwards.
 */
package cloud.ixmerio.sdk

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import java.util.concurrent.atomic.AtomicReference

internal interface IxmeRioSwipePreviewPagerProperty {
    val pager: View
    val parent: View
    val preview: AtomicReference<IxmeRioPreview?>
    val startLiveData: LiveData<Triple<String?, String?, String?>>
    val lifecycleOwnerLiveData: LiveData<LifecycleOwner>
    val releaseLiveData: LiveData<Boolean>
    val onCloseListenerLiveData: LiveData<IxmeRioPreview.OnCloseListener>
    val onClickListenerLiveData: LiveData<View.OnClickListener?>
    val useCloseButtonLiveData: LiveData<Boolean>
}
