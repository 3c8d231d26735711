/*
 * Gives subclasses a coroutine scope tied to the supplied Lifecycle, so work launched in
 * viewModelScope is cancelled when that lifecycle is destroyed.
 */
package cloud.ixmerio.sdk.common.utils

import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope

import kotlinx.coroutines.CoroutineScope

@Keep
abstract class IxmeRioBaseViewModel(private val lifecycle:Lifecycle) {
    val viewModelScope: CoroutineScope
        get() = lifecycle.coroutineScope
}
