/*
 * Shows the device's audio files and the user's stored playlists, with both lists gated on runtime
 * media or storage permission. onViewCreated wires both adapters and loads playlists from
 * AppDatabase. It then either loads audio straight away or requests permission, and the answer
 * comes back through storagePermissionLauncher or settingDialogLauncher. Create and delete dialogs
 * write to the database on Dispatchers.IO, reread every playlist and push the result to
 * allPlaylistAdapter on the main thread. listAudio, playList, alertDialog and dialogVisible are
 * shared by these callbacks, and both launchers are property initializers so they are registered
 * before the fragment starts.
 */
package evbetra.app.reloudly.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.mankirat.approck.lib.admob.AdMobUtil
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.AllPlaylistAdapter
import evbetra.app.speakerlouder90.adapters.AudioListAdapter
import evbetra.app.speakerlouder90.bottomsheet.BottomSheetMusicFragment
import evbetra.app.speakerlouder90.databinding.DialogCreatePlaylistBinding
import evbetra.app.speakerlouder90.databinding.DialogDeletePlaylistBinding
import evbetra.app.speakerlouder90.databinding.FragmentAudioPlayerNewBinding
import evbetra.app.speakerlouder90.fragments.BaseFragment
import evbetra.app.speakerlouder90.fragments.openPlaylistTracks
import evbetra.app.speakerlouder90.fragments.playAudio
import evbetra.app.speakerlouder90.models.AudioDetailsModel
import evbetra.app.speakerlouder90.music_player.AudioFileUtil
import evbetra.app.speakerlouder90.music_player.room.AppDatabase
import evbetra.app.speakerlouder90.music_player.room.CreatePlaylistModel
import evbetra.app.speakerlouder90.util.PermissionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioPlayerFragmentNew : BaseFragment() {
    private lateinit var binding: FragmentAudioPlayerNewBinding
    /**
     * Chosen once by API level: 33 and up asks for READ_MEDIA_AUDIO plus POST_NOTIFICATIONS, 30 to
     * 32 only READ_EXTERNAL_STORAGE, and older devices read and write external storage. For
     * example, an API 31 device gets a one-element array.
     */
    private val permissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS
            )
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )


    lateinit var allPlaylistAdapter: AllPlaylistAdapter
    /**
     * Cleared and refilled on the main thread by getAllAudioFile; the more-option listener reads it
     * at the position the adapter reports.
     */
    var listAudio = ArrayList<AudioDetailsModel>()
    lateinit var audioAdapter: AudioListAdapter
    /**
     * Stays null until a load finds at least one playlist; the more-option listener treats null
     * and empty alike.
     */
    var playList: ArrayList<CreatePlaylistModel>? = null
    /**
     * Holds whichever create or delete dialog was opened last; each opener first dismisses the
     * previous one so only one is shown.
     */
    var alertDialog: AlertDialog? = null
    /**
     * Set by the PermissionManager dialog callback; while true, a denied result no longer calls
     * allPermissions.
     */
    private var dialogVisible = false
    private lateinit var bottomSheetMusicFragment: BottomSheetMusicFragment

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The bottom sheet only exists once it has been opened from the more-options menu
        if (::bottomSheetMusicFragment.isInitialized) {
            bottomSheetMusicFragment.dismiss()
        }
    }

    /**
     * binding is lateinit, so every other member may touch it only after this inflation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAudioPlayerNewBinding.inflate(inflater, container, false)
        firebaseEvent("audio_player_fragment")
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        audioAdapter = AudioListAdapter()
        binding.recyclerAudioPlayer.adapter = audioAdapter
        // A tap is routed through AdMobUtil.screenOpenCount, and the row is opened only from its
        // callback; the second listener argument is unused.
        audioAdapter.setSingleAudioPlayListener { index, _ ->
            AdMobUtil.screenOpenCount(requireActivity()) {
                openAudioFromList(index)
            }
        }

        PermissionManager.openPermissionDialog = {
            dialogVisible = true
        }
        PermissionManager.onCancel = {
            allPermissions()
        }

        allPlaylistAdapter = AllPlaylistAdapter()
        binding.recyclerPlayList.adapter = allPlaylistAdapter
        // Any open dialog is dismissed before the delete confirmation for that row is built.
        allPlaylistAdapter.setDeletePlaylist {
            alertDialog?.dismiss()
            openDeleteDialog(it)
        }
        // Opening a playlist needs the permissions; without them the request is relaunched and the
        // tap is dropped.
        allPlaylistAdapter.setSelectPlaylist { position ->
            if (PermissionManager.isPermissions(requireContext(), permissions)) {
                AdMobUtil.screenOpenCount(requireActivity()) {
                    openPlaylist(position)
                }
            } else {
                storagePermissionLauncher.launch(permissions)
            }
        }
        // Runs whatever the permission state, since playlists come from AppDatabase.
        getAllPlayList()

        audioAdapter.setMoreOptionListener {
            val bundle = Bundle()
            // Example: with playList null or empty the toast is shown; with two playlists the
            // bottom sheet gets that list and listAudio at the tapped index. The event bundle key
            // records which branch ran.
            if (playList != null && playList!!.isNotEmpty()) {
                bundle.putString("audio_save_into_playlist_success", playList.toString())
                firebaseEvent("audio_save_into_playlist", bundle)
                bottomSheetMusicFragment = BottomSheetMusicFragment(playList!!, listAudio[it])
                bottomSheetMusicFragment.show(requireActivity().supportFragmentManager, "class")
            } else {
                bundle.putString("audio_save_into_playlist_fail", playList.toString())
                firebaseEvent("audio_save_into_playlist", bundle)
                Toast.makeText(ApplicationGlobal.instance.applicationContext, "Create playlist first", Toast.LENGTH_SHORT).show()
            }
        }

        // Already granted: load audio now, otherwise wait for storagePermissionLauncher's
        // callback.
        if (PermissionManager.isPermissions(requireContext(), permissions)) {
            firebaseEvent("get_all_audio_files")
            getAllAudioFile()
            allPermissions()
        } else {
            storagePermissionLauncher.launch(permissions)
        }

        binding.txtCreatePlaylist.setOnClickListener {
            alertDialog?.dismiss()
            openDialogCreatePlaylist()
        }
    }

    /**
     * The grant map, a message and settingDialogLauncher go to PermissionManager.isPermissions,
     * which decides the outcome. On success audio loads; on denial allPermissions runs only when
     * no permission dialog has been shown.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (PermissionManager.isPermissions(
                requireActivity(),
                it,
                getString(R.string.storage_permission_msg),
                settingDialogLauncher
            )
        ) {
            getAllAudioFile()
            allPermissions()
        } else {
            if (!dialogVisible) {
                allPermissions()
            }
        }
    }

    /**
     * position indexes allPlaylistAdapter.dataList at the time OK is pressed, and the !! throws if
     * that entry is null.
     */
    private fun openDeleteDialog(position: Int) {
        val builder = AlertDialog.Builder(requireContext())
        val binding = DialogDeletePlaylistBinding.inflate(layoutInflater)
        builder.setView(binding.root)
        alertDialog = builder.create()
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog?.show()

        binding.txtTitle.text = resources.getString(R.string.delete_playlist)
        binding.txtDoYou.text = resources.getString(R.string.want_to_delete_playlist)

        binding.btnOk.setOnClickListener {
            // Deletes by trackId on IO, reports on the main thread, then reloads. An empty result
            // becomes an empty list, so the adapter is cleared rather than left stale.
            CoroutineScope(Dispatchers.IO).launch {
                val ret = AppDatabase.deleteWithPrimaryKey(allPlaylistAdapter.dataList[position]!!.trackId)
                withContext(Dispatchers.Main) {
                    if (ret) {
                        Toast.makeText(
                            ApplicationGlobal.instance.applicationContext,
                            "Playlist delete Successfully",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Only a successful delete closes the dialog; on failure it stays open.
                        alertDialog?.dismiss()
                    } else {
                        Toast.makeText(
                            ApplicationGlobal.instance.applicationContext,
                            "Delete Playlist failed",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                val list = AppDatabase.getAll()
                if (list.isEmpty()) {
                    playList = arrayListOf()
                } else {
                    playList = AppDatabase.getAll()
                }
                withContext(Dispatchers.Main) {
                    allPlaylistAdapter.updateData(playList)
                }
            }
        }
        binding.btnCancel.setOnClickListener {
            alertDialog?.dismiss()
        }
    }

    private fun openDialogCreatePlaylist() {
        val builder = AlertDialog.Builder(requireContext())
        val binding = DialogCreatePlaylistBinding.inflate(layoutInflater)
        builder.setView(binding.root)
        alertDialog = builder.create()
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog?.show()


        binding.btnSave.setOnClickListener {
            // A name that is blank after trimming is rejected and nothing is written.
            if (binding.edtCreatePlaylist.text.toString().trim() == "") {
                Toast.makeText(
                    ApplicationGlobal.instance.applicationContext,
                    resources.getString(R.string.fill_Playlist_name),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Built with 0 as its first argument, the trimmed name and the current time for
                // both timestamps.
                val playlistModel = CreatePlaylistModel(
                    0,
                    binding.edtCreatePlaylist.text.toString().trim(),
                    System.currentTimeMillis(),
                    System.currentTimeMillis()
                )
                CoroutineScope(Dispatchers.IO).launch {
                    val ret = AppDatabase.create(playlistModel)
                    withContext(Dispatchers.Main) {
                        createResult(!ret)
                    }
                    // When the reread is empty, playList keeps its previous value before being
                    // handed to the adapter.
                    val list = AppDatabase.getAll()
                    if (list.isNotEmpty()) {
                        playList = AppDatabase.getAll()
                    }
                    withContext(Dispatchers.Main) {
                        allPlaylistAdapter.updateData(playList)
                    }
                }
            }
        }
        binding.btnCancel.setOnClickListener {
            // Cancelling is logged as a failed creation before the dialog closes.
            firebaseEvent("create_playlist_fail")
            alertDialog?.dismiss()
        }
    }

    /**
     * Reached from onViewCreated and both launchers. The files are read on IO; the list is
     * emptied and refilled on the main thread, where it is read, so repeated calls do not
     * duplicate entries; showAudioList runs afterwards.
     */
    private fun getAllAudioFile() {
        val context = requireContext()
        CoroutineScope(Dispatchers.IO).launch {
            val audio = AudioFileUtil.getAudioList(
                context,
                true
            )
            withContext(Dispatchers.Main) {
                listAudio.clear()
                listAudio.addAll(audio)
                showAudioList()
            }
        }
    }

    /**
     * With no stored playlists it returns early, so playList stays null and showPlayList is never
     * called.
     */
    private fun getAllPlayList() {
        CoroutineScope(Dispatchers.IO).launch {
            val list: List<CreatePlaylistModel> = AppDatabase.getAll()
            if (list.isEmpty()) {
                return@launch
            } else {
                playList = AppDatabase.getAll()
            }
            withContext(Dispatchers.Main) {
                showPlayList()
            }
        }
    }

    /**
     * The settings screen returns no grant map, so the fragment's own permission array is checked
     * again; the outcome then follows the same branches as storagePermissionLauncher.
     */
    private val settingDialogLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (PermissionManager.isPermissions(requireActivity(), permissions)) {
                getAllAudioFile()
                allPermissions()
            } else {
                if (!dialogVisible) {
                    allPermissions()
                }
            }
        }

    private fun openAudioFromList(index: Int) = playAudio(requireContext(), listAudio[index])

    private fun openPlaylist(position: Int) = openPlaylistTracks(requireContext(), allPlaylistAdapter.dataList[position])

    private fun showPlayList() = allPlaylistAdapter.updateData(playList)

    private fun showAudioList() = audioAdapter.loadData(listAudio)

    /** A taken name gets its message; else the playlist is made and its dialog closes. */
    private fun createResult(alreadyExists: Boolean) {
        val message = if (alreadyExists) R.string.playlist_already_created else R.string.playlist_create_successfully
        Toast.makeText(ApplicationGlobal.instance.applicationContext, message, Toast.LENGTH_SHORT).show()
        if (!alreadyExists) {
            firebaseEvent("create_playlist_success")
            alertDialog?.dismiss()
        }
    }
}
