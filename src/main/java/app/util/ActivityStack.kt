/*
 * Keeps the open activities in a list whose last entry is the newest; push moves an activity
 * already in the list to the end instead of adding it twice. The several instance accessors all
 * return the object itself. The finish methods only call finish, which does not take an activity
 * out of the list; only remove does.
 */
package app.util

import android.app.Activity

/** The app's open activities, oldest first, fed by MyApplication's lifecycle callbacks. */
object ActivityStack {
    private val activities = mutableListOf<Activity>()

    val instance: ActivityStack get() = this
    fun get(): ActivityStack = this
    @JvmName("instanceOf") fun getInstance(): ActivityStack = this
    fun instance(): ActivityStack = this

    fun push(activity: Activity) {
        activities.remove(activity)
        activities.add(activity)
    }

    fun remove(activity: Activity) {
        activities.remove(activity)
    }

    val stack: ActivityStack get() = this

    fun topActivity(): Activity? = activities.lastOrNull()

    fun finishAll() {
        // The loop runs over a copy, so a remove made while an activity finishes cannot break it.
        activities.toList().forEach { it.finish() }
    }

    /** Finishes the newest open activity of that class and every activity above it. */
    fun popTo(cls: Class<out Activity>) {
        val index = activities.indexOfLast { it.javaClass == cls }
        // Example: with A, B, C, B open, popTo with B's class finds index 3 and finishes only the
        // last B; with A's class all four finish.
        if (index >= 0) activities.subList(index, activities.size).toList().forEach { it.finish() }
    }

    /** Finishes every open activity of that class. */
    fun finishActivity(cls: Class<out Activity>) {
        activities.filter { it.javaClass == cls }.forEach { it.finish() }
    }
}
