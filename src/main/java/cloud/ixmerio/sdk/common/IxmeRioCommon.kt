/*
 * Holds process-wide SDK state in a companion object: the current auth record, the logged-in user,
 * an optional context, a shared typeface stream and a cache folder under the app cache. Each auth
 * setter copies the current record with one field changed and assigns the copy through the auth
 * property. That property's setter writes the guest uid to preferences once a context is in the
 * atomic reference. Reads go through its getter, which builds an empty record when none is stored.
 */
package cloud.ixmerio.sdk.common

import android.content.Context
import android.graphics.Typeface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.utils.IxmeRioJWT
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class IxmeRioCommon {
    companion object {

        @Volatile
        private var authValue : IxmeRioCommonAuth? = null;

        /**
         * Only read here; while it holds null, the auth setter keeps changes in memory and skips
         * persisting the guest uid.
         */
        private val atomicContext = AtomicReference<Context?>(null)

        private val privateTypefaceLiveData = MutableLiveData<Typeface?>()

        fun getTypefaceLiveData(): LiveData<Typeface?> {
            return privateTypefaceLiveData
        }

        @JvmStatic
        fun setTextTypeface(typeface: Typeface?) {
            // This is setValue, so LiveData requires the call on the main thread; observers
            // receive null too.
            privateTypefaceLiveData.value = typeface
        }

        fun getAtomicContext() = atomicContext

        @JvmStatic
        fun getCacheDirectory(context: Context) = File(context.cacheDir, "ixmerio")

        /**
         * Sums file lengths depth-first; listFiles returns null for a missing folder, which counts
         * as 0. Example: a 100-byte file plus a subfolder with a 50-byte file gives 150.
         */
        private fun getCacheDirectoryBytes(directory: File): Long {
            return directory.listFiles()?.fold(0L) { acc, file ->
                acc + if (file?.isDirectory == true) {
                    getCacheDirectoryBytes(file)
                } else if (file?.isFile == true) {
                    file.length()
                } else {
                    0L
                }
            } ?: 0L
        }

        @JvmStatic
        fun getCacheDirectoryBytes(context: Context): Long {
            return getCacheDirectoryBytes(getCacheDirectory(context))
        }

        @JvmStatic
        fun deleteCacheFiles(context: Context): Boolean {
            return getCacheDirectory(context).deleteRecursively()
        }

        @JvmStatic
        fun dispose() {
            // Only the user and JWT are dropped; guest uid, access key and ad id stay in the
            // record.
            clearAuth()
        }

        // Lazily creates an empty auth; storing one also persists its guest uid when a context is known
        internal var auth : IxmeRioCommonAuth?
            get() {
                if(authValue == null){
                    authValue = IxmeRioCommonAuth()
                }

                return authValue
            }
            set(value) {
                // Every copy-based setter lands here, so changing the ad id or access key also
                // rewrites a present guest uid.
                atomicContext.get()?.let { context ->
                    value?.guestUid?.let { guestUid ->
                        IxmeRioPreferencesUtilImpl(context).guestUid = guestUid
                    }
                }
                authValue = value
            }


        @JvmStatic
        fun getAuth() : IxmeRioCommonAuth?{
            return auth
        }

        @JvmStatic
        fun setAuth(auth : IxmeRioCommonAuth?) {
            Companion.auth = auth
        }

        @JvmStatic
        fun setAdId(adId : String?) {
            auth = getAuth()?.copy(adId = adId)
        }

        @JvmStatic
        internal fun setGuestUid(guestUid : String?) {
            auth = getAuth()?.copy(guestUid = guestUid)
        }

        @JvmStatic
        fun getAdId() : String? {
            return getAuth()?.adId
        }

        @JvmStatic
        fun setAccessKey(accessKey : String?) {
            auth = getAuth()?.copy(accessKey = accessKey)
        }

        private var ixmeRioCommonUser : IxmeRioCommonUser? = null

        @JvmStatic
        fun isLoggedIn() : Boolean {
            return getAuth()?.userJWT != null
        }

        @JvmStatic
        fun getGuestUid() : String? {
            // The guest uid is hidden while a user JWT exists, though the record still holds it.
            return if(getUserJWT() != null) null else getAuth()?.guestUid
        }

        @JvmStatic
        fun getAccessKey() : String? = getAuth()?.accessKey;

        @JvmStatic
        fun setUserJWT(userJWT : String?) {
            auth = getAuth()?.copy(userJWT = userJWT)
        }

        /**
         * Keeps the user for getUser(); the one-argument overload changes only the JWT and leaves
         * the stored user as it was.
         */
        @JvmStatic
        fun setUserJWT(accessKey : String, user : IxmeRioCommonUser) {
            val userJWT = IxmeRioJWT.make(accessKey, user)
            auth = getAuth()?.copy(userJWT = userJWT)
            IxmeRioCommon.ixmeRioCommonUser = user
        }

        @JvmStatic
        fun getUserJWT() : String? {
            return getAuth()?.userJWT
        }

        @JvmStatic
        fun getUser() : IxmeRioCommonUser? {
            return ixmeRioCommonUser;
        }

        @JvmStatic
        fun clearAuth() {
            ixmeRioCommonUser = null
            setUserJWT(null)
        }

    }
}
