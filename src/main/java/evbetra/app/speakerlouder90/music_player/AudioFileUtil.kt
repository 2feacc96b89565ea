/*
 * Queries MediaStore's external audio table for id, title, artist and duration, sorted by title.
 * Each row becomes a model whose uri is built by appending the id to the collection uri. A null
 * cursor leaves the list empty.
 */
package evbetra.app.speakerlouder90.music_player

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import evbetra.app.speakerlouder90.models.AudioDetailsModel

object AudioFileUtil {
    /** The device's audio files by title; music only when [onlyMusic]. */
    fun getAudioList(context: Context, onlyMusic: Boolean): ArrayList<AudioDetailsModel> {
        val list = ArrayList<AudioDetailsModel>()
        val projection = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION
        )
        // IS_MUSIC is nonzero for files marked as music, so this drops the other audio files; null
        // selects every row.
        val selection = if (onlyMusic) MediaStore.Audio.Media.IS_MUSIC + " != 0" else null
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(collection, projection, selection, null, MediaStore.Audio.Media.TITLE)?.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                val uri = ContentUris.withAppendedId(collection, id).toString()
                // Column indices follow the projection order; a null title or artist becomes an
                // empty string.
                list.add(AudioDetailsModel(id, it.getString(1) ?: "", it.getString(2) ?: "", it.getLong(3), uri))
            }
        }
        return list
    }
}
