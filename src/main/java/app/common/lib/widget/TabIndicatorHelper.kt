/*
 * Collects a tab layout, colour and pixel size through setters and applies them together in
 * commit. The indicator is a drawable that the tab layout stretches across the selected tab. The
 * drawable ignores that stretch in draw and paints a rounded bar of its own width, centred in the
 * given bounds.
 */
package app.common.lib.widget

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.google.android.material.tabs.TabLayout

/**
 * Gives a TabLayout a fixed-size indicator (width x height px, one colour) centred under the
 * selected tab. Set the tab layout, colour and size, then commit().
 */
class TabIndicatorHelper {
    private var tabLayout: TabLayout? = null
    private var color = 0
    private var width = 0
    private var height = 0

    fun attach(tabLayout: TabLayout) {
        this.tabLayout = tabLayout
    }

    fun setIndicatorColor(color: Int) {
        this.color = color
    }

    fun setIndicatorWidth(px: Int) {
        width = px
    }

    fun setIndicatorHeight(px: Int) {
        height = px
    }

    fun commit() {
        // Without an attached tab layout, commit does nothing, and the stored values stay unused.
        val tabs = tabLayout ?: return
        tabs.setSelectedTabIndicator(FixedWidthIndicator(width, height, color))
        // The height set here is the bar's thickness. The drawable fills whatever bounds it
        // receives, top to bottom.
        tabs.setSelectedTabIndicatorHeight(height)
        tabs.setSelectedTabIndicatorColor(color)
    }

    /** A rounded bar of a fixed width centred in whatever bounds the tab layout gives it. */
    private class FixedWidthIndicator(private val barWidth: Int, private val barHeight: Int, color: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val rect = RectF()

        override fun draw(canvas: Canvas) {
            val b = bounds
            // A zero or negative width means full width, and a set width is capped at the bounds.
            // For example, a width of 40 in bounds 120 wide gives a bar 40 wide, while a width of
            // 200 gives 120.
            val w = if (barWidth > 0) barWidth.coerceAtMost(b.width()) else b.width()
            rect.set(b.exactCenterX() - w / 2f, b.top.toFloat(), b.exactCenterX() + w / 2f, b.bottom.toFloat())
            // A radius of half the height gives fully rounded ends. A 6 px bar gets a 3 px radius.
            val r = rect.height() / 2
            canvas.drawRoundRect(rect, r, r, paint)
        }

        override fun getIntrinsicHeight(): Int = barHeight

        override fun setTintList(tint: ColorStateList?) {
            // A null tint is ignored. Only the default colour is kept, so per-state colours in the
            // list are dropped.
            tint?.let { paint.color = it.defaultColor; invalidateSelf() }
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
