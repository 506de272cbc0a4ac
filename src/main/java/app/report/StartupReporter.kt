/*
 * report returns at once and makes the call on the IO dispatcher in GlobalScope, so it outlives
 * any screen; any exception is caught and logged as a warning, never thrown to the caller.
 */
package app.report

import android.util.Log
import app.api.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Tells the server that the app has started (GET api/app/devices/app-start-log), in the background. */
object StartupReporter {

    fun report() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                ApiService.getInstance().reportAppStartLog()
            } catch (e: Exception) {
                Log.w("StartupReporter", "app start not reported: ${e.message}")
            }
        }
    }
}
