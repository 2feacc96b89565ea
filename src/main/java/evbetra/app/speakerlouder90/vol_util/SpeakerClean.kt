/*
 * Holds one shared instance, so at most one run is active: clean first stops any earlier run,
 * routes audio to the chosen speaker, starts a looping tone and posts a main-thread tick that
 * turns elapsed time into progress. When progress reaches 1000 the tick calls stop, which releases
 * the track and restores the audio mode, and only then calls onDone. The track, audioManager,
 * savedMode and tick fields are the state that stop undoes.
 */
package evbetra.app.speakerlouder90.vol_util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.Fragment
import kotlin.math.PI
import kotlin.math.sin

/**
 * Plays a low tone through the loudspeaker or the earpiece for a while, to shake dust and water out of it,
 * reporting progress 0..1000 on the main thread.
 */
class SpeakerClean private constructor() {
    enum class SpeakerType { SPEAKER, EAR_SPEAKER }

    /** The second pass runs longer. */
    enum class CleanType(val durationMs: Long) { FIRST_TIME(30_000), SECOND_TIME(60_000) }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val TONE_HZ = 165.0
        private const val TICK_MS = 100L
        /**
         * The constructor is private, so getInstance is the only way in and every caller shares
         * the same handler and track.
         */
        private val instance = SpeakerClean()

        fun getInstance() = instance
    }

    private val handler = Handler(Looper.getMainLooper())
    private var track: AudioTrack? = null
    private var audioManager: AudioManager? = null
    private var savedMode = AudioManager.MODE_NORMAL
    private var tick: Runnable? = null

    fun clean(
        fragment: Fragment,
        speakerType: SpeakerType,
        cleanType: CleanType,
        onDone: () -> Unit,
        onProgress: (Int) -> Unit
    ) {
        // Stopping first also restores the mode saved by an earlier run before savedMode is read
        // again, so MODE_IN_COMMUNICATION from that run is never saved as the original.
        stop()
        // The fragment serves only for its context; requireContext throws if it is not attached.
        val manager = fragment.requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager = manager
        savedMode = manager.mode
        val earpiece = speakerType == SpeakerType.EAR_SPEAKER
        // In-communication mode with the speakerphone off sends the voice stream to the earpiece;
        // for the loudspeaker the mode is left as it is and the speakerphone is forced on.
        if (earpiece) manager.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        manager.isSpeakerphoneOn = !earpiece
        track = tone(earpiece).apply { play() }

        // Uptime is monotonic, so changes to the wall clock do not move the progress.
        val start = SystemClock.uptimeMillis()
        tick = object : Runnable {
            override fun run() {
                // Example: FIRST_TIME lasts 30000 ms, so after 15000 ms this gives 15000 * 1000 /
                // 30000 = 500. A late tick can overshoot, so the reported value is capped at 1000.
                val progress = ((SystemClock.uptimeMillis() - start) * 1000 / cleanType.durationMs).toInt()
                onProgress(progress.coerceAtMost(1000))
                if (progress < 1000) {
                    handler.postDelayed(this, TICK_MS)
                } else {
                    // stop clears tick before onDone runs, so onDone may start a new clean without
                    // the old tick reposting.
                    stop()
                    onDone()
                }
            }
        }.also { handler.post(it) }
    }

    /** Ends the tone and the run, without onDone, and restores the audio mode. */
    fun stop() {
        tick?.let { handler.removeCallbacks(it) }
        tick = null
        track?.stop()
        track?.release()
        track = null
        audioManager?.let {
            // The mode returns to what it was before the run, but the speakerphone is turned off
            // whatever it was.
            it.mode = savedMode
            @Suppress("DEPRECATION")
            it.isSpeakerphoneOn = false
        }
        audioManager = null
    }

    /** One second of the tone, looped: 16-bit mono PCM on the voice-call stream for the earpiece, else media. */
    private fun tone(earpiece: Boolean): AudioTrack {
        // Two bytes per 16-bit sample: 44100 samples make 88200 bytes, one second of sound.
        val samples = ByteArray(SAMPLE_RATE * 2)
        for (i in 0 until SAMPLE_RATE) {
            val value = (sin(2 * PI * TONE_HZ * i / SAMPLE_RATE) * Short.MAX_VALUE).toInt()
            // Low byte first, as 16-bit PCM is little-endian on Android.
            samples[2 * i] = value.toByte()
            samples[2 * i + 1] = (value shr 8).toByte()
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(if (earpiece) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        return AudioTrack(attributes, format, samples.size, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE).apply {
            write(samples, 0, samples.size)
            // 165 Hz gives 165 whole cycles in one second, so looping frames 0 to 44100 forever
            // (-1) joins without a jump.
            setLoopPoints(0, SAMPLE_RATE, -1)
        }
    }
}
