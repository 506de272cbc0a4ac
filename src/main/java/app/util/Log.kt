/*
 * Logs error and debug messages under one tag. A null message is logged as empty text.
 */
package app.util

import android.util.Log

private const val TAG = "quickback"

fun logError(msg: String?) {
    Log.e(TAG, msg ?: "")
}

fun logDebug(msg: String?) {
    Log.d(TAG, msg ?: "")
}
