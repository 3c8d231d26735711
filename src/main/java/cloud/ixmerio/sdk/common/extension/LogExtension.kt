package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.util.Log
import cloud.ixmerio.sdk.R

internal fun String?.debugIxmeRioLog() {
    }

internal fun String?.errorIxmeRioLog() {
    }

internal fun Exception?.errorIxmeRioLog() {
}

internal fun String?.infoIxmeRioLog() {
}

/**
 * Logs nothing when fieldName is null.
 */
internal fun Context.nullIxmeRioLog(fieldName: String?) {
        fieldName?.let { Log.e(getString(R.string.ixmerio_log_tag), getString(R.string.ixmerio_null_log, it)) }
    }

/**
 * Logs nothing when fieldName is null.
 */
internal fun Context.emptyIxmeRioLog(fieldName: String?) {
        fieldName?.let { Log.e(getString(R.string.ixmerio_log_tag), getString(R.string.ixmerio_empty_log, it)) }
    }
