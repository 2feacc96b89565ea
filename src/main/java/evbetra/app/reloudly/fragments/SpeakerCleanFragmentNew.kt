/*
 * Runs a speaker-cleaning session: the user picks the loudspeaker or the ear speaker, confirms a
 * tips dialog, and the fragment drives speakerClean with a progress callback and a completion
 * callback. updateRoundView switches the screen between idle and running, locking the radio
 * buttons while a run is active. When a run finishes, a dialog offers a second pass or shows an
 * interstitial ad. Runs stop from the stop button and when the view is destroyed. binding is
 * lateinit, so every view helper needs onCreateView to have run first.
 */
package evbetra.app.reloudly.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mankirat.approck.lib.admob.AdMobUtil
import com.mankirat.multipletext.lib.SpanModel
import com.mankirat.multipletext.lib.setSpanText
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.databinding.DialogCleanCompleteBinding
import evbetra.app.speakerlouder90.databinding.FragmentSpeakerCleanNewBinding
import evbetra.app.speakerlouder90.fragments.BaseFragment
import evbetra.app.speakerlouder90.vol_util.SpeakerClean

class SpeakerCleanFragmentNew : BaseFragment() {
    private val speakerClean = SpeakerClean.getInstance()
    private lateinit var binding: FragmentSpeakerCleanNewBinding
    private var adviewBanner: AdView? = null


    private fun showCompleteDialog() {
        val binding =
            DialogCleanCompleteBinding.inflate(LayoutInflater.from(requireContext()), null, false)
        // The dialog cannot be cancelled, so the user must answer. "No" starts another run with
        // SECOND_TIME, and "Yes" only shows an interstitial ad.
        val dialog = AlertDialog.Builder(requireContext()).setTitle(R.string.did_it_worked)
            .setCancelable(false).setView(binding.root)
            .setNegativeButton(R.string.no_try_again) { _, _ ->
                startClean(SpeakerClean.CleanType.SECOND_TIME)
            }.setPositiveButton(R.string.yes) { _, _ ->
                AdMobUtil.showInterstitialSplash(requireActivity())
            }.create()
        dialog.show()

    }

    private fun showTipDialog() {
        MaterialAlertDialogBuilder(requireContext(), R.style.RoundShapeTheme).setTitle(R.string.tips)
            .setMessage(R.string.tips_desc)
            .setPositiveButton(R.string.start) { _, _ ->
                startClean(SpeakerClean.CleanType.FIRST_TIME)
            }.show()

    }


    /**
     * The radio selection picks both the analytics event and the speaker type. The running layout
     * is shown before clean starts. The first lambda runs on completion and restores the idle
     * layout before showing the result dialog. The trailing lambda forwards each progress value.
     */
    private fun startClean(cleanType: SpeakerClean.CleanType) {
        val type: SpeakerClean.SpeakerType
        if (binding.rbSpeaker.isChecked) {
            firebaseEvent("speaker_cleaner_start")
            type = SpeakerClean.SpeakerType.SPEAKER
        } else {
            firebaseEvent("ear_speaker_cleaner_start")
            type = SpeakerClean.SpeakerType.EAR_SPEAKER
        }
        updateRoundView(true)
        speakerClean.clean(this, type, cleanType, {

            updateRoundView(false)
            showCompleteDialog()
        }) {
            updateProgress(it)
        }
    }

    private fun updateProgress(value: Int) {
        binding.pbClean.progress = value
        // The label divides by 10 with integer division, so a progress value of 555 shows as
        // "55%". The bar gets the raw value.
        binding.btnProgress.setSpanText(
            SpanModel("${value / 10}%", sizeSp = 24f),
            SpanModel("\n\n", sizeDp = 10f),
            SpanModel(getString(R.string.cleaning), sizeSp = 16f)
        )
    }


    private fun updateRoundView(visible: Boolean) {
        if (visible) {
            binding.rbSpeaker.isEnabled = false
            binding.rbEar.isEnabled = false
            binding.btnStart.visibility = View.GONE
            binding.btnProgress.visibility = View.VISIBLE
            binding.pbClean.visibility = View.VISIBLE
            binding.btnStop.visibility = View.VISIBLE
        } else {
            binding.rbSpeaker.isEnabled = true
            binding.rbEar.isEnabled = true
            binding.btnStart.visibility = View.VISIBLE
            binding.btnProgress.visibility = View.GONE
            binding.pbClean.visibility = View.GONE
            binding.btnStop.visibility = View.GONE
            // Resetting to 0 makes the next run start from "0%" instead of the last shown value.
            updateProgress(0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseEvent("cleaner_fragment")
        className = "SpeakerCleanFragment"
        log("onCreate")

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = FragmentSpeakerCleanNewBinding.inflate(inflater, container, false)
        // Start in the idle layout so only the start button is visible.
        updateRoundView(false)
        binding.btnStart.setOnClickListener {
            showTipDialog()

        }
        // The layout is reset before stopping, so the screen returns to idle even if stop does not
        // call back.
        binding.btnStop.setOnClickListener {
            updateRoundView(false)

            speakerClean.stop()
        }
        AdMobUtil.showNativeAd(binding.flAdMob)
        return binding.root
    }

    /**
     * Stops any running clean when the view goes away. Errors are only logged, and the finally
     * block makes sure super.onDestroyView always runs.
     */
    override fun onDestroyView() {
        try {

            firebaseEvent("stop_cleaning")
            updateRoundView(false)

            speakerClean.stop()
        } catch (e: Exception) {
            Log.e("E", e.message.toString())
        } finally {
            super.onDestroyView()

        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads the native ad on every resume, as well as once in onCreateView.
        AdMobUtil.showNativeAd(binding.flAdMob)
    }
}
