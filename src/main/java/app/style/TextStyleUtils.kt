/*
 * Both public methods read the colour with Color.parseColor. Each builds a fresh GradientDrawable
 * rectangle whose corner radius is converted from dp to px with the view's display density. The
 * new drawable replaces the view's whole background.
 */
package app.style

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

/**
 * Gives a view a rounded background of one colour: (view, "#RRGGBB", corner radius in dp). A blank
 * or unreadable colour leaves the view's background as it is.
 */
object TextStyleUtils {

    @JvmStatic
    fun setRoundBackground(view: View?, color: String?, radius: Float) {
        view ?: return
        val fill = parse(color) ?: return
        view.background = shape(view, radius).also { it.setColor(fill) }
    }

    /** The same rounded background with a 1 dp border of the colour along its edge. */
    @JvmStatic
    fun applyStroke(view: View?, color: String?, radius: Float) {
        view ?: return
        val fill = parse(color) ?: return
        val drawable = shape(view, radius)
        drawable.setColor(fill)
        // The border is 1 dp rounded down to whole pixels but never under 1 px: density 1.5 gives
        // 1 px, density 3.0 gives 3 px.
        drawable.setStroke(dp(view, 1f).toInt().coerceAtLeast(1), fill)
        view.background = drawable
    }

    private fun shape(view: View, radius: Float): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = dp(view, radius)
        return drawable
    }

    /**
     * Example: 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(view: View, value: Float): Float = value * view.resources.displayMetrics.density

    private fun parse(color: String?): Int? =
        if (color.isNullOrBlank()) null else try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            null
        }
}
