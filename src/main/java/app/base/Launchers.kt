/*
 * Forwards every alias name to launch in BaseExt.kt, so each of them has the same error handling
 * and returns the Job that launch starts.
 */
package app.base

import kotlinx.coroutines.Job

// One launcher (launch in BaseExt.kt) under the names the screens call it by; the one-argument
// forms let a trailing lambda be the block.
fun launch(block: suspend () -> Unit): Job = launch(block, null, null)

/**
 * Without an onError argument, the call goes through the one-argument launch above, which passes
 * null for both trailing arguments.
 */
fun launchRequest(block: suspend () -> Unit): Job = launch(block)
/**
 * A given onError, or a null one, is passed on unchanged to the two-argument launch.
 */
fun launchRequest(block: suspend () -> Unit, onError: (suspend (Exception) -> Unit)?): Job = launch(block, onError)
fun launchSafely(block: suspend () -> Unit): Job = launch(block)
fun launchSafely(block: suspend () -> Unit, onError: (suspend (Exception) -> Unit)?): Job = launch(block, onError)
fun request(block: suspend () -> Unit): Job = launch(block)
fun request(block: suspend () -> Unit, onError: (suspend (Exception) -> Unit)?): Job = launch(block, onError)
fun launchCoroutine(block: suspend () -> Unit): Job = launch(block)
fun launchCoroutine(block: suspend () -> Unit, onError: (suspend (Exception) -> Unit)?): Job = launch(block, onError)
fun launchTask(block: suspend () -> Unit): Job = launch(block)
fun launchTask(block: suspend () -> Unit, onError: (suspend (Exception) -> Unit)?): Job = launch(block, onError)
