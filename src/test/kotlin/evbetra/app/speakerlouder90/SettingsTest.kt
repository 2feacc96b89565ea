/*
 * Robolectric tests for the settings screen, the excluded-apps list and the sound service. Each
 * test builds its screen or service and acts as a user would, through clicks, slider moves and
 * permission results. It then reads the results back from the shared preferences (such as
 * "selected_packages" and "floating_widget_state"), from the app's boost object, and from the
 * shadow records of started activities, services and overlay windows.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.content.Context
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.mankirat.approck.lib.billing.InAppManager
import evbetra.app.reloudly.bottomsheet.PermissionBottomSheet
import evbetra.app.speakerlouder90.activities.AppsListActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.activities.StartActivity
import evbetra.app.speakerlouder90.service.SoundService
import evbetra.app.speakerlouder90.util.AppMethods
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each read uses the application Robolectric supplies for the current test rather
     * than one captured earlier.
     */
    private val prefs get() = Host.app.sharedPrefManager

    /**
     * Collects the TextViews under a view depth-first, in child order. A ViewGroup adds only what
     * its children yield, and a leaf that is not text adds nothing. The sheet's rows are later
     * indexed by this order.
     */
    private fun texts(view: View): List<TextView> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull(view as? TextView)

    @Test
    fun maxBoostRestoreSupportAndTheBanner() {
        // Built through a controller rather than Host.start, so the test can later step the
        // lifecycle itself and watch the banner follow.
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()
        val settings = controller.get()
        settings.binding.tvMaxBoost.performClick()
        val choices = ShadowAlertDialog.getLatestAlertDialog()
        // A fresh app preselects the last choice, index 9, which is labelled "Max".
        assertEquals(9, choices.listView.checkedItemPosition)
        assertEquals(listOf("110%", "190%", "Max"), listOf(0, 8, 9).map { choices.listView.adapter.getItem(it).toString() })
        // The labels run from 110% at index 0 to 190% at index 8, ten apart, so index 2 is 130%.
        // It is stored as a maxBoost of 30, the part above 100%.
        shadowOf(choices).clickOnItem(2)
        assertEquals(30, Host.app.systemBoost.maxBoost)
        assertEquals("Maximum allowed boost\n130%", settings.binding.tvMaxBoost.text.toString())

        // The purchase exists only while the restore click and the idle run, and is gone before
        // the assertion. So the premium state checked must have been recorded by the restore
        // itself.
        InAppManager.purchased.add("premium_monthly")
        settings.binding.tvRestore.performClick()
        Host.idle()
        InAppManager.purchased.clear()
        assertTrue(settings.isPremium())

        settings.binding.tvSupport.performClick()
        // The support action starts a chooser, and the mail intent travels inside it as
        // EXTRA_INTENT, so it is unwrapped before its data is checked.
        val chooser = Host.awaitStartedActivity(100)!!
        assertEquals("mailto:support@evbetra.app", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)

        // The banner is the first child of the ad frame. Its paused and destroyed flags follow the
        // controller's pause, resume and destroy steps.
        val banner = settings.binding.flAdMob.getChildAt(0) as AdView
        controller.pause()
        assertTrue(banner.isPaused)
        controller.resume()
        assertFalse(banner.isPaused)
        controller.pause().stop().destroy()
        assertTrue(banner.isDestroyed)
    }

    @Test
    fun floatingSwitchAndExcludedAppsAskForWhatIsMissing() {
        // Usage access is refused and overlay is not granted, so opening the excluded apps must
        // first show a sheet that lists both.
        Host.usageAccess(false)
        val settings = Host.start<SettingActivity>()
        settings.binding.tvExclude.performClick()
        val sheet = ShadowDialog.getLatestDialog() as PermissionBottomSheet
        val rows = texts(sheet.window!!.decorView)
        assertEquals(listOf("Display over other apps", "Usage access"), rows.map { it.text.toString() })
        // The row starts a settings screen for a result. The test grants the permission on the
        // host, then feeds back RESULT_OK as a return from that screen would, and the row gains a
        // check mark.
        rows[0].performClick()
        val overlay = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.action)
        Host.allowOverlay()
        shadowOf(settings).receiveResult(overlay, Activity.RESULT_OK, null)
        assertEquals("Display over other apps  ✓", rows[0].text.toString())
        rows[1].performClick()
        val usage = shadowOf(settings).nextStartedActivityForResult.intent
        Host.usageAccess(true)
        shadowOf(settings).receiveResult(usage, Activity.RESULT_OK, null)
        // With both permissions granted, the sheet closes itself.
        assertFalse(sheet.isShowing)

        // A second click, with nothing missing, goes straight to the apps list.
        settings.binding.tvExclude.performClick()
        assertEquals(AppsListActivity::class.java.name, Host.nextScreen(100))
        // The switch is forced off first, so the click turns it on. That stores true, starts
        // SoundService and leaves the switch checked. The second click turns both the preference
        // and the switch off again.
        settings.binding.switchFloating.isChecked = false
        settings.binding.switchFloating.performClick()
        assertTrue(prefs.getBoolean("floating_widget_state"))
        assertEquals(SoundService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)
        assertTrue(settings.binding.switchFloating.isChecked)
        settings.binding.switchFloating.performClick()
        assertFalse(prefs.getBoolean("floating_widget_state") || settings.binding.switchFloating.isChecked)
    }

    /**
     * Registers a launchable app as a ResolveInfo for ACTION_MAIN with CATEGORY_LAUNCHER. Its
     * non-localized label is the text the list rows show.
     */
    private fun install(packageName: String, label: String) {
        val app = ApplicationInfo().also {
            it.packageName = packageName
            it.nonLocalizedLabel = label
        }
        val info = ResolveInfo().also {
            it.activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.Main"
                applicationInfo = app
            }
        }
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
    }

    @Test
    fun appsListSearchesTogglesAndSelectsAll() {
        install("com.a.alpha", "Alpha")
        install("com.b.beta", "Beta")
        install("com.c.gamma", "Gamma")
        // Beta is selected before the screen opens, so it should come first and checked, ahead of
        // the others in install order.
        prefs.putListString("selected_packages", arrayListOf("com.b.beta"))
        val apps = Host.start<AppsListActivity>()
        // The list loads off the main thread, so the main looper is pumped until the progress bar
        // is hidden.
        Host.until { apps.binding.progressBar.visibility == View.GONE }
        val list = apps.binding.rvAppsList
        // Each row becomes its checkbox label plus "+" when checked, for example "Beta+".
        fun shown() = (0 until list.adapter!!.itemCount).map { (Host.row(list, it) as CheckBox).let { row -> row.text.toString() + if (row.isChecked) "+" else "" } }
        assertEquals(listOf("Beta+", "Alpha", "Gamma"), shown())

        // The query matches regardless of case, so "ALP" leaves only Alpha.
        apps.binding.searchView.setQuery("ALP", false)
        assertEquals(listOf("Alpha"), shown())
        // Checking a row appends its package after the entries already stored.
        Host.row(list, 0).performClick()
        assertEquals(listOf("com.b.beta", "com.a.alpha"), prefs.getListString("selected_packages"))
        assertFalse(apps.binding.checkBoxAll.isChecked)
        // The box is set pressed before the click so that the click counts as a user's. Selecting
        // all then appends the one package still missing, keeping the existing order.
        apps.binding.checkBoxAll.isPressed = true
        apps.binding.checkBoxAll.performClick()
        assertEquals(listOf("com.b.beta", "com.a.alpha", "com.c.gamma"), prefs.getListString("selected_packages"))
    }

    @Test
    fun soundServiceKeepsTheBoostAndShowsTheBubbleOverSelectedApps() {
        // The gain works out to 20 per boost percent, so a boost of 50 should give a target gain
        // of 1000.
        Host.app.systemBoost.boost = 50
        prefs.putListString("selected_packages", arrayListOf("com.spotify.music"))
        Host.allowOverlay()
        // Only create() runs. That is enough for the service to report itself running, post a
        // foreground notification and apply the saved boost.
        val service = Robolectric.buildService(SoundService::class.java).create()
        assertTrue(AppMethods.isSoundServiceRunning(Host.app))
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(1000, Host.app.systemBoost.enhancer.targetGain.toInt())

        val usage = shadowOf(Host.app.getSystemService(UsageStatsManager::class.java))
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE))
        // Each foreground event is followed by one second of virtual time so the service can react
        // to it. A selected package brings up exactly one bubble window.
        usage.addEvent("com.spotify.music", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        Host.idle(1000)
        // Tapping the bubble opens the start screen.
        windows.views.single().performClick()
        assertEquals(StartActivity::class.java.name, Host.nextScreen(100))
        // A package that is not selected takes the bubble away again.
        usage.addEvent("com.android.chrome", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        Host.idle(1000)
        assertTrue(windows.views.isEmpty())
        // Destroying the service clears the running state the app checks.
        service.destroy()
        assertFalse(AppMethods.isSoundServiceRunning(Host.app))
    }
}
