/*
 * Robolectric tests for the home screen's tabs. Tab 0 is the booster, tab 1 the equalizer, tab 2
 * the music controls and tab 4 the speaker cleaner. Each test fetches its tab through Host.tab,
 * acts on its views and checks the AudioManager state, the app's boost and equalizer objects, and
 * the dialogs and toasts. The equalizer test runs on DeviceEqualizer, which fixes the device to
 * five bands and two presets.
 */
package evbetra.app.speakerlouder90

import android.media.AudioManager
import android.media.audiofx.Equalizer
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import evbetra.app.reloudly.fragments.SpeakerCleanFragmentNew
import evbetra.app.speakerlouder90.activities.HomeActivity
import evbetra.app.speakerlouder90.fragments.BoostFragment
import evbetra.app.speakerlouder90.fragments.EqFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /**
     * Fetched on each use, so it belongs to the current test's application.
     */
    private val audioManager get() = Host.app.getSystemService(AudioManager::class.java)!!

        @Test
    fun boosterSetsTheVolumeAndABoostCappedByTheMaxBoost() {
        val home = Host.start<HomeActivity>()
        val view = Host.tab(home, 0).requireView()
        // Volume 4 goes straight to the music stream. A boost of 60 gives 60 × 20 = 1200 gain and
        // the label "60%".
        Host.slide(view.find(R.id.sbVolume), 4)
        Host.slide(view.find(R.id.sbBoost), 60)
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(1200, Host.app.systemBoost.enhancer.targetGain.toInt())
        assertEquals("60%", view.find<TextView>(R.id.tvBoost).text)

        // Lowering the cap to 30 and resuming the tab shrinks the slider's max. It clamps the
        // boost from 60 to 30, which gives a gain of 600.
        Host.app.systemBoost.maxBoost = 30
        Host.tab(home, 0).onResume()
        assertEquals(30, view.find<SeekBar>(R.id.sbBoost).max)
        assertEquals(600, Host.app.systemBoost.enhancer.targetGain.toInt())
        assertEquals("30%", view.find<TextView>(R.id.tvBoost).text)
    }

    @Test
    fun musicBarsShowWhileMusicPlaysAndTheAdSlotForFreeUsers() {
        val home = Host.start<HomeActivity>()
        val boost = Host.tab(home, 0) as BoostFragment
        val bars = boost.requireView().find<View>(R.id.ivMusicBars)
        shadowOf(audioManager).setIsMusicActive(true)
        // Called directly after each change to the shadow's music-active flag. The bars show only
        // while music is reported active.
        boost.updateMusicBars()
        assertEquals(View.VISIBLE, bars.visibility)
        shadowOf(audioManager).setIsMusicActive(false)
        boost.updateMusicBars()
        assertEquals(View.GONE, bars.visibility)

        val slot = boost.requireView().find<android.widget.FrameLayout>(R.id.flAdMob)
        // Free users get a visible slot holding an AdView; premium users get the slot hidden.
        boost.updatePremium(false)
        assertTrue(slot.visibility == View.VISIBLE && slot.getChildAt(0) is AdView)
        boost.updatePremium(true)
        assertEquals(View.GONE, slot.visibility)
    }

    @Test
    fun musicButtonsSendTheMediaKeys() {
        val view = Host.tab(Host.start<HomeActivity>(), 2).requireView()
        // Each button sends a down and then an up event, so the expected list is six key-action
        // pairs in click order.
        listOf(R.id.btnPrevious, R.id.btnPlayPause, R.id.btnNext).forEach { view.find<View>(it).performClick() }
        assertEquals(
            listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT).flatMap { listOf(it to KeyEvent.ACTION_DOWN, it to KeyEvent.ACTION_UP) },
            shadowOf(audioManager).dispatchedMediaKeyEvents.map { it.keyCode to it.action }
        )
    }

    /**
     * Goes through Host.row, since a RecyclerView has no view holders until it is measured and
     * laid out.
     */
    private fun row(eq: View, position: Int) = Host.row(eq.find(R.id.rvPresets), position)

    @Test
    @Config(shadows = [DeviceEqualizer::class])
    fun equalizerAppliesPresetsAndSavesRenamesAndDeletesTheUsersOwn() {
        // Rows are Flat at 0 and Rock at 1, then the user's own presets. Sliders show the level
        // plus 1500. So Rock's 300 reads 1800 and Flat's 0 reads 1500.
        var home = Host.start<HomeActivity>()
        var eq = Host.tab(home, 1).requireView()
        val bars = (0 until 5).map { eq.find<android.view.ViewGroup>(R.id.llBands).getChildAt(it) as SeekBar }
        row(eq, 1).performClick()
        assertEquals(1800, bars[4].progress)
        // Band 0 moves to 2000, a level of 500. Saving adds the result as row 2 and keeps band 1
        // at Rock's 1800.
        Host.slide(bars[0], 2000)
        eq.find<View>(R.id.btnSave).performClick()
        row(eq, 0).performClick()
        assertEquals(1500, bars[0].progress)
        row(eq, 2).performClick()
        assertEquals(500, Host.app.systemEq.getBandLevel(0))
        assertEquals(listOf(2000, 1800), listOf(bars[0].progress, bars[1].progress))

        fun rename(to: String) {
            row(eq, 2).find<View>(R.id.itemEdit).performClick()
            row(eq, 2).find<EditText>(R.id.itemEditName).setText(to)
            row(eq, 2).find<View>(R.id.itemDone).performClick()
        }
        // A blank name and the name of an existing preset are both refused with a toast. "Mine" is
        // accepted and becomes the third preset's name.
        rename(" ")
        assertEquals(home.getString(R.string.name_cant_empty), ShadowToast.getTextOfLatestToast())
        rename("Rock")
        assertEquals("A preset named Rock already exists", ShadowToast.getTextOfLatestToast())
        rename("Mine")
        assertEquals(listOf("Flat", "Rock", "Mine"), Host.app.systemEq.presets().map { (it as evbetra.app.speakerlouder90.models.CustomSound).eqName })

        // A new home screen still has the saved preset selected and shown in pink. Deleting it
        // selects Flat again, leaves two rows and sets band 0 back to 0.
        home = Host.start<HomeActivity>()
        eq = Host.tab(home, 1).requireView()
        assertEquals(ContextCompat.getColor(home, R.color.text_pink), row(eq, 2).find<TextView>(R.id.eqName).currentTextColor)
        row(eq, 2).find<View>(R.id.itemDelete).performClick()
        assertEquals(0, Host.app.systemEq.selected)
        assertEquals(2, eq.find<RecyclerView>(R.id.rvPresets).adapter!!.itemCount)
        assertEquals(0, Host.app.systemEq.getBandLevel(0))
    }

    private fun cleaner(home: HomeActivity) = Host.tab(home, 4) as SpeakerCleanFragmentNew


    @Test
    fun cleanerRunsToTheEndAndTriesAgainWithALongerPass() {
        val home = Host.start<HomeActivity>()
        val view = cleaner(home).requireView()
        // The ear mode is chosen, then the start is confirmed in the dialog. While cleaning, audio
        // is in communication mode.
        view.find<View>(R.id.rbEar).performClick()
        view.find<View>(R.id.btnStart).performClick()
        Host.idle()
        Host.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        Host.idle(15_000)
        // Halfway through the 30-second pass, progress shows 49 or 50 percent.
        assertTrue(view.find<TextView>(R.id.btnProgress).text.toString().matches(Regex("(49|50)%\n\nCleaning")))
        Host.idle(15_000)
        // At the end the mode is normal again, start is visible and the "did it work" dialog is
        // up.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertEquals(View.VISIBLE, view.find<View>(R.id.btnStart).visibility)
        assertEquals(home.getString(R.string.did_it_worked), Host.dialogTitle())

        // Answering no starts a longer pass. It is still running after 30 seconds and done after
        // 60.
        Host.press(AlertDialog.BUTTON_NEGATIVE)
        Host.idle(30_000)
        assertEquals(View.VISIBLE, view.find<View>(R.id.pbClean).visibility)
        Host.idle(30_000)
        assertEquals(View.GONE, view.find<View>(R.id.pbClean).visibility)
    }

    @Test
    fun aStoppedCleanEndsIdleWithoutTheDialog() {
        val view = cleaner(Host.start<HomeActivity>()).requireView()
        view.find<View>(R.id.btnStart).performClick()
        Host.idle()
        Host.press(AlertDialog.BUTTON_POSITIVE)
        Host.idle(10_000)
        // Stopping after 10 seconds shows a tips dialog. A further minute brings no other dialog,
        // the progress is back at 0% and start is visible.
        view.find<View>(R.id.btnStop).performClick()
        val tips = Host.dialog()
        Host.idle(60_000)
        assertEquals(View.VISIBLE, view.find<View>(R.id.btnStart).visibility)
        assertEquals("0%\n\nCleaning", view.find<TextView>(R.id.btnProgress).text.toString())
        assertTrue(tips === Host.dialog())
    }
}

/** The device's equalizer: five bands of -15..15 dB and two presets, Flat and Rock (+3 dB). */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    /**
     * The real Equalizer behind this shadow. Band levels are written through it.
     */
    @RealObject
    private lateinit var equalizer: Equalizer

    /**
     * Millibels, so -1500..1500 is the -15..15 dB above.
     */
    @Implementation
    fun getBandLevelRange() = shortArrayOf(-1500, 1500)

    @Implementation
    fun getNumberOfPresets(): Short = 2

    /**
     * Indexes the two names directly, so only presets 0 and 1 resolve.
     */
    @Implementation
    fun getPresetName(preset: Short) = listOf("Flat", "Rock")[preset.toInt()]

    /**
     * Sets every one of the five bands to preset × 300 millibels: 0 for Flat and 300 for Rock.
     */
    @Implementation
    fun usePreset(preset: Short) = (0 until 5).forEach { equalizer.setBandLevel(it.toShort(), (preset * 300).toShort()) }
}
