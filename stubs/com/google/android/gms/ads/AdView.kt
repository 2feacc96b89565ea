// Stand-in for the Google Mobile Ads SDK (not served here): a banner view that shows a plain "Ad" placeholder.
package com.google.android.gms.ads

import android.content.Context
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, val adSize: AdSize) : TextView(context) {
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        minHeight = (adSize.height * resources.displayMetrics.density).toInt()
    }

    fun pause() { isPaused = true }
    fun resume() { isPaused = false }
    fun destroy() { isDestroyed = true }
}
