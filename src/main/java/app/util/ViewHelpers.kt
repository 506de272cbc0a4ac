package app.util

import android.content.Context
import android.os.SystemClock
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import kotlinx.coroutines.flow.StateFlow

/** A click listener that lets one click through per interval (ms). */
fun <T : View> T.setSingleClick(delay: Long = 500, block: (T) -> Unit) = singleClick(delay, block)

fun <T : View> T.setSingleClick(delay: Int, block: (T) -> Unit) = singleClick(delay.toLong(), block)

fun hideKeyboard(context: Context, view: View) = context.hideKeyboard(view)

fun SearchView.searchQueryFlow(): StateFlow<String> = queryFlow

/** Code and password fields: no spaces, at most 20 characters. */
fun configureInput(editText: EditText?) {
    editText?.filters = arrayOf(InputFilter { source, _, _, _, _, _ -> if (source.contains(' ')) source.toString().replace(" ", "") else null }, InputFilter.LengthFilter(20))
}

/** Lets one click through per half second, app-wide. */
object ClickGuard {
    private var last = 0L

    fun isAllowed(): Boolean {
        val now = SystemClock.uptimeMillis()
        return (now - last >= 500).also { if (it) last = now }
    }
}

fun Context.trackClick(eventId: String) = trackEvent(eventId)

fun trackPageEvent(context: Context, eventId: String, params: Map<String, Any>) = context.trackEvent(eventId, params)
