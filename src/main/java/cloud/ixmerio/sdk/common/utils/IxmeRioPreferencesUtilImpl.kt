/*
 * Persists guestUid in a private SharedPreferences file that is opened lazily on first access and
 * written synchronously.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.content.SharedPreferences

class IxmeRioPreferencesUtilImpl(private val context: Context) : IxmeRioPreferencesUtil {

    companion object {
        private const val KEY_GUEST_UID = "key_guest_uid"
    }

    /**
     * Opened once, on the first read or write of guestUid.
     */
    private val sharedPreferences: SharedPreferences? by lazy {
        context.getSharedPreferences("IxmeRio-Preference", Context.MODE_PRIVATE)
    }

    override var guestUid: String?
        get() = sharedPreferences?.getString(KEY_GUEST_UID, null)
        set(value) {
            sharedPreferences?.edit()?.apply {
                // Empty strings are stored as null, so reading back gives null rather than an
                // empty string.
                putString(KEY_GUEST_UID, if (value.isNullOrEmpty()) null else value)
                commit()
            }
        }
}
