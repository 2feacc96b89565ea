/*
 * Fixed keys and ids kept in one place: the premium preference key, the app-open ad unit, the
 * camera permission set, and the one-time and subscription product ids.
 */
package evbetra.app.speakerlouder90.util

import android.Manifest

object Constants {
    const val IS_PREMIUM = "is_premium"

    object AdMob {
        const val APP_OPEN_ID = "ca-app-pub-3940256099942544/9257395921"
    }

    object Permissions {
        val PERMISSIONS_CAMERA = arrayOf(Manifest.permission.CAMERA)
    }

    object Billing {
        val IN_APP = listOf("remove_ads")
        val SUBS = listOf("premium_weekly", "premium_monthly", "premium_yearly")
    }
}
