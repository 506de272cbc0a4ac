/*
 * Input filters for code and password fields, and an app-wide gate on clicks.
 */
package app.util

import android.os.SystemClock
import android.text.InputFilter
import android.widget.EditText

/** Code and password fields: no spaces, at most 20 characters. */
fun configureInput(editText: EditText?) {
    // Filters run in array order. The first strips spaces from typed or pasted text, and returning
    // null keeps the text unchanged. The length filter then caps the result at 20.
    editText?.filters = arrayOf(InputFilter { source, _, _, _, _, _ -> if (source.contains(' ')) source.toString().replace(" ", "") else null }, InputFilter.LengthFilter(20))
}

/** Lets one click through per half second, app-wide. */
object ClickGuard {
    private var last = 0L

    fun isAllowed(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Only an allowed click moves last, so rapid taps do not push the window forward: clicks
        // at 0, 300 and 500 ms give yes, no, yes.
        return (now - last >= 500).also { if (it) last = now }
    }
}

