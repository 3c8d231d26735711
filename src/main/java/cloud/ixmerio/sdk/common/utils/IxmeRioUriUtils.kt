/*
 * Resolves a content Uri to a file path by querying its MediaStore DATA column. It returns null
 * when the Uri, cursor or column is missing or when reading fails.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

class IxmeRioUriUtils() {
    companion object {
        fun uri2path(context: Context, contentUri: Uri?): String? {
            if (contentUri == null) {
                return null
            }
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor: Cursor? = context.contentResolver.query(contentUri, projection, null, null, null)
            // Positions on the first row, so only that row's value can be returned.
            cursor?.moveToNext()
            if (cursor == null) return null
            try {
                val column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                // getColumnIndex gives -1 when the result has no DATA column.
                if (column_index < 0) {
                    return null
                }
                return cursor.getString(column_index)
            } catch (e: Exception) {
                return null
            } finally {
                cursor.close()
            }
        }
    }
}
