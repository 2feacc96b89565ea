/*
 * Shows three buttons that act on whichever app holds media playback, by dispatching media key
 * events through the system audio manager instead of driving a player of its own. The only state
 * the tab refreshes is the ad slot, on each resume. The view binding lives between onCreateView
 * and onDestroyView.
 */
package evbetra.app.speakerlouder90.fragments

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import evbetra.app.speakerlouder90.databinding.FragmentMusicBinding

/** The Music tab: previous, play/pause and next for whatever app is playing. */
class MusicFragment : BaseFragment() {
    private var binding: FragmentMusicBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentMusicBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.btnPrevious.setOnClickListener { sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
        binding.btnPlayPause.setOnClickListener { sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) }
        binding.btnNext.setOnClickListener { sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT) }
        return binding.root
    }

    /**
     * Premium can change while the tab is away, so the ad slot is checked again each time the tab
     * returns.
     */
    override fun onResume() {
        super.onResume()
        updatePremium(isPremium())
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /** A key press, down then up, goes to the app that holds the media session. */
    private fun sendMediaKey(keyCode: Int) {
        val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    fun updatePremium(isEnabled: Boolean) = showAdSlot(binding?.flAdMob, isEnabled)
}
