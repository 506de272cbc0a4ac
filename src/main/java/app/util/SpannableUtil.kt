/*
 * Builds styled text in one SpannableStringBuilder. start marks where the last piece begins,
 * append moves it to the old end, and each style call spans from start to the current end.
 */
package app.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

/**
 * Builds styled text piece by piece: a builder starts with a first piece, append adds the next
 * one, and each style call (colour, size, click, any span) applies to the last piece added. An
 * empty piece takes no style.
 */
object SpannableUtil {

    @JvmStatic
    fun of(text: String): SpanBuilder = SpanBuilder(text)

    class SpanBuilder(text: CharSequence) {
        private val text = SpannableStringBuilder(text)
        // Starts at 0, so styles set before any append cover the first piece.
        private var start = 0

        fun append(piece: CharSequence?): SpanBuilder {
            start = text.length
            // A null piece appends nothing but still moves start to the end, so the style calls
            // that follow are skipped.
            text.append(piece ?: "")
            return this
        }

        /** Puts [span] on the last piece. */
        fun addSpan(span: Any): SpanBuilder {
            if (start < text.length) {
                // EXCLUSIVE_EXCLUSIVE keeps the span from growing onto text appended after it.
                text.setSpan(span, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return this
        }

        fun setColor(color: Int): SpanBuilder = addSpan(ForegroundColorSpan(color))

        fun setRelativeSize(proportion: Float): SpanBuilder = addSpan(RelativeSizeSpan(proportion))

        // Returns the live builder, not a copy, so later calls on this SpanBuilder still change
        // it.
        fun build(): SpannableStringBuilder = text
    }
}
