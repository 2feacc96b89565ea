/*
 * Robolectric tests for app start-up and for where the splash screen sends the user. The route
 * depends on first install, the remote "subs_screen" flag, purchases, the network and camera
 * permission. The tests also drive the intro, permission and subscription screens and the opening
 * of a push notification. Routing runs in coroutines in real time, so results are read by polling
 * for the next started activity. Purchases live in shared static state on InAppManager and are
 * emptied after each test.
 */
package evbetra.app.speakerlouder90

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.google.firebase.FirebaseApp
import com.mankirat.approck.lib.activity.SubsActivity
import com.mankirat.approck.lib.billing.InAppManager
import com.onesignal.NotificationOpenedReceiver
import evbetra.app.speakerlouder90.activities.HomeActivity
import evbetra.app.speakerlouder90.activities.PermissionActivity
import evbetra.app.speakerlouder90.activities.StartActivity
import evbetra.app.speakerlouder90.activities.VideoActivity
import evbetra.app.speakerlouder90.music_player.room.AppDatabase
import evbetra.app.speakerlouder90.util.Constants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val prefs get() = Host.app.sharedPrefManager

    /**
     * The purchased set is static and outlives a test, so each test ends by clearing it.
     */
    @After
    fun forgetPurchases() = InAppManager.purchased.clear()

    /**
     * Sets the remote default for "subs_screen" and pumps the main looper until the task
     * completes. This way the value is in place before the splash reads it.
     */
    private fun subsScreen(on: Boolean) {
        val task = Host.app.firebaseRemoteConfig.setDefaultsAsync(mapOf("subs_screen" to on))
        while (!task.isComplete) {
            Host.idle()
            Thread.sleep(10)
        }
    }

    /**
     * Unless firstInstall is set, "is_first_install" is stored as false and the run counts as a
     * returning user's. The splash is launched with the launcher action and category. The call
     * returns the next screen's class name, or null if nothing starts within the default 15
     * seconds.
     */
    private fun splash(firstInstall: Boolean = false, subs: Boolean = false): String? {
        if (!firstInstall) prefs.putBoolean("is_first_install", false)
        subsScreen(subs)
        Host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(Host.app, StartActivity::class.java.name))
        return Host.nextScreen()
    }

    @Test
    fun appStartsItsLibrariesAndDatabase() {
        // The application registers itself as the shared instance and starts Firebase, the crash
        // handler in silent background mode and WorkManager. The Room database starts empty.
        assertSame(Host.app, ApplicationGlobal.instance)
        assertTrue(FirebaseApp.getApps(Host.app).isNotEmpty())
        assertEquals(CaocConfig.BACKGROUND_MODE_SILENT, CustomActivityOnCrash.getConfig().backgroundMode)
        assertNotNull(WorkManager.getInstance(Host.app))
        assertTrue(runBlocking(Dispatchers.IO) { AppDatabase.getAll() }.isEmpty())
    }

    @Test
    fun firstRunSeedsThePackagesAndOpensTheIntro() {
        // On first install the intro wins over the subscription screen even with the flag on, and
        // six default packages are seeded.
        assertEquals(VideoActivity::class.java.name, splash(firstInstall = true, subs = true))
        assertEquals(6, prefs.getListString("selected_packages").size)
    }

    @Test
    fun subsScreenOpensFromTheSplashAndASavedListIsKept() {
        // A list saved beforehand is kept, not replaced by the defaults.
        prefs.putListString("selected_packages", arrayListOf("com.example"))
        assertEquals(SubsActivity::class.java.name, splash(subs = true))
        assertEquals(arrayListOf("com.example"), prefs.getListString("selected_packages"))
    }

    @Test
    fun splashRoutesByPermissionWithTheSubsScreenOff() {
        // Without the camera permission the splash goes to the permission screen. After the grant,
        // a second splash goes home.
        assertEquals(PermissionActivity::class.java.name, splash())
        Host.grant(*Constants.Permissions.PERMISSIONS_CAMERA)
        assertEquals(HomeActivity::class.java.name, splash())
    }

    @Test
    fun withoutNetworkTheSplashRoutesWithoutBilling() {
        val connectivity = Host.app.getSystemService(ConnectivityManager::class.java)
        // With no active network the splash skips billing and still shows the subscription screen.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(SubsActivity::class.java.name, splash(subs = true))
    }

    @Test
    fun aPremiumUserNeverSeesTheSubscriptionScreen() {
        // Owning the first subscription id stores premium in the preferences and skips the
        // subscription screen despite the flag.
        InAppManager.purchased.add(Constants.Billing.SUBS[0])
        Host.grant(*Constants.Permissions.PERMISSIONS_CAMERA)
        assertEquals(HomeActivity::class.java.name, splash(subs = true))
        assertTrue(prefs.getBoolean(Constants.IS_PREMIUM))
    }

    @Test
    fun leavingTheSplashEarlyOpensNothing() {
        // The splash is torn down right after setup. The test then waits eight real seconds so any
        // delayed navigation would have time to show.
        Robolectric.buildActivity(StartActivity::class.java).setup().pause().stop().destroy()
        assertNull(Host.nextScreen(8_000))
    }

    @Test
    fun theIntroClearsTheFirstInstallAndGoesOn() {
        subsScreen(false)
        Host.start<VideoActivity>().binding.btnNext.performClick()
        // The read defaults to true, so this passes only if the flag was written as false.
        assertFalse(prefs.getBoolean("is_first_install", true))
        assertEquals(PermissionActivity::class.java.name, Host.nextScreen(100))
    }

    @Test
    fun permissionScreenAsksAndAGrantOpensHome() {
        val activity = Host.start<PermissionActivity>()
        activity.binding.btnAllow.performClick()
        // The button asks for the camera alone. The grant is then fed back directly, as the system
        // would after its dialog.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        Host.grant(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(HomeActivity::class.java.name, Host.nextScreen(100))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusalOffersTheSettingsAndExitLeaves() {
        val activity = Host.start<PermissionActivity>()
        activity.binding.btnAllow.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Pumps the looper so the refusal dialog is up. Its positive button opens the app's
        // details settings.
        Host.awaitStartedActivity(100)
        Host.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Host.awaitStartedActivity(100)?.action)
        activity.binding.btnExit.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun subscriptionScreenAnswersUnpaidAndRunsTheSplashCallbackOnClose() {
        var called = false
        // The screen is read by layout position: the root's second child is a buy button and its
        // last child closes the screen. Without a purchase, buying shows "Not purchased". Closing
        // a screen opened from the splash runs the callback and finishes.
        SubsActivity.purchaseModel = arrayListOf("premium_weekly")
        SubsActivity.setCallback { called = true }
        val activity = Host.start<SubsActivity>(Intent().putExtra("from_splash", true))
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        (root.getChildAt(1) as Button).performClick()
        Host.idle()
        assertEquals("Not purchased", ShadowToast.getTextOfLatestToast())
        (root.getChildAt(root.childCount - 1) as Button).performClick()
        assertTrue(called)
        assertTrue(activity.isFinishing)
    }

    /**
     * Opens the notification receiver with an alert, a title and the given custom JSON, escaped to
     * sit inside the JSON string. It then skips started activities until the start screen appears,
     * and returns null once two seconds pass with nothing new.
     */
    private fun openNotification(custom: String): Intent? {
        val data = """{"alert":"Louder","title":"News","custom":"$custom"}"""
        val intent = Intent().putExtra("onesignalData", data).putExtra("androidNotificationId", 7)
        Robolectric.buildActivity(NotificationOpenedReceiver::class.java, intent).create()
        while (true) {
            val next = Host.awaitStartedActivity(2_000) ?: return null
            if (next.component?.className == StartActivity::class.java.name) return next
        }
    }

    @Test
    fun aNotificationWithoutUrlOpensTheSplashAlone() {
        val opened = openNotification("{\\\"i\\\":\\\"b2f7f966-d8cc-11e4-bed1-df8f05be55ba\\\"}")!!
        // Only the two task flags are masked out, and both must be set. A payload whose custom
        // part carries "u" opens no start screen at all.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertNull(openNotification("{\\\"i\\\":\\\"b2f7f966-d8cc-11e4-bed1-df8f05be55bb\\\",\\\"u\\\":\\\"https://example.com\\\"}"))
    }
}
