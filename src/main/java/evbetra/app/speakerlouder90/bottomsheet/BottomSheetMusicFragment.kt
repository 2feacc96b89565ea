/*
 * Fills a bottom sheet with a plain RecyclerView of the given playlists. Picking a row writes the
 * track into that playlist on an IO coroutine, then shows a toast with the playlist name on the
 * main thread. The sheet dismisses at once, without waiting for the write.
 */
package evbetra.app.speakerlouder90.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.AllPlaylistAdapter
import evbetra.app.speakerlouder90.models.AudioDetailsModel
import evbetra.app.speakerlouder90.music_player.room.AppDatabase
import evbetra.app.speakerlouder90.music_player.room.CreatePlaylistModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists the playlists; choosing one saves [audio] into it. */
class BottomSheetMusicFragment(
    private val playList: ArrayList<CreatePlaylistModel>,
    private val audio: AudioDetailsModel
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val adapter = AllPlaylistAdapter()
        adapter.updateData(playList)
        adapter.setSelectPlaylist { position ->
            val appContext = requireContext().applicationContext
            // This scope is not tied to the fragment, so the write and the toast still run after
            // the sheet closes.
            CoroutineScope(Dispatchers.IO).launch {
                AppDatabase.addTrack(playList[position], audio)
                withContext(Dispatchers.Main) {
                    Toast.makeText(appContext, appContext.getString(R.string.saved_into_playlist, playList[position].name), Toast.LENGTH_SHORT).show()
                }
            }
            dismiss()
        }
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            this.adapter = adapter
        }
    }
}
