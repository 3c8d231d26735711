package cloud.ixmerio.sdk.common.utils

import android.os.Looper

import androidx.lifecycle.MutableLiveData

class IxmeRioSafetyMutableLiveData<T> : MutableLiveData<T>() {

    /**
     * 메인 스레드에서는 value를 직접 set하고,
     * 그 외 스레드에서는 postValue로 전달합니다.
     */
    fun setValueSafety(value: T) {
        // setValue is only legal on the main thread; postValue delivers later, and a newer post
        // before dispatch replaces the pending value.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValue(value)
        } else {
            postValue(value)
        }
    }
}
