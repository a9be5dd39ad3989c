package com.widget.text

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/** Builds a TextView's text piece by piece; setColor and setClickSpan apply to the last appended piece. */
class AgreementSpanBuilder private constructor(private val view: TextView) {
    private val text = SpannableStringBuilder()
    /**
     * This is the start of the last appended piece. After "a" then append("b"), setColor spans
     * only 1 to 2.
     */
    private var start = 0

    fun append(piece: String) = apply {
        start = text.length
        text.append(piece)
    }

    fun setColor(color: Int) = apply { span(ForegroundColorSpan(color)) }

    fun setClickSpan(span: ClickableSpan) = apply { span(span) }

    /**
     * The span is exclusive at both ends, so text appended right after the piece does not take its
     * span.
     */
    private fun span(what: Any) = text.setSpan(what, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    /** Puts the text on the view and makes its links clickable. */
    fun build() {
        view.text = text
        // Without LinkMovementMethod the ClickableSpans get no taps. The transparent highlight
        // hides the box a tapped link would show.
        view.movementMethod = LinkMovementMethod.getInstance()
        view.highlightColor = Color.TRANSPARENT
    }

    companion object {
        @JvmStatic
        fun create(view: TextView) = AgreementSpanBuilder(view)
    }
}
