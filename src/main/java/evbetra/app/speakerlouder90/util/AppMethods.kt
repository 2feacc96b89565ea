/*
 * Starts, restarts and reports on SoundService by intent; the running state comes from the
 * service's own static flag.
 */
package evbetra.app.speakerlouder90.util

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import evbetra.app.speakerlouder90.service.SoundService
import evbetra.app.speakerlouder90.vol_util.SystemVol

object AppMethods {
    fun startSoundService(context: Context, systemVol: SystemVol) {
        ContextCompat.startForegroundService(context, Intent(context, SoundService::class.java))
    }

    /**
     * Stopping first runs the service's onDestroy, and the fresh start's onCreate applies the
     * boost and equalizer again.
     */
    fun restartService(context: Context, systemVol: SystemVol) {
        context.stopService(Intent(context, SoundService::class.java))
        startSoundService(context, systemVol)
    }

    fun isSoundServiceRunning(context: Context) = SoundService.isRunning
}
