/*
 * Helpers for acting on screens as a user would. waitUntil alternates due main-looper work with
 * short sleeps, and tap makes clicks pass the app's click guards. The rest read toasts, strings,
 * list rows and dialogs.
 */
package testsupport

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talradex.quickback.R
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

// What the job tests share to drive the screens as a user would.

/** Runs the main looper until [done] holds (the app's requests run on background threads); 10 s at most. */
fun waitUntil(done: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (System.nanoTime() < end) {
        // idle() runs only work already due and does not move the looper clock, so delayed posts
        // wait for tap or idleFor.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * Clicks as a user who paused first: the test clock moves past ClickGuard's interval, and the view's own
 * guard (its last-click tag, kept in wall-clock time) is cleared.
 */
fun tap(view: View) {
    shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS)
    view.setTag(R.id.view_click_last_time, null)
    // performClick returns false for a view with no click listener, so tapping such a view fails
    // the test.
    assertTrue(view.performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

/** The text of the app's last toast (its own toast layout). */
fun toastText(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_msg)?.text?.toString()

/** One of the app's strings, as the screens show it. */
fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** The row at [position] once the list has laid it out. */
fun rowOf(rv: RecyclerView, position: Int): View {
    // Waits for the list to create the holder itself instead of forcing a layout.
    waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
    return rv.findViewHolderForAdapterPosition(position)!!.itemView
}

/** The newest dialog fragment of type [T] once it shows. */
inline fun <reified T : DialogFragment> dialogOf(a: FragmentActivity): T {
    waitUntil { a.supportFragmentManager.fragments.any { it is T && it.dialog?.isShowing == true } }
    // With several dialogs of type T, the newest one added is returned.
    return a.supportFragmentManager.fragments.filterIsInstance<T>().last()
}
