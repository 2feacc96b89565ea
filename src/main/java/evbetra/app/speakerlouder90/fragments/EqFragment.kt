/*
 * Builds the Equalizer tab from the shared equalizer: one SeekBar per band, created in code, and a
 * preset list. Slider positions are offsets from the lowest level, so a move writes position plus
 * min and showBands sets level minus min. Selecting, deleting, renaming and saving presets go to
 * the equalizer first, then the list or the bars are refreshed from it.
 */
package evbetra.app.speakerlouder90.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.SpinnerAdapter
import evbetra.app.speakerlouder90.databinding.FragmentEqBinding
import evbetra.app.speakerlouder90.models.CustomSound

/** The Equalizer tab: a slider per band and the presets, built-in and the user's own. */
class EqFragment : BaseFragment() {
    private var binding: FragmentEqBinding? = null
    private val systemEq get() = ApplicationGlobal.instance.systemEq
    private val presetAdapter = SpinnerAdapter()
    private val bandBars = ArrayList<SeekBar>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentEqBinding.inflate(inflater, container, false)
        this.binding = binding
        // levelRange holds the lowest and highest level. A range of -1500 to 1500 gives a slider
        // max of 3000, and slider position 0 sets level -1500.
        val (min, max) = systemEq.levelRange.let { it[0].toInt() to it[1].toInt() }
        // Cleared because onCreateView runs again when the view is rebuilt; otherwise showBands
        // would also set the bars of the old view.
        bandBars.clear()
        for (band in 0 until systemEq.numberOfBands) {
            val bar = SeekBar(requireContext())
            bar.max = max - min
            bar.setOnSeekBarChangeListener(onChange { systemEq.setBandLevel(band, it + min) })
            binding.llBands.addView(bar)
            bandBars.add(bar)
        }
        presetAdapter.itemClickListener = { position ->
            systemEq.select(position)
            showBands()
            presetAdapter.notifyDataSetChanged()
        }
        presetAdapter.deleteClickListener = { position ->
            systemEq.delete(position)
            showPresets()
        }
        presetAdapter.doneClickListener = { position, name -> systemEq.rename(position, name) }
        binding.rvPresets.adapter = presetAdapter
        binding.btnSave.setOnClickListener {
            val names = systemEq.presets().map { (it as CustomSound).eqName }
            // Numbers names from 1 upward through the custom_preset string and takes the first one
            // not in use. With numbers 1 and 2 taken, it uses 3.
            val name = generateSequence(1) { it + 1 }.map { getString(R.string.custom_preset, it) }.first { it !in names }
            systemEq.saveCustom(name)
            showPresets()
        }
        showPresets()
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        updateMusicBars()
        updatePremium(isPremium())
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun showPresets() {
        presetAdapter.setData(systemEq.presets())
        showBands()
    }

    private fun showBands() {
        val min = systemEq.levelRange[0]
        bandBars.forEachIndexed { band, bar -> bar.progress = systemEq.getBandLevel(band) - min }
    }

    fun updateMusicBars() = showMusicBars(binding?.ivMusicBars)

    fun updatePremium(isEnabled: Boolean) = showAdSlot(binding?.flAdMob, isEnabled)
}
