package evbetra.app.speakerlouder90.util

import android.app.Application
import android.util.Log

/**
 * Would show an app-open ad of [adUnitId] when the app comes to the front; no ad SDK is served here, so it
 * only says so.
 */
class AppOpenManagerInside(private val adUnitId: String, application: Application) {
    init {
        Log.i("AppOpenManagerInside", "${application.packageName}: no app-open ad for $adUnitId")
    }
}
