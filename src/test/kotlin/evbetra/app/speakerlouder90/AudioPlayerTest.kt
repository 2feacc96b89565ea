/*
 * Robolectric tests of the audio player tab: a fake MediaStore provider offers two songs, the
 * shadow media player knows both URIs, and the tests tap rows and dialogs, then check what plays,
 * which toasts appear and what the playlist database holds. Tab 3 is the Audio player tab in the
 * order HomeTest checks.
 */
package evbetra.app.speakerlouder90

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.activities.HomeActivity
import evbetra.app.speakerlouder90.fragments.AudioPlayerFragment
import evbetra.app.speakerlouder90.fragments.nowPlaying
import evbetra.app.speakerlouder90.music_player.room.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The host's MediaStore, offering two songs. */
class Songs : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns the same two rows whatever the URI, selection or sort; each row has four
     * values, so the projection must have four columns in that order or addRow throws.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            addRow(arrayOf<Any>(1L, "Alpha", "Ann", 1000L))
            addRow(arrayOf<Any>(2L, "Beta", "Bob", 2000L))
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    private lateinit var player: View

    /**
     * The content URI of a song row: the external audio base URI followed by the id.
     */
    private fun songUri(id: Int) = "${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/$id"
    private fun songs() = player.find<RecyclerView>(R.id.recyclerAudioPlayer)
    private fun playlists() = player.find<RecyclerView>(R.id.recyclerPlayList)
    /**
     * Pairs the player's data source with its shadow state, so one assertEquals checks both what
     * plays and that it has started.
     */
    private fun playing() = shadowOf(nowPlaying).dataSource to shadowOf(nowPlaying).state

    @Before
    fun openTheTab() {
        Robolectric.setupContentProvider(Songs::class.java, MediaStore.AUTHORITY)
        // The shadow MediaPlayer refuses a data source it has no media info for; MediaInfo(1000,
        // 0) gives each song a 1000 ms duration and no preparation delay.
        for (id in 1..2) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app, Uri.parse(songUri(id))), ShadowMediaPlayer.MediaInfo(1000, 0))
        Host.grant(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        player = Host.tab(Host.start<HomeActivity>(), 3).requireView()
        // The tests begin only once the list shows both provider rows.
        Host.until { songs().adapter!!.itemCount == 2 }
    }

    /**
     * thenLeave runs after Save is pressed and before the wait for the toast, so a test can remove
     * the screen while the answer is still pending.
     */
    private fun createPlaylist(name: String, answer: String, thenLeave: () -> Unit = {}) {
        player.find<View>(R.id.txtCreatePlaylist).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.find<EditText>(R.id.edtCreatePlaylist).setText(name)
        dialog.find<View>(R.id.btnSave).performClick()
        thenLeave()
        Host.until { ShadowToast.getTextOfLatestToast() == answer }
    }

    private inline fun <reified T : View> AlertDialog.find(id: Int): T = findViewById<T>(id)!!

    /**
     * The playlist tables are read on the IO dispatcher and blocked on, since Room refuses
     * main-thread queries by default; position indexes the list that getAll returns.
     */
    private fun tracksOf(position: Int) = runBlocking(Dispatchers.IO) { AppDatabase.getTracks(AppDatabase.getAll()[position]) }

    @Test
    fun tracksPlayOneAtATimeAndPlaylistsHoldThem() {
        // Tapping the second title must leave the second song started in nowPlaying: one player at
        // a time.
        Host.row(songs(), 0).find<View>(R.id.tvTitle).performClick()
        Host.idle()
        assertEquals(DataSource.toDataSource(Host.app, Uri.parse(songUri(1))) to ShadowMediaPlayer.State.STARTED, playing())
        Host.row(songs(), 1).find<View>(R.id.tvTitle).performClick()
        Host.idle()
        assertEquals(DataSource.toDataSource(Host.app, Uri.parse(songUri(2))) to ShadowMediaPlayer.State.STARTED, playing())

        createPlaylist("Rock", "Playlist created")
        Host.until { playlists().adapter!!.itemCount == 1 }
        Host.row(songs(), 1).find<View>(R.id.btnMore).performClick()
        Host.idle()
        // The more button shows a fragment tagged class whose view is a list of playlists; its
        // first row is Rock.
        val sheet = (player.context as HomeActivity).supportFragmentManager.findFragmentByTag("class")!!.requireView() as RecyclerView
        Host.row(sheet, 0).find<View>(R.id.tvName).performClick()
        Host.until { tracksOf(0).map { it.title } == listOf("Beta") }

        Host.row(playlists(), 0).find<View>(R.id.tvName).performClick()
        // Tapping the playlist opens a dialog titled with its name; its first item is the only
        // track, Beta, which must then be the data source.
        Host.until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Rock" }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(DataSource.toDataSource(Host.app, Uri.parse(songUri(2))), shadowOf(nowPlaying).dataSource)
    }

    @Test
    fun blankAndTakenNamesAreRefusedAndDeleteRemovesAPlaylist() {
        // A single space is refused like an empty name, and a repeated name is refused while the
        // list keeps one playlist.
        createPlaylist(" ", "Please fill in the playlist name")
        createPlaylist("Rock", "Playlist created")
        createPlaylist("Rock", "A playlist of that name already exists")
        Host.until { playlists().adapter!!.itemCount == 1 }
        Host.row(playlists(), 0).find<View>(R.id.btnDelete).performClick()
        // Delete asks first; only its OK removes the row and shows the toast.
        ShadowAlertDialog.getLatestAlertDialog().find<View>(R.id.btnOk).performClick()
        Host.until { playlists().adapter!!.itemCount == 0 && ShadowToast.getTextOfLatestToast() == "Playlist delete Successfully" }
    }

    @Test
    fun theOldTabAnswersASaveOnceEvenAfterTheUserLeft() {
        val screens = (player.context as HomeActivity).supportFragmentManager
        // A second AudioPlayerFragment is laid over the content, and the test works on its view
        // instead of tab 3's.
        val old = AudioPlayerFragment()
        screens.beginTransaction().add(android.R.id.content, old).commitNow()
        player = old.requireView()
        createPlaylist("Rock", "Playlist created")
        createPlaylist("Rock", "A playlist of that name already exists")
        // The fragment is removed right after Save, and the test still expects the created toast.
        createPlaylist("Jazz", "Playlist created") { screens.beginTransaction().remove(old).commitNow() }
    }

    @Test
    fun savingIntoAPlaylistNeedsOneFirst() {
        // With no playlist yet, the more button shows a toast instead of the sheet.
        Host.row(songs(), 0).find<View>(R.id.btnMore).performClick()
        assertEquals("Create playlist first", ShadowToast.getTextOfLatestToast())
    }
}
