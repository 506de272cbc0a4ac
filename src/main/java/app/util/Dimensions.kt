/*
 * Converts dp to whole pixels using the screen density, adding 0.5 to round: 10 dp at density 2.75
 * gives 28 px. dpToPx uses the system's display metrics, so it needs no context.
 */
package app.util

import android.content.Context
import android.content.res.Resources

/** dp to px. */
object DimensionUtils {
    @JvmStatic fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}

fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
