package app.util

import android.content.Context
import android.widget.EditText

// The extension and read-only-map forms of ExtKt's calls (kept out of ExtKt.kt: the JVM names would clash there).

fun Context.trackGaEvent(params: Map<String, String>) = trackGaEvent(params.toMutableMap())

fun Context.trackGaPageView(params: Map<String, String>) = trackGaPageView(params.toMutableMap())

fun Context.getAppVersionName(): String = getAppVersionName(this)

fun setActionModeCallback(editText: EditText?) {
    editText?.setActionModeCallback()
}

fun String.showToast() = showToast(this)
