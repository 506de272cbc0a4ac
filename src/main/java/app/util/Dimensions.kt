package app.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View

/** dp to px, under the names its callers use. */
object DimensionUtils {
    @JvmStatic fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    @JvmStatic fun dpToPx(context: Context, dp: Float): Int = dp2px(context, dp)
    @JvmStatic fun toPx(context: Context, dp: Float): Int = dp2px(context, dp)
    @JvmStatic fun dp(context: Context, dp: Float): Int = dp2px(context, dp)
}

fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

object ScreenUtils {
    /** Draws the screen under a status bar of that colour (-1: white, with dark icons). */
    fun setStatus(activity: Activity, color: Int) {
        activity.window.statusBarColor = if (color == -1) Color.WHITE else color
        if (color == -1) activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
