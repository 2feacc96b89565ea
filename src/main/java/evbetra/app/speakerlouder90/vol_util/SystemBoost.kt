package evbetra.app.speakerlouder90.vol_util

import android.media.audiofx.LoudnessEnhancer
import evbetra.app.speakerlouder90.util.SharedPrefManager

/**
 * The boost above 100 %, applied as a LoudnessEnhancer gain on the output mix. [maxBoost] caps it: 10..90, or
 * 100 for Max.
 */
class SystemBoost(private val prefs: SharedPrefManager) {
    internal val enhancer by lazy { LoudnessEnhancer(0) }

    var maxBoost: Int
        get() = prefs.getInt("max_boost", 100)
        set(value) {
            prefs.putInt("max_boost", value)
            boost = prefs.getInt("boost", 0)
        }

    var boost: Int
        get() = prefs.getInt("boost", 0).coerceAtMost(maxBoost)
        set(value) {
            prefs.putInt("boost", value.coerceIn(0, maxBoost))
            apply()
        }

    /** Each boost percent is 20 mB of gain, so Max (100 %) is +20 dB. */
    fun apply() {
        enhancer.setTargetGain(boost * 20)
        enhancer.enabled = boost > 0
    }
}
