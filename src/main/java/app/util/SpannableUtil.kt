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
        private var start = 0

        fun append(piece: CharSequence?): SpanBuilder {
            start = text.length
            text.append(piece ?: "")
            return this
        }

        /** Puts [span] on the last piece. */
        fun addSpan(span: Any): SpanBuilder {
            if (start < text.length) {
                text.setSpan(span, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return this
        }

        fun setColor(color: Int): SpanBuilder = addSpan(ForegroundColorSpan(color))

        fun color(color: Int): SpanBuilder = setColor(color)

        fun setTextColor(color: Int): SpanBuilder = setColor(color)

        fun setForegroundColor(color: Int): SpanBuilder = setColor(color)

        fun setRelativeSize(proportion: Float): SpanBuilder = addSpan(RelativeSizeSpan(proportion))

        /** Makes the last piece a link: [span] is the click span that handles the tap. */
        fun addClickSpan(span: Any): SpanBuilder = addSpan(span)

        fun setClickSpan(span: Any): SpanBuilder = addSpan(span)

        fun setClickListener(span: Any): SpanBuilder = addSpan(span)

        fun click(span: Any): SpanBuilder = addSpan(span)

        /** Ends the last piece; later style calls still apply to it until the next append. */
        fun finish(): SpanBuilder = this

        fun apply(): SpanBuilder = this

        fun build(): SpannableStringBuilder = text

        fun create(): SpannableStringBuilder = build()

        companion object {
            @JvmStatic
            fun create(text: String): SpanBuilder = SpanBuilder(text)

            @JvmStatic
            fun of(text: String): SpanBuilder = SpanBuilder(text)

            @JvmStatic
            fun start(text: String): SpanBuilder = SpanBuilder(text)
        }
    }

    object Builder {
        @JvmStatic
        fun create(text: String): SpanBuilder = SpanBuilder(text)
    }
}
