/*
 * Sets a fill-and-stroke style on the text paint before each draw, so the text the superclass
 * draws picks it up.
 */
package com.talradex.quickback.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A TextView drawn medium-bold: its glyphs get a thin stroke, between normal and bold. */
class MediumBoldTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.FILL_AND_STROKE
        // The width is in pixels, so the added weight does not grow with screen density.
        paint.strokeWidth = 0.7f
        super.onDraw(canvas)
    }
}
