/*
 * Uses content provider creation to set up shared state. When Android creates the provider at app
 * start, it stores the context in IxmeRioCommon's atomic holder. It then passes the guest uid,
 * read through IxmeRioPreferencesUtilImpl, to IxmeRioCommon.
 */
package cloud.ixmerio.sdk.common.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl

@Keep
class IxmeRioAuthProvider : ContentProvider() {

    /**
     * Returns true whether or not a context is present, so the provider always reports a
     * successful load.
     */
    override fun onCreate(): Boolean {
        context?.let {
            // Stores the context first so that IxmeRioCommon code running afterwards can reach it.
            IxmeRioCommon.getAtomicContext().set(it)
            IxmeRioCommon.setGuestUid(IxmeRioPreferencesUtilImpl(it).guestUid)
        } ?: return true
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = TODO("Not yet implemented")

    override fun getType(uri: Uri): String? = TODO("Not yet implemented")

    override fun insert(uri: Uri, values: ContentValues?): Uri? = TODO("Not yet implemented")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = TODO("Not yet implemented")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = TODO("Not yet implemented")
}
