// Stand-in for the Google Mobile Ads SDK (not served here): the banner size the app asks for.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}
