/*
 * Records microphone audio as AAC in an MPEG-4 file under filesDir/recordings and switches the
 * screen between a record button and a stop button. A record tap starts at once when RECORD_AUDIO
 * is held; otherwise it asks for the permission and starts only if it is granted. recorder is set
 * while a recording runs and cleared by stopRecording, which then shows the saved path. onDestroy
 * stops a recording that is still running, so the recorder is released when the screen closes.
 */
package evbetra.app.speakerlouder90.activities

import android.Manifest
import android.media.MediaRecorder
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.databinding.ActivityRecordAudioBinding
import evbetra.app.speakerlouder90.util.PermissionManager
import java.io.File

/** Records the microphone into a new file under the app's own files folder. */
class RecordAudioActivity : BaseActivity<ActivityRecordAudioBinding>() {
    override var className = "RecordAudioActivity"
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    /**
     * Registered as a field initializer so it exists before the activity starts; a denied request
     * does nothing.
     */
    private val micPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) startRecording()
    }

    override fun getViewBinding() = ActivityRecordAudioBinding.inflate(layoutInflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.btnRecord.setOnClickListener {
            if (PermissionManager.isPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO))) startRecording()
            else micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        binding.btnStop.setOnClickListener { stopRecording() }
    }

    @Suppress("DEPRECATION")
    private fun startRecording() {
        // mkdirs creates the folder on the first recording and has no effect when it already
        // exists. The millisecond timestamp gives each recording a new file name.
        val dir = File(filesDir, "recordings").apply { mkdirs() }
        val output = File(dir, "record_${System.currentTimeMillis()}.m4a")
        // MediaRecorder needs this order: source, output format, encoder, output file, then
        // prepare and start. Another order throws IllegalStateException.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(output.absolutePath)
            prepare()
            start()
        }
        file = output
        binding.btnRecord.visibility = View.GONE
        binding.btnStop.visibility = View.VISIBLE
        binding.tvFile.setText(R.string.recording)
    }

    private fun stopRecording() {
        recorder?.stop()
        recorder?.release()
        recorder = null
        binding.btnRecord.visibility = View.VISIBLE
        binding.btnStop.visibility = View.GONE
        binding.tvFile.text = getString(R.string.saved_to, file?.absolutePath)
    }

    override fun onDestroy() {
        if (recorder != null) stopRecording()
        super.onDestroy()
    }
}
