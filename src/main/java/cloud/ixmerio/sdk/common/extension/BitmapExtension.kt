/*
 * Helpers that move images between bitmaps, files and the media store. A bitmap is written as a
 * JPEG into the app cache and its path is returned, and a file path is decoded back into a bitmap.
 * Thumbnails are fetched either by media ID or by content URI, and the thumbnail and decoding
 * helpers turn exceptions into null.
 */
package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal fun Bitmap.saveToJpeg(context: Context): String {
    // Each file name carries the current millisecond, so saves made in different milliseconds land
    // in separate cache files.
    val file = File(context.cacheDir, "thumbnail_${System.currentTimeMillis()}.jpg")
    file.createNewFile()

    val out = FileOutputStream(file)
    try {
        // Quality 100 is the highest JPEG setting, so the output favours fidelity over size.
        compress(Bitmap.CompressFormat.JPEG, 100, out)
    } catch (e: FileNotFoundException) {
        e.localizedMessage.debugIxmeRioLog()
    } catch (e: IOException) {
        e.localizedMessage.debugIxmeRioLog()
    } finally {
        out.close()
    }

    return file.absolutePath
}

internal fun Context.imageThumbnail(id: Long): Bitmap? {
    return try {
        MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
    } catch (e: Exception) {
        null
    }
}

internal fun String.makeBitmap(): Bitmap? {
    val inputStream = FileInputStream(File(this))
    return try {
        val options = BitmapFactory.Options().apply {
            // ARGB_8888 asks for four bytes per pixel with a full alpha channel.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        BitmapFactory.decodeStream(inputStream, null, options)
    } catch (e: Exception) {
        e.localizedMessage.debugIxmeRioLog()
        null
    } finally {
        inputStream.close()
    }
}

internal fun Context.thumbnail(uri: Uri, width: Int, height: Int, cancellationSignal: CancellationSignal): Bitmap? {
    // ContentResolver.loadThumbnail exists only from API 29 (Q), so older devices get null here
    // with no fallback.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
            // The Size is the target the provider scales toward. Cancelling the signal aborts the
            // load, which is caught and gives null.
            contentResolver.loadThumbnail(uri, Size(width, height), cancellationSignal)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    } else {
        null
    }
}

internal fun Context.videoThumbnail(id: Long): Bitmap? {
    return try {
        MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
    } catch (e: Exception) {
        null
    }
}
