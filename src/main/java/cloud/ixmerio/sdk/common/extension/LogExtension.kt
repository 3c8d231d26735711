/*
 * Logging shortcuts. The Timber helpers tag entries with IxmeRio.TAG at debug, info or error
 * level. The null and empty helpers log an error through android.util.Log using string resources,
 * and log nothing when fieldName is null.
 */
package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.util.Log
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.R
import timber.log.Timber

internal fun String?.debugIxmeRioLog() {
    Timber.tag(IxmeRio.TAG).d(this)
    }

internal fun String?.errorIxmeRioLog() {
    Timber.tag(IxmeRio.TAG).e(this)
    }

internal fun Exception?.errorIxmeRioLog() {
    Timber.tag(IxmeRio.TAG).e(this)
}

internal fun String?.infoIxmeRioLog() {
    Timber.tag(IxmeRio.TAG).i(this)
}

internal fun Context.nullIxmeRioLog(fieldName: String?) {
        fieldName?.let { Log.e(getString(R.string.ixmerio_log_tag), getString(R.string.ixmerio_null_log, it)) }
    }

internal fun Context.emptyIxmeRioLog(fieldName: String?) {
        fieldName?.let { Log.e(getString(R.string.ixmerio_log_tag), getString(R.string.ixmerio_empty_log, it)) }
    }
