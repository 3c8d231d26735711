/*
 * Delivers each non-null value to the observer once, then resets it to null so a re-subscription
 * does not replay it.
 */
package cloud.ixmerio.sdk.common.extension

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

internal fun <T> MutableLiveData<T>.observeForStatic(owner: LifecycleOwner, observer: Observer<in T>) {
    this.observe(owner, Observer { t ->
        if (t == null) return@Observer
        observer.onChanged(t)
        value = null
    })
}
