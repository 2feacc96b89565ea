/*
 * Stores playlists and their tracks in a Room database reached through static helpers on the
 * companion. setup must run before any helper, because db is lateinit and reading it earlier
 * throws. Track rows embed the audio fields and are keyed by playlist and audio id, so saving a
 * track twice into one playlist replaces the row. No helper leaves the calling thread, and Room
 * rejects main-thread queries by default, so callers run them on a background dispatcher.
 */
package evbetra.app.speakerlouder90.music_player.room

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import evbetra.app.speakerlouder90.models.AudioDetailsModel

/** A playlist; [trackId] is its key, and no two playlists share a [name]. */
@Entity(tableName = "playlists", indices = [Index(value = ["name"], unique = true)])
data class CreatePlaylistModel(
    @PrimaryKey(autoGenerate = true) val trackId: Int,
    val name: String,
    val created: Long,
    val updated: Long
)

/** A track saved into the playlist [playlistId]. */
@Entity(tableName = "playlist_tracks", primaryKeys = ["playlistId", "id"])
data class PlaylistTrack(val playlistId: Int, @Embedded val audio: AudioDetailsModel)

@Dao
interface PlaylistDao {
    /**
     * Orders oldest first; trackId breaks ties between equal created values.
     */
    @Query("SELECT * FROM playlists ORDER BY created, trackId")
    fun getAll(): List<CreatePlaylistModel>

    @Query("SELECT COUNT(*) FROM playlists WHERE name = :name")
    fun countNamed(name: String): Int

    @Insert
    fun insert(playlist: CreatePlaylistModel)

    /**
     * Returns the number of rows removed: 0 or 1, since trackId is the key.
     */
    @Query("DELETE FROM playlists WHERE trackId = :trackId")
    fun delete(trackId: Int): Int

    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId")
    fun deleteTracks(playlistId: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTrack(track: PlaylistTrack)

    @Query("SELECT * FROM playlist_tracks WHERE playlistId = :playlistId")
    fun tracks(playlistId: Int): List<PlaylistTrack>
}

@Database(entities = [CreatePlaylistModel::class, PlaylistTrack::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao

    companion object {
        private lateinit var db: AppDatabase
        private val dao get() = db.playlistDao()

        fun setup(context: Context) {
            db = Room.databaseBuilder(context, AppDatabase::class.java, "playlists.db").build()
        }

        fun getAll() = ArrayList(dao.getAll())

        /** Saves [playlist]; false, writing nothing, when a playlist of that name exists. */
        fun create(playlist: CreatePlaylistModel): Boolean = db.runInTransaction<Boolean> {
            // The count and the insert share one transaction, so no other write can add the same
            // name in between; the unique index on name backs this up.
            if (dao.countNamed(playlist.name) > 0) false else {
                dao.insert(playlist)
                true
            }
        }

        /** Deletes the playlist [trackId] with its tracks; false when there was none. */
        fun deleteWithPrimaryKey(trackId: Int): Boolean = db.runInTransaction<Boolean> {
            // Both deletes commit or roll back together, so a playlist never loses only some of
            // its rows.
            dao.deleteTracks(trackId)
            dao.delete(trackId) > 0
        }

        fun addTrack(playlist: CreatePlaylistModel, audio: AudioDetailsModel) =
            dao.insertTrack(PlaylistTrack(playlist.trackId, audio))

        fun getTracks(playlist: CreatePlaylistModel) = dao.tracks(playlist.trackId).map { it.audio }
    }
}
