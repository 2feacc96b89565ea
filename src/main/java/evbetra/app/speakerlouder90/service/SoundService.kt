/*
 * Runs as a foreground service whose main-thread handler re-evaluates the floating bubble once a
 * second for as long as the service lives. onCreate posts the notification, applies the saved
 * boost and equalizer again through the app-wide objects, then starts the polling loop. onDestroy
 * stops the loop before it removes the bubble. The bubble is a single overlay view held in the
 * bubble field, so showBubble and hideBubble both check it first and are harmless to repeat.
 * Whether the bubble shows depends on one preference, two permissions and the package that most
 * recently moved to the foreground.
 */
package evbetra.app.speakerlouder90.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R

/**
 * Keeps the boost and the equalizer applied, and shows the floating bubble over the apps of
 * "selected_packages" while one of them is in the foreground.
 */
class SoundService : Service() {
    companion object {
        private const val CHANNEL_ID = "sound_service"
        private const val CHECK_MS = 1000L
        /**
         * Set in onCreate and cleared in onDestroy; AppMethods.isSoundServiceRunning reads it, and
         * as a plain static it only reflects this process.
         */
        var isRunning = false
            private set
    }

    /**
     * Posting to the main looper keeps updateBubble, and so every add and remove of the overlay
     * view, on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var bubble: ImageView? = null
    /**
     * Reposts itself after each run, so the single post in onCreate keeps it ticking every
     * CHECK_MS until onDestroy removes it.
     */
    private val check = object : Runnable {
        override fun run() {
            updateBubble()
            handler.postDelayed(this, CHECK_MS)
        }
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists makes no second channel, so this can run on
        // every start.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_running))
            .build()
        // A service started with startForegroundService must call startForeground soon afterwards
        // or the system stops it; doing it early in onCreate meets that.
        startForeground(1, notification)
        val app = ApplicationGlobal.instance
        // Applied on every start, including AppMethods.restartService, so the saved gain and band
        // levels are set again.
        app.systemBoost.apply()
        app.systemEq.apply()
        // The first check runs once onCreate returns, and then every second.
        handler.post(check)
    }

    override fun onDestroy() {
        // Removing the callback first keeps a pending tick from adding the bubble back after
        // hideBubble has run.
        handler.removeCallbacks(check)
        hideBubble()
        isRunning = false
        super.onDestroy()
    }

    private fun updateBubble() {
        val app = ApplicationGlobal.instance
        // The && short-circuits, so the usage query runs only when the switch is on and both
        // permissions are held; the switch counts as on until it is first saved. A null foreground
        // package is never in the list, so it hides the bubble.
        val show = app.sharedPrefManager.getBoolean("floating_widget_state", true) &&
                app.permissionManager.checkOverlayPermission(this) &&
                app.permissionManager.checkUsageAccess(this) &&
                foregroundPackage() in app.sharedPrefManager.getListString("selected_packages")
        if (show) showBubble() else hideBubble()
    }

    /** The package whose activity last came to the foreground in the past minute. */
    private fun foregroundPackage(): String? {
        // Events come in time order, and the last MOVE_TO_FOREGROUND package in the past 60
        // seconds wins; if the app in front came forward more than a minute ago, no event falls in
        // the window and null is returned.
        val usage = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usage.queryEvents(now - 60_000, now)
        // getNextEvent fills this one object in place, so one allocation serves the whole loop.
        val event = UsageEvents.Event()
        var last: String? = null
        while (events.getNextEvent(event)) {
            @Suppress("DEPRECATION")
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) last = event.packageName
        }
        return last
    }

    private fun showBubble() {
        // Returning while a view is attached keeps the once-a-second calls from stacking overlays.
        if (bubble != null) return
        val view = ImageView(this).apply {
            setImageResource(R.drawable.app_icon)
            setOnClickListener {
                // packageName is the service's own here, so a tap brings this app forward; the
                // ?.let skips the start when there is no launch intent.
                packageManager.getLaunchIntentForPackage(packageName)?.let {
                    // NEW_TASK is required to start an activity from a service context.
                    startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
        // An application overlay window needs the overlay permission checked in updateBubble;
        // NOT_FOCUSABLE leaves key input with the app underneath, and the gravity pins the view to
        // the end edge, centred vertically.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
        bubble = view
    }

    private fun hideBubble() {
        bubble?.let { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        // Clearing the field lets the next showBubble add a fresh view.
        bubble = null
    }
}
