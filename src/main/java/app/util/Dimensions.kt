package app.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources

/** dp to px, under the names its callers use. */
object DimensionUtils {
    @JvmStatic fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    @JvmStatic fun dpToPx(context: Context, dp: Float): Int = dp2px(context, dp)
    @JvmStatic fun toPx(context: Context, dp: Float): Int = dp2px(context, dp)
    @JvmStatic fun dp(context: Context, dp: Float): Int = dp2px(context, dp)
}

fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

object ScreenUtils {
    /** The status bar in that colour (the ad manager's status-bar call). */
    fun setStatus(activity: Activity, color: Int) = AdManager.setup(activity, color)
}
