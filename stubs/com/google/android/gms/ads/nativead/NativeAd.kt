// Stand-in for the Google Mobile Ads SDK (not served here): a native ad, of which none is ever loaded.
package com.google.android.gms.ads.nativead

interface NativeAd {
    fun destroy()
}
