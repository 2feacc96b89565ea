// Stand-in for the multipletext library (not served here): sets each piece of a text with its own size and style.
package com.mankirat.multipletext.lib

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.TextView

/** One piece of text: [size] in pixels, [fontSize] and [sizeSp] in sp, [sizeDp] in dp; [style] a Typeface style. */
class SpanModel(
    val text: String,
    val color: Int? = null,
    val style: Int? = null,
    val underline: Boolean? = null,
    val size: Float? = null,
    val fontSize: Float? = null,
    val sizeSp: Float? = null,
    val sizeDp: Float? = null,
)

fun TextView.setSpanText(vararg spans: SpanModel) {
    val builder = SpannableStringBuilder()
    for (span in spans) {
        val start = builder.length
        builder.append(span.text)
        val end = builder.length
        fun set(what: Any) = builder.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.color?.let { set(ForegroundColorSpan(it)) }
        span.style?.let { set(StyleSpan(it)) }
        if (span.underline == true) set(UnderlineSpan())
        span.size?.let { set(AbsoluteSizeSpan(it.toInt())) }
        (span.sizeSp ?: span.fontSize)?.let { set(AbsoluteSizeSpan((it * resources.displayMetrics.scaledDensity).toInt())) }
        span.sizeDp?.let { set(AbsoluteSizeSpan(it.toInt(), true)) }
    }
    text = builder
}
