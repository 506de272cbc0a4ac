/*
 * Answers the screens' ad calls without showing any ad, and sets the look of the status bar. Each
 * ad call goes through answer, which posts the callback to the main looper and files the task in
 * pending under its activity. release uses that list to cancel callbacks an activity will no
 * longer receive, and a task that runs removes itself from the list first. All status-bar calls
 * work on the window: init clears the translucent flag and lets the window paint the bar. The
 * colour and transparency calls run init before they change statusBarColor or the layout flags,
 * and setDarkIcons toggles the light-status-bar flag.
 */
package app.util

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.graphics.ColorUtils
import java.util.WeakHashMap

/**
 * The screens' ads and status bar.
 *
 * Ads: a plain stand-in for the ad SDKs (none is served to this build). It shows no ad: a splash ad
 * reports "no ad" (false) and a reward video reports closed, each on the main thread a moment later,
 * as an SDK answering "no fill" would, so the screen's flow goes on.
 *
 * Status bar: its colour, transparency and icon shade (dark icons on a light bar).
 */
object AdManager {

    private val main = Handler(Looper.getMainLooper())
    /**
     * The weak keys keep an activity that is never released from staying reachable through this
     * map. Every read and write is synchronized on the map itself, so answer, release and the
     * running tasks can be on different threads.
     */
    private val pending = WeakHashMap<Activity, MutableList<Runnable>>()

    /** Starts the ad SDKs: the stand-in has nothing to start. */
    fun init() {
    }

    /** Shows the splash ad in [container]; [onResult] gets false: there is no ad. */
    fun showSplashAd(activity: Activity, container: ViewGroup?, onResult: (Boolean) -> Unit) {
        // Clears whatever the container held, so no earlier view stays on the splash area. A null
        // container is skipped.
        container?.removeAllViews()
        answer(activity) { onResult(false) }
    }

    /** Plays a reward video; with no ad to play, [onClose] is called as the video's end. */
    fun showRewardVideo(activity: Activity, onClose: () -> Unit) {
        answer(activity) { onClose() }
    }

    /** Drops the answers still due to [activity] (it is going away). */
    fun release(activity: Activity) {
        // Takes the list out under the lock and cancels it outside the lock. Each cancelled
        // runnable never runs, so its callback is never called.
        synchronized(pending) { pending.remove(activity) }?.forEach { main.removeCallbacks(it) }
    }

    private fun answer(activity: Activity, block: () -> Unit) {
        // lateinit lets the runnable refer to itself, so it can take itself out of the activity's
        // list when it runs.
        lateinit var task: Runnable
        task = Runnable {
            // The task leaves the list before block runs, so a release called from inside the
            // callback finds only the tasks still waiting.
            synchronized(pending) { pending[activity]?.remove(task) }
            block()
        }
        synchronized(pending) { pending.getOrPut(activity) { mutableListOf() }.add(task) }
        // Posted rather than run in place, so the callback always arrives on the main thread after
        // the show call has returned.
        main.post(task)
    }

    // ---- status bar ----

    /** Lets the window draw the status bar; [darkIcons] (when given) sets the icons' shade. */
    fun init(activity: Activity?, darkIcons: Boolean?) {
        activity ?: return
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        if (darkIcons != null) setDarkIcons(activity, darkIcons)
    }

    /** Shows the status bar (leaves full screen) with dark or light icons. */
    fun show(activity: Activity, darkIcons: Boolean) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setDarkIcons(activity, darkIcons)
    }

    /** The screen's content goes under a transparent status bar (true), or below a drawn one. */
    fun setStatusBarTransparent(activity: Activity, transparent: Boolean) {
        val decor = activity.window.decorView
        val layout = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (transparent) {
            init(activity, null)
            // LAYOUT_FULLSCREEN lays the content out under the bar, and LAYOUT_STABLE keeps the
            // insets the same when the bars show or hide.
            decor.systemUiVisibility = decor.systemUiVisibility or layout
            activity.window.statusBarColor = Color.TRANSPARENT
        } else {
            // Clears only those two layout flags and leaves the others, such as the light-icon
            // flag, as they were. The bar colour is not changed.
            decor.systemUiVisibility = decor.systemUiVisibility and layout.inv()
        }
    }

    /** Paints the status bar [color]; the icons turn dark on a light colour. */
    fun setStatusBarColor(activity: Activity, color: Int) {
        init(activity, null)
        activity.window.statusBarColor = color
        // Icons turn dark only on a visible, light colour. White (luminance 1.0) gives dark icons,
        // while transparent or a dark grey such as 0xFF333333 (luminance about 0.03) gives light
        // ones.
        setDarkIcons(activity, Color.alpha(color) > 0 && ColorUtils.calculateLuminance(color) > 0.5)
    }

    private fun setDarkIcons(activity: Activity, dark: Boolean) {
        // The light-status-bar flag exists from API 23 (Android 6.0). Below that, the icons keep
        // the system's shade.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decor = activity.window.decorView
        val flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decor.systemUiVisibility = if (dark) decor.systemUiVisibility or flag else decor.systemUiVisibility and flag.inv()
    }
}
