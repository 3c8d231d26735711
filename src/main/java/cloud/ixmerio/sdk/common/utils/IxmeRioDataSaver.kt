/*
 * Keeps IxmeRioCommon.auth across state saves by writing it into a Bundle or
 * SparseArray<Parcelable> and reading it back. Callers forward their own lifecycle hooks to the
 * matching static methods. onSaveInstanceState pairs with onCreate or onRestoreInstanceState under
 * one string key, and dispatchSaveInstanceState pairs with dispatchRestoreInstanceState under one
 * int key. Each restore overwrites auth with what it finds, which is null when the key is absent.
 */
package cloud.ixmerio.sdk.common.utils

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonAuth

@Keep
class IxmeRioDataSaver {

    companion object {
        private const val EXTRA_SHOP_LIVE_AUTH_PARCELABLE = "extra_shop_live_auth_parcelable"
        private const val EXTRA_ID_SHOP_LIVE_AUTH_PARCELABLE = -875215679
        @JvmStatic
        fun onCreate(savedInstanceState: Bundle?) {
            // A null bundle means a fresh start, so auth is left as it is rather than cleared.
            savedInstanceState ?: return
            // API 33 and up use the typed getParcelable overload; older levels fall back to the
            // untyped one, whose result type is inferred from auth.
            IxmeRioCommon.auth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getParcelable(
                    EXTRA_SHOP_LIVE_AUTH_PARCELABLE,
                    IxmeRioCommonAuth::class.java
                )
            } else {
                savedInstanceState.getParcelable(
                    EXTRA_SHOP_LIVE_AUTH_PARCELABLE
                )
            }
        }

        @JvmStatic
        fun onSaveInstanceState(outState: Bundle?) {
            outState?.putParcelable(EXTRA_SHOP_LIVE_AUTH_PARCELABLE, IxmeRioCommon.auth)
        }

        @JvmStatic
        fun onRestoreInstanceState(savedInstanceState: Bundle?) {
            savedInstanceState ?: return
            IxmeRioCommon.auth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getParcelable(
                    EXTRA_SHOP_LIVE_AUTH_PARCELABLE,
                    IxmeRioCommonAuth::class.java
                )
            } else {
                savedInstanceState.getParcelable(
                    EXTRA_SHOP_LIVE_AUTH_PARCELABLE
                )
            }
        }

        @JvmStatic
        fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
            container ?: return
            // Stores auth even when it is null.
            container.put(EXTRA_ID_SHOP_LIVE_AUTH_PARCELABLE, IxmeRioCommon.auth)
        }

        @JvmStatic
        fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
            container ?: return
            // The as? cast turns a missing entry, or a value of another type, into null.
            IxmeRioCommon.auth = container[EXTRA_ID_SHOP_LIVE_AUTH_PARCELABLE] as? IxmeRioCommonAuth
        }

    }
}
