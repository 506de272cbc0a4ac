/*
 * Copies a read-only map into the mutable-map form and passes it on. A null toast message is shown
 * as empty text.
 */
package app.util

import android.content.Context

// The read-only-map and nullable forms of ExtKt's calls (kept out of ExtKt.kt: the JVM names would clash there).

fun Context.trackGaEvent(params: Map<String, String>) = trackGaEvent(params.toMutableMap())

fun Context.trackGaPageView(params: Map<String, String>) = trackGaPageView(params.toMutableMap())

fun showToast(msg: String?) = showToast(msg ?: "")
