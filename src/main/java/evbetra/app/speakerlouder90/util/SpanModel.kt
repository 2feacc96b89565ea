package evbetra.app.speakerlouder90.util

import android.widget.TextView
import com.mankirat.multipletext.lib.setSpanText as setSpans

/** The pieces of a text with their own size (in pixels) and style, set by the multipletext library. */
typealias SpanModel = com.mankirat.multipletext.lib.SpanModel

fun TextView.setSpanText(vararg spans: SpanModel) = setSpans(*spans)
