package evbetra.app.speakerlouder90.vol_util

import android.media.audiofx.Equalizer
import evbetra.app.speakerlouder90.models.CustomSound
import evbetra.app.speakerlouder90.util.SharedPrefManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * An Equalizer on the output mix. Its presets are the device's built-in ones followed by the user's custom ones
 * (a name and band levels, kept in prefs); the selected one's index is kept under "selected_eq_".
 */
class SystemEq(private val prefs: SharedPrefManager) {
    /** Starts with the saved band levels (flat before any are saved). */
    internal val equalizer by lazy { Equalizer(0, 0).also { setLevels(it, savedLevels()) } }

    val numberOfBands: Int get() = equalizer.numberOfBands.toInt()
    val levelRange: ShortArray get() = equalizer.bandLevelRange
    private val builtInCount: Int get() = equalizer.numberOfPresets.toInt()

    var selected: Int
        get() = prefs.getInt("selected_eq_")
        private set(value) = prefs.putInt("selected_eq_", value)

    private var customPresets: JSONArray
        get() = JSONArray(prefs.getString("custom_presets", "[]"))
        set(value) = prefs.putString("custom_presets", value.toString())

    fun getBandLevel(band: Int) = equalizer.getBandLevel(band.toShort()).toInt()

    fun setBandLevel(band: Int, level: Int) {
        equalizer.setBandLevel(band.toShort(), level.toShort())
        saveLevels()
    }

    fun presets(): ArrayList<Any> {
        val list = ArrayList<Any>()
        for (i in 0 until builtInCount) list.add(CustomSound(equalizer.getPresetName(i.toShort()), false))
        val custom = customPresets
        for (i in 0 until custom.length()) list.add(CustomSound(custom.getJSONObject(i).getString("name"), true))
        return list
    }

    /** Selects the preset at [index] of presets() and sets its band levels. */
    fun select(index: Int) {
        selected = index
        if (index < builtInCount) {
            equalizer.usePreset(index.toShort())
        } else {
            setLevels(equalizer, toList(customPresets.getJSONObject(index - builtInCount).getJSONArray("levels")))
        }
        saveLevels()
    }

    /** Stores the current band levels as a new custom preset named [name] and selects it. */
    fun saveCustom(name: String) {
        customPresets = customPresets.put(JSONObject().put("name", name).put("levels", currentLevels()))
        selected = builtInCount + customPresets.length() - 1
    }

    fun rename(index: Int, name: String) {
        customPresets = customPresets.apply { getJSONObject(index - builtInCount).put("name", name) }
    }

    /** Removes the custom preset at [index]; a selection of it falls back to the first preset. */
    fun delete(index: Int) {
        customPresets = customPresets.apply { remove(index - builtInCount) }
        when {
            selected == index -> select(0)
            selected > index -> selected -= 1
        }
    }

    /** Applies the saved band levels again, as the sound service does when it starts. */
    fun apply() = setLevels(equalizer, savedLevels())

    private fun savedLevels() = toList(JSONArray(prefs.getString("eq_levels", "[]")))

    private fun toList(levels: JSONArray) = (0 until levels.length()).map { levels.getInt(it) }

    private fun setLevels(eq: Equalizer, levels: List<Int>) {
        for (band in 0 until eq.numberOfBands) eq.setBandLevel(band.toShort(), (levels.getOrNull(band) ?: 0).toShort())
        eq.enabled = true
    }

    private fun currentLevels() = JSONArray((0 until numberOfBands).map { getBandLevel(it) })

    private fun saveLevels() = prefs.putString("eq_levels", currentLevels().toString())
}
