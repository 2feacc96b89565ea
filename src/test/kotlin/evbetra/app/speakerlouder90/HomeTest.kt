/*
 * Robolectric tests of the home screen and the recorder: tab titles and their fragments, the
 * volume keys, the targets of the top buttons, the exit dialog, the floating bubble switch with
 * its permission prompts, premium visibility and a recording run. Host sets up activities and
 * permissions, presses dialog buttons and reads the intents that were started.
 */
package evbetra.app.speakerlouder90

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.mankirat.approck.lib.activity.SubsActivity
import evbetra.app.reloudly.fragments.AudioPlayerFragmentNew
import evbetra.app.reloudly.fragments.SpeakerCleanFragmentNew
import evbetra.app.speakerlouder90.activities.HomeActivity
import evbetra.app.speakerlouder90.activities.RecordAudioActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.fragments.BoostFragment
import evbetra.app.speakerlouder90.fragments.EqFragment
import evbetra.app.speakerlouder90.fragments.MusicFragment
import evbetra.app.speakerlouder90.service.SoundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val prefs get() = Host.app.sharedPrefManager


    /**
     * Reads which drawable resource the bubble button's icon was made from: app_icon when the
     * switch is on and app_icon_grey when it is off in these tests.
     */
    private fun bubbleIcon(home: HomeActivity) = shadowOf(home.binding.btnFloatingBubble.icon).createdFromResId

    @Test
    fun tabsKeysAndButtonsOpenWhatTheySay() {
        val home = Host.start<HomeActivity>()
        val tabs = home.binding.tabLayout
        assertEquals(listOf("Booster", "Equalizer", "Music", "Audio player", "Cleaner"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val types = listOf(BoostFragment::class, EqFragment::class, MusicFragment::class, AudioPlayerFragmentNew::class, SpeakerCleanFragmentNew::class)
        for (i in types.indices) {
            tabs.getTabAt(i)!!.select()
            Host.idle()
            assertEquals(i, home.binding.viewPager.currentItem)
            // Pager fragments are looked up by the tag f plus position, which ViewPager2's
            // FragmentStateAdapter gives them when item ids equal positions.
            assertEquals(types[i], home.supportFragmentManager.findFragmentByTag("f$i")!!::class)
        }

        // From 5, up, up and down must land on 6, and the booster tab's volume seek bar must show
        // the same value.
        home.systemVol.volume = 5
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(6, home.systemVol.volume)
        assertEquals(6, (home.supportFragmentManager.fragments.first { it is BoostFragment }.view!!.findViewById<android.widget.SeekBar>(R.id.sbVolume))!!.progress)

        // Each button must start something: the subscription screen, settings, the recorder, and
        // for the cross promotion a VIEW intent, compared by action since it names no component.
        val opened = listOf(home.binding.btnRemoveAds, home.binding.btnSetting, home.binding.btnRecordAudio, home.binding.ivCrossPromo).map {
            it.performClick()
            Host.awaitStartedActivity(100)!!.let { intent -> intent.component?.className ?: intent.action }
        }
        assertEquals(listOf(SubsActivity::class.java.name, SettingActivity::class.java.name, RecordAudioActivity::class.java.name, Intent.ACTION_VIEW), opened)
    }

    @Test
    fun backAsksBeforeLeaving() {
        val home = Host.start<HomeActivity>()
        // Back opens an exit dialog: negative keeps the screen, neutral opens the store page as
        // CommonMethods.rateUs does, and positive finishes.
        home.onBackPressed()
        Host.press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(home.isFinishing)
        home.onBackPressed()
        Host.press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("market://details?id=${home.packageName}", Host.awaitStartedActivity(100)!!.dataString)
        home.onBackPressed()
        Host.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(home.isFinishing)
    }

    @Test
    fun theBubbleAsksForOverlayThenUsageAccessThenToggles() {
        // Usage access starts off, so the second prompt can be reached once overlay is allowed.
        Host.usageAccess(false)
        val home = Host.start<HomeActivity>()
        home.binding.btnFloatingBubble.performClick()
        assertEquals(home.getString(R.string.window_over_others), Host.dialogTitle())
        // Allowing overlay leads to the system overlay settings screen, started for a result.
        Host.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(home).nextStartedActivityForResult.intent.action)

        Host.allowOverlay()
        home.binding.btnFloatingBubble.performClick()
        assertEquals(home.getString(R.string.uses_access_permission), Host.dialogTitle())
        // Denying usage access leaves the switch off, shown by the grey icon.
        Host.press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(R.drawable.app_icon_grey, bubbleIcon(home))

        Host.usageAccess(true)
        // The service is built and created here and destroyed in finally, so its onDestroy clears
        // SoundService.isRunning and its repeating check before later tests.
        val service = Robolectric.buildService(SoundService::class.java).create()
        try {
            home.binding.btnFloatingBubble.performClick()
            // With both permissions, the first tap saves true, starts SoundService and shows the
            // coloured icon; the second tap saves false and greys the icon again.
            assertTrue(prefs.getBoolean("floating_widget_state", false))
            assertEquals(SoundService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)
            assertEquals(R.drawable.app_icon, bubbleIcon(home))
            home.binding.btnFloatingBubble.performClick()
            assertFalse(prefs.getBoolean("floating_widget_state", true))
            assertEquals(R.drawable.app_icon_grey, bubbleIcon(home))
        } finally {
            service.destroy()
        }
    }

    @Test
    fun premiumHidesTheAdsAndTheRemoveAdsButton() {
        val home = Host.start<HomeActivity>()
        // The exit dialog holds the ad frame checked below.
        home.onBackPressed()
        val exitAd = Host.dialog().findViewById<View>(R.id.flAdMob)!!
        // Premium hides the remove-ads button as INVISIBLE, which keeps its space, and the exit ad
        // as GONE; turning premium off shows both again.
        home.updatePremium(true)
        assertEquals(View.INVISIBLE, home.binding.btnRemoveAds.visibility)
        assertEquals(View.GONE, exitAd.visibility)
        home.updatePremium(false)
        assertEquals(View.VISIBLE, home.binding.btnRemoveAds.visibility)
        assertEquals(View.VISIBLE, exitAd.visibility)
    }

    @Test
    fun recorderAsksForTheMicrophoneThenRecordsIntoTheAppsFiles() {
        val recorder = Host.start<RecordAudioActivity>()
        // The first tap only requests a permission, and exactly one: the microphone.
        recorder.binding.btnRecord.performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(recorder).lastRequestedPermission.requestedPermissions.single())
        Host.grant(Manifest.permission.RECORD_AUDIO)
        recorder.binding.btnRecord.performClick()
        assertEquals(View.VISIBLE, recorder.binding.btnStop.visibility)
        recorder.binding.btnStop.performClick()
        val text = recorder.binding.tvFile.text.toString()
        // The text is passed as the failure message; the saved file must sit under the app's files
        // directory in recordings, named record_ with an m4a ending.
        assertTrue(text, text.startsWith("Saved to " + recorder.filesDir.absolutePath + "/recordings/record_") && text.endsWith(".m4a"))
    }
}
