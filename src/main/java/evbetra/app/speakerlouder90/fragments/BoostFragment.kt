/*
 * Drives the Booster tab. The two sliders write user moves straight to the shared volume and boost
 * objects, and onResume reads those objects back into the sliders, so changes made elsewhere show
 * each time the tab returns. binding is held only between onCreateView and onDestroyView, and
 * later uses go through ?., so calls after the view is gone do nothing. onChange ignores progress
 * set by code, so filling the sliders in onResume writes nothing back.
 */
package evbetra.app.speakerlouder90.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.databinding.FragmentBoostBinding

/** The Booster tab: the music volume and the boost above it, up to the max boost of the settings. */
class BoostFragment : BaseFragment() {
    private var binding: FragmentBoostBinding? = null
    private val systemVol get() = ApplicationGlobal.instance.systemVolume
    private val systemBoost get() = ApplicationGlobal.instance.systemBoost

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentBoostBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.sbVolume.setOnSeekBarChangeListener(onChange { systemVol.volume = it })
        binding.sbBoost.setOnSeekBarChangeListener(onChange {
            systemBoost.boost = it
            showBoost()
        })
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // max is set before progress because SeekBar clamps progress to its current max. With the
        // default max of 100, a boost of 150 set first would be cut to 100.
        binding?.sbBoost?.max = systemBoost.maxBoost
        binding?.sbBoost?.progress = systemBoost.boost
        showBoost()
        updateVolume()
        updateMusicBars()
        updatePremium(isPremium())
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun showBoost() {
        binding?.tvBoost?.text = "${systemBoost.boost}%"
    }

    fun updateVolume() {
        binding?.sbVolume?.max = systemVol.maxVolume
        binding?.sbVolume?.progress = systemVol.volume
    }

    fun updateMusicBars() = showMusicBars(binding?.ivMusicBars)

    fun updatePremium(isEnabled: Boolean) = showAdSlot(binding?.flAdMob, isEnabled)
}

/** A SeekBar listener that passes on the moves the user makes. */
fun onChange(onUserChange: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) onUserChange(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
