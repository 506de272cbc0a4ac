/*
 * Scales ViewPager2 pages linearly by their distance from the current page, pivoting each side
 * page on the edge that faces that page so it shrinks towards it.
 */
package lib.transformer

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * Shrinks the pages beside the current one: full size at the centre, minScale one page away,
 * each side page scaled towards the centre page.
 */
class ScalePageTransformer(private val minScale: Float) : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val offset = abs(position).coerceAtMost(1f)
        // Worked: with minScale 0.8, position -0.5 gives offset 0.5 and scale 0.9; from one page
        // away onward the scale stays at 0.8.
        val scale = 1f - (1f - minScale) * offset
        page.pivotY = page.height / 2f
        page.pivotX = when {
            // A page on the left pivots on its right edge and a page on the right on its left
            // edge, which keeps the gap to the centre page closed.
            position < 0 -> page.width.toFloat()
            position > 0 -> 0f
            else -> page.width / 2f
        }
        page.scaleX = scale
        page.scaleY = scale
    }
}
