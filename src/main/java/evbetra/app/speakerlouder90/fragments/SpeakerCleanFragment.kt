/*
 * Runs a speaker-cleaning screen: the user picks the loudspeaker or the ear speaker, confirms a
 * tips dialog, and a shared SpeakerClean instance runs the clean while sending progress back here.
 * startClean switches the layout to its progress state. SpeakerClean's completion callback
 * restores the idle layout and asks whether the clean worked, and answering no runs it again with
 * CleanType.SECOND_TIME. Stopping, by button or by leaving the view, calls stop() and resets the
 * layout.
 */
package evbetra.app.speakerlouder90.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.mankirat.approck.lib.admob.AdMobUtil
import com.mankirat.multipletext.lib.SpanModel
import com.mankirat.multipletext.lib.setSpanText
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.databinding.DialogCleanCompleteBinding
import evbetra.app.speakerlouder90.databinding.FragmentSpeakerCleanBinding
import evbetra.app.speakerlouder90.vol_util.SpeakerClean
import evbetra.app.speakerlouder90.vol_util.SpeakerClean.CleanType
import evbetra.app.speakerlouder90.vol_util.SpeakerClean.SpeakerType

class SpeakerCleanFragment : BaseFragment() {
    private lateinit var binding: FragmentSpeakerCleanBinding
    private val speakerClean = SpeakerClean.getInstance()

    /**
     * The dialog cannot be cancelled, so the user must choose: "no" restarts with SECOND_TIME,
     * "yes" shows an interstitial ad.
     */
    private fun showCompleteDialog() {
        val dialogBinding =
            DialogCleanCompleteBinding.inflate(LayoutInflater.from(requireContext()), null, false)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.did_it_worked)
            .setCancelable(false)
            .setView(
                dialogBinding.root
            )
            .setNegativeButton(R.string.no_try_again) { _, _ ->
                startClean(CleanType.SECOND_TIME)
            }
            .setPositiveButton(R.string.yes) { _, _ ->
                AdMobUtil.showInterstitialSplash(requireActivity())
            }.create().also { dialog -> dialog.show() }
    }

    private fun showTipDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.tips)
            .setMessage(R.string.tips_desc)
            .setPositiveButton(R.string.start) { _, _ ->
                startClean(CleanType.FIRST_TIME)
            }.create().also { dialog -> dialog.show() }
    }

    private fun startClean(cleanType: CleanType) {
        // Only rbSpeaker is checked, so if it is unchecked, even with no button selected, the run
        // is treated as an ear speaker clean.
        val speakerType: SpeakerType = if (binding.rbSpeaker.isChecked) {
            firebaseEvent("speaker_cleaner_start")
            SpeakerType.SPEAKER
        } else {
            firebaseEvent("ear_speaker_cleaner_start")
            SpeakerType.EAR_SPEAKER
        }
        // Shown before clean starts; this also disables both radio buttons so the speaker type
        // cannot change mid-run.
        updateRoundView(true)
        speakerClean.clean(this,
            speakerType,
            cleanType,
            {
                // Completion callback: return to the idle layout, then ask the user about the
                // result.
                updateRoundView(false)
                showCompleteDialog()
            },
            { percent: Int ->
                updateProgress(percent)
            })
    }

    private fun updateProgress(percent: Int) {
        binding.pbClean.progress = percent
        // pbClean gets the raw value but the label shows percent / 10, so 450 reads "45%"; integer
        // division drops the remainder, so 459 also reads "45%".
        binding.btnProgress.setSpanText(
            SpanModel("${percent / 10}%", fontSize = 35f),
            SpanModel("\n\n", sizeDp = 15f),
            SpanModel(getString(R.string.cleaning), fontSize = 20f)
        )
    }

    private fun updateRoundView(visibleProgress: Boolean) {
        if (visibleProgress) {
            binding.rbEar.isEnabled = false
            binding.rbSpeaker.isEnabled = false
            binding.btnStart.visibility = View.GONE
            binding.btnProgress.visibility = View.VISIBLE
            binding.pbClean.visibility = View.VISIBLE
            binding.btnStop.visibility = View.VISIBLE
        } else {
            binding.rbEar.isEnabled = true
            binding.rbSpeaker.isEnabled = true
            binding.btnStart.visibility = View.VISIBLE
            binding.btnProgress.visibility = View.GONE
            binding.pbClean.visibility = View.GONE
            binding.btnStop.visibility = View.GONE
            // Zeroes the bar and label so the next run starts from 0%.
            updateProgress(0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseEvent("cleaner_fragment")
        className = this::class.java.simpleName
        log("onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        log("onCreateView")
        // binding is lateinit and every helper reads it, so none may run before this assignment.
        binding = FragmentSpeakerCleanBinding.inflate(inflater, container, false)

        updateRoundView(false)

        binding.btnStart.setOnClickListener {
            showTipDialog()
        }

        binding.btnStop.setOnClickListener {
            // The layout is reset before stopping the clean.
            updateRoundView(false)
            speakerClean.stop()
        }
        return binding.root
    }

    override fun onDestroyView() {
        // Leaving the view stops any running clean; the try keeps a thrown exception from skipping
        // super.onDestroyView().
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
        // Runs on every resume, so the native ad is requested again each time the screen returns.
        AdMobUtil.showNativeAd(binding.flAdMob)
    }
}
