/*
 * Holds the single in-app MediaPlayer and the track and playlist actions the audio fragment calls.
 * nowPlaying is set only by playAudio, which releases the previous player before preparing the
 * next one asynchronously. Playlist changes run their database work on the caller's dispatcher,
 * then reload the list into the fragment's adapter on the main thread and store it in
 * fragment.playList. They close the fragment's dialog only when the change succeeded.
 */
package evbetra.app.speakerlouder90.fragments

import android.app.AlertDialog
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.AllPlaylistAdapter
import evbetra.app.speakerlouder90.models.AudioDetailsModel
import evbetra.app.speakerlouder90.music_player.room.AppDatabase
import evbetra.app.speakerlouder90.music_player.room.CreatePlaylistModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// What both audio player tabs do with tracks and playlists.

internal var nowPlaying: MediaPlayer? = null
    private set

/** Plays [audio] in the app; a track already playing stops first, so one plays at a time. */
fun playAudio(context: Context, audio: AudioDetailsModel) {
    // Releasing before replacing means at most one player created here is alive.
    nowPlaying?.release()
    nowPlaying = MediaPlayer().apply {
        setDataSource(context.applicationContext, Uri.parse(audio.uri))
        // prepareAsync returns at once, and start runs from the prepared callback, so sound begins
        // a little later.
        setOnPreparedListener { it.start() }
        prepareAsync()
    }
}

/** Opens [playlist]: its tracks, each playing on a tap. */
fun openPlaylistTracks(context: Context, playlist: CreatePlaylistModel) {
    // Tracks are read off the main thread and the dialog is built back on it; context must still
    // be a live activity when the read ends, since AlertDialog needs one.
    CoroutineScope(Dispatchers.IO).launch {
        val tracks = AppDatabase.getTracks(playlist)
        withContext(Dispatchers.Main) {
            AlertDialog.Builder(context)
                .setTitle(playlist.name)
                .setItems(tracks.map { it.title }.toTypedArray()) { _, which -> playAudio(context, tracks[which]) }
                .setMessage(if (tracks.isEmpty()) context.getString(R.string.playlist_empty) else null)
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }
}

/**
 * Looks up fragment.listAudio by position, so the position must still be valid when this runs.
 */
fun playAudioAfterAd(fragment: AudioPlayerFragment, position: Int) =
    playAudio(fragment.requireContext(), fragment.listAudio[position])

fun showPlaylistAfterAd(fragment: AudioPlayerFragment, position: Int) =
    openPlaylistTracks(fragment.requireContext(), fragment.allPlaylistAdapter.dataList[position])

fun loadPlaylistsInto(fragment: AudioPlayerFragment) = fragment.allPlaylistAdapter.updateData(fragment.playList)

/** Reads the playlists again and shows them in [adapter]; returns what it read. */
suspend fun reloadPlaylists(adapter: AllPlaylistAdapter): ArrayList<CreatePlaylistModel> {
    val list = AppDatabase.getAll()
    withContext(Dispatchers.Main) { adapter.updateData(list) }
    return list
}

suspend fun deletePlaylistTask(fragment: AudioPlayerFragment, position: Int) {
    // The key comes from the adapter row at position. The list is reloaded whether or not a row
    // was deleted, so the screen matches the database either way.
    val deleted = AppDatabase.deleteWithPrimaryKey(fragment.allPlaylistAdapter.dataList[position].trackId)
    fragment.playList = reloadPlaylists(fragment.allPlaylistAdapter)
    withContext(Dispatchers.Main) {
        Toast.makeText(ApplicationGlobal.instance, if (deleted) R.string.playlist_deleted else R.string.playlist_delete_failed, Toast.LENGTH_SHORT).show()
        if (deleted) fragment.alertDialog?.dismiss()
    }
}

/** Saves [playlist]; true when one of that name exists already. */
suspend fun savePlaylistTask(playlist: CreatePlaylistModel, fragment: AudioPlayerFragment): Boolean {
    // create returns false for a taken name, so exists is its negation. Saving a second playlist
    // with the same name writes nothing, returns true and leaves the dialog open.
    val exists = !AppDatabase.create(playlist)
    fragment.playList = reloadPlaylists(fragment.allPlaylistAdapter)
    if (!exists) withContext(Dispatchers.Main) { fragment.alertDialog?.dismiss() }
    return exists
}
