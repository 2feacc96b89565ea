/*
 * Reads and sets the music stream's level directly on AudioManager, so every read reflects changes
 * made elsewhere, such as by the hardware keys.
 */
package evbetra.app.speakerlouder90.vol_util

import android.content.Context
import android.media.AudioManager
import evbetra.app.speakerlouder90.util.PermissionManagerOld

/** The music stream's volume. */
class SystemVol(context: Context, permissionManager: PermissionManagerOld) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val maxVolume: Int get() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    /**
     * The setter clamps to 0..maxVolume and passes no flags, so no system volume panel appears.
     * Example: with a maximum of 15, increaseVolume at 15 asks for 16 and the volume stays at 15.
     */
    var volume: Int
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        set(value) = audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value.coerceIn(0, maxVolume), 0)

    fun increaseVolume() {
        volume += 1
    }

    fun decreaseVolume() {
        volume -= 1
    }
}
