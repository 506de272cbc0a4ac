package app.util

/** The message form of the log calls: "text".logError(). */
fun String.logError() = logError(this)

fun String.logDebug() = logDebug(this)

/** Sends the message to the back end's exception log. */
fun String.uploadException() = uploadException(this)

fun reportError(msg: String) = uploadException(msg)
