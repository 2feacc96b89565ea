/*
 * Sets up process-wide services once when the app starts and keeps shared helpers that other code
 * reaches through the static instance. onCreate brings up Firebase, the crash screen, OneSignal
 * push handling, the database and app-open ads, in that order. The helpers are lazy, so each is
 * built on first access and then reused. The volume, boost and equalizer helpers share the same
 * preference and permission managers.
 */
package evbetra.app.speakerlouder90

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.work.Configuration
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.onesignal.OneSignal
import evbetra.app.speakerlouder90.activities.StartActivity
import evbetra.app.speakerlouder90.music_player.room.AppDatabase
import evbetra.app.speakerlouder90.util.AppOpenManagerInside
import evbetra.app.speakerlouder90.util.Constants
import evbetra.app.speakerlouder90.util.PermissionManagerOld
import evbetra.app.speakerlouder90.util.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemEq
import evbetra.app.speakerlouder90.vol_util.SystemVol

class ApplicationGlobal : Application(), Configuration.Provider {

    companion object {
        /**
         * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: ApplicationGlobal
    }

    val firebaseCrashlytics by lazy { FirebaseCrashlytics.getInstance() }
    val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    val firebaseRemoteConfig by lazy { FirebaseRemoteConfig.getInstance() }

    val sharedPrefManager by lazy { SharedPrefManager(this) }
    val permissionManager by lazy { PermissionManagerOld() }

    /**
     * Gets the same permissionManager instance other callers see, not a new one.
     */
    val systemVolume by lazy { SystemVol(this, permissionManager) }
    val systemBoost by lazy { SystemBoost(sharedPrefManager) }
    val systemEq by lazy { SystemEq(sharedPrefManager) }

    /**
     * Handed to WorkManager through Configuration.Provider; only messages at INFO or higher are
     * logged.
     */
    override val workManagerConfiguration: Configuration
        get() {
            return Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO).build()
        }


    override fun onCreate() {
        super.onCreate()
        // Must come before the first log call, because log also writes to Crashlytics.
        FirebaseApp.initializeApp(this)
        log("onCreate")
        instance = this

        initCustomCrash()
        setUpOnesignal()

        AppDatabase.setup(this)
        AppOpenManagerInside(Constants.AdMob.APP_OPEN_ID, this)
    }
    private fun handleUncaughtException() {

    }


    private fun initCustomCrash() {
        log("initCustomCrash")
        CaocConfig.Builder.create()
            .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
            .showErrorDetails(true)
            .trackActivities(true)
            .apply()
    }

    /**
     * Logs at error level to logcat and as a Crashlytics breadcrumb, both tagged with the class's
     * simple name.
     */
    private fun log(msg: String, t: Throwable? = null) {
        Log.e(this::class.java.simpleName, msg, t)
        FirebaseCrashlytics.getInstance().log("E/${this::class.java.simpleName}: $msg")
    }

    private fun setUpOnesignal() {
        log("setUpOnesignal")
        // Verbose output goes to logcat only; NONE turns off the SDK's visual alerts.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)

        // OneSignal Initialization
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
        OneSignal.setNotificationOpenedHandler { notification ->
            log("setUpOnesignal : OSNotificationOpenedResult = $notification")
            // Only open the app when the notification carries no launch URL
            if (notification.notification.launchURL?.trim().isNullOrEmpty()) {
                val intent = Intent(this, StartActivity::class.java)
                // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
                // drops any existing activities, so StartActivity becomes the task's only screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }

    }

}
