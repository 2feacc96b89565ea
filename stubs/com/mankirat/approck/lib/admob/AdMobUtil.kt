// Stand-in for the approck AdMob helper (no ad SDK is served here): ads show a plain placeholder or nothing,
// and every callback runs at once.
package com.mankirat.approck.lib.admob

import android.app.Activity
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

object AdMobUtil {
    /** Set by the app's appRockAds(): no ad is shown to a premium user. */
    var isPremium = false

    fun showInterstitialSplash(activity: Activity) {}

    fun buttonClickCount(activity: Activity, onDone: (() -> Unit)? = null) { onDone?.invoke() }

    fun screenOpenCount(activity: Activity, onDone: (() -> Unit)? = null) { onDone?.invoke() }

    fun showNativeAd(adSlot: FrameLayout) {
        loadBanner(adSlot, AdSize.BANNER)
    }

    fun loadBanner(adSlot: FrameLayout, adSize: AdSize): AdView? {
        adSlot.removeAllViews()
        if (isPremium) return null
        return AdView(adSlot.context, adSize).also { adSlot.addView(it) }
    }
}
