package app.util

import android.content.Context

// The plain-call forms of ExtKt's calls (kept out of ExtKt.kt and Track.kt: the JVM names would clash there).

fun trackEvent(context: Context, eventId: String, params: Map<String, Any> = mapOf()) = context.trackEvent(eventId, params)

fun trackGaEvent(context: Context, params: Map<String, String>) = context.trackGaEvent(params.toMutableMap())

fun trackGaPageView(context: Context, params: Map<String, String>) = context.trackGaPageView(params.toMutableMap())

fun showToast(msg: String?) = showToast(msg ?: "")
