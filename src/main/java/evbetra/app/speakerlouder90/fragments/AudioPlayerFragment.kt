/*
 * Shows the device's audio files and the saved playlists in two lists. Reading audio needs the
 * storage-read permission. On view creation it wires the adapter callbacks and loads playlists
 * from AppDatabase on the IO dispatcher. It then scans audio at once if the permission is already
 * held, or requests it; both result launchers rescan when access is granted. State shared across
 * callbacks includes listAudio, which adapter positions index, and playList, which stays null
 * until the database returns rows. It also includes alertDialog, the dialog currently on screen,
 * and dialogVisible, which decides whether a denial calls allPermissions.
 */
package evbetra.app.speakerlouder90.fragments

import android.Manifest
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import evbetra.app.speakerlouder90.databinding.FragmentAudioPlayerBinding
import evbetra.app.speakerlouder90.models.AudioDetailsModel
import evbetra.app.speakerlouder90.music_player.AudioFileUtil
import evbetra.app.speakerlouder90.music_player.room.AppDatabase
import evbetra.app.speakerlouder90.music_player.room.CreatePlaylistModel
import evbetra.app.speakerlouder90.util.PermissionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioPlayerFragment : BaseFragment() {
    private lateinit var binding: FragmentAudioPlayerBinding
    /**
     * Set to true only by PermissionManager's openPermissionDialog callback; while true, a denied
     * result skips the allPermissions call.
     */
    private var dialogVisible: Boolean = false
    lateinit var audioAdapter:AudioListAdapter
    private lateinit var bottomSheetMusicFragment: BottomSheetMusicFragment
    lateinit var allPlaylistAdapter: AllPlaylistAdapter
    /**
     * Only the latest dialog is kept here, so the create and delete actions dismiss it before
     * building a new one.
     */
    var alertDialog: AlertDialog? = null
    /**
     * The more-option handler treats null and empty alike and shows a toast instead of the bottom
     * sheet.
     */
    var  playList :ArrayList<CreatePlaylistModel>?= null

    /**
     * The same instance is handed to audioAdapter.loadData, so positions reported by the adapter
     * index straight into it.
     */
    var listAudio = ArrayList<AudioDetailsModel>()
    /**
     * Used for the upfront check, the permission request and the recheck after returning from
     * settings.
     */
    private val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        binding = FragmentAudioPlayerBinding.inflate(layoutInflater,container,false)
        firebaseEvent("audio_player_fragment")
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        audioAdapter = AudioListAdapter()
        binding.recyclerAudioPlayer.adapter = audioAdapter
        // The second callback argument is ignored, and playback starts only from inside
        // AdMobUtil.screenOpenCount's completion lambda.
        audioAdapter.setSingleAudioPlayListener { position, _ ->

            AdMobUtil.screenOpenCount(requireActivity()) {
                playAudioAfterAd(this, position)
            }
        }

        // These lambdas are stored on PermissionManager itself, so the most recently created
        // fragment's callbacks are the ones it invokes.
        PermissionManager.openPermissionDialog = {
            dialogVisible = true
        }

        PermissionManager.onCancel = {
            allPermissions()
        }

        allPlaylistAdapter = AllPlaylistAdapter()
        binding.recyclerPlayList.adapter = allPlaylistAdapter
        allPlaylistAdapter.setDeletePlaylist {position->
            alertDialog?.dismiss()
            openDeleteDialog(position)
        }
        allPlaylistAdapter.setSelectPlaylist { position->
            AdMobUtil.screenOpenCount(requireActivity()) {
                showPlaylistAfterAd(this, position)
            }

        }
        getAllPlayList()

        // getAllPlayList runs asynchronously, so a tap that arrives before it finishes still sees
        // playList as null and gets the toast.
        audioAdapter.setMoreOptionListener {position->
            val bundle = Bundle()
            // For example, with two stored playlists and position 3, the sheet receives both
            // playlists and listAudio[3], and the success key is logged with the list's text.
            if (!playList.isNullOrEmpty()){
                bundle.putString("audio_save_into_playlist_success", playList.toString())
                firebaseEvent("audio_save_into_playlist", bundle)
                val clickedItemModel = listAudio[position]
               bottomSheetMusicFragment = BottomSheetMusicFragment(playList!!, clickedItemModel)
                bottomSheetMusicFragment.show(
                    requireActivity().supportFragmentManager,
                    "class"
                )

            }else{
                bundle.putString("audio_save_into_playlist_fail", playList.toString())
                firebaseEvent("audio_save_into_playlist", bundle)
                Toast.makeText(requireActivity(), "Create playlist first", Toast.LENGTH_SHORT).show()

            }
        }
        // When the permission is already held, no request is made; otherwise the result arrives in
        // storagePermissionLauncher.
        if (PermissionManager.isPermissions(requireContext(), permissions)){
            firebaseEvent("get_all_audio_files")
            getAllAudioFile()
            allPermissions()
        }else{
            storagePermissionLauncher.launch(permissions)
        }
        binding.txtCreatePlaylist.setOnClickListener {
            alertDialog?.dismiss()
            openDialogCreatePlaylist()
        }

    }

    private fun getAllAudioFile() {
        // Captured before leaving the main thread, because requireContext throws if the fragment
        // has detached by the time the coroutine runs.
        val context = requireContext()
        CoroutineScope(Dispatchers.IO).launch {
            val allAudioFiles = AudioFileUtil.getAudioList(context, true)

            // Swapped on the main thread, where the list is read; cleared first so a reload after
            // a later grant does not duplicate entries.
            withContext(Dispatchers.Main) {
                listAudio.clear()
                listAudio.addAll(allAudioFiles)
                audioAdapter.loadData(listAudio)
            }
        }
    }

    /**
     * Created as a property initializer so the launcher is registered during construction, as
     * registerForActivityResult requires before the fragment starts.
     */
    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // This overload receives the granted map, the rationale text and the settings
            // launcher. When it returns false, allPermissions runs only if PermissionManager has
            // not signalled that its dialog is showing.
            if (PermissionManager.isPermissions(requireActivity(),
                    it,
                    getString(R.string.storage_permission_msg),
                    settingDialogLauncher
                )
            ) {
                getAllAudioFile()
                allPermissions()
            } else if (!dialogVisible)
                allPermissions()
        }

    /**
     * Returning from the launched activity carries no permission result, so access is checked
     * again with the plain overload.
     */
    private val settingDialogLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {

            if (PermissionManager.isPermissions(requireActivity(), permissions)) {
                getAllAudioFile()
                allPermissions()
            } else if (!dialogVisible)
                allPermissions()
        }

    /**
     * When the first query returns nothing, playList and the list on screen are left as they were.
     * Otherwise the rows are fetched again, assigned on the IO thread, and loaded on Main.
     */
    private fun getAllPlayList() {
        CoroutineScope(Dispatchers.IO).launch{
            if (AppDatabase.getAll().isEmpty()){

            }else{
                playList  = AppDatabase.getAll()
                withContext(Dispatchers.Main){
                    loadPlaylistsInto(this@AudioPlayerFragment)

                }
            }

        }
    }
    /**
     * The position is the one reported by AllPlaylistAdapter and is passed unchanged to
     * deletePlaylistTask on the IO dispatcher.
     */
    private fun openDeleteDialog(position: Int) {

        val dialogBuilder = AlertDialog.Builder(requireContext())

        val binding = DialogDeletePlaylistBinding.inflate(layoutInflater)

        dialogBuilder.setView(binding.root)
        alertDialog = dialogBuilder.create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        alertDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog!!.show()

        binding.txtTitle.text = resources.getString(R.string.delete_playlist)
        binding.txtDoYou.text = resources.getString(R.string.want_to_delete_playlist)

        binding.btnOk.setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch {
                deletePlaylistTask(this@AudioPlayerFragment,
                    position
                )
            }
        }

        binding.btnCancel.setOnClickListener {
            alertDialog?.dismiss()
        }
    }


    /**
     * The name is validated on the UI thread, the save runs on IO, and the outcome toast comes
     * back on Main.
     */
    private fun openDialogCreatePlaylist() {
        val dialogBuilder = AlertDialog.Builder(requireContext())

        val binding = DialogCreatePlaylistBinding.inflate(layoutInflater)

        dialogBuilder.setView(binding.root)
        alertDialog = dialogBuilder.create()
        alertDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog!!.show()

        binding.btnSave.setOnClickListener {

            // The input is trimmed first, so a name of only spaces is rejected like an empty one.
            if (binding.edtCreatePlaylist.text.toString().trim() == "") {
                Toast.makeText(
                    requireActivity(),
                    resources.getString(R.string.fill_Playlist_name), Toast.LENGTH_SHORT
                ).show()
            } else {
                val newPlaylist = binding.edtCreatePlaylist.text.toString().trim()
                // Both timestamps are read from the clock when Save is pressed, so a new playlist
                // starts with its two times equal or a millisecond apart.
                val playlist = CreatePlaylistModel(
                    0, newPlaylist,
                    System.currentTimeMillis(), System.currentTimeMillis()
                )
                CoroutineScope(Dispatchers.IO).launch {
                    // true when a playlist with this name already exists
                    val alreadyExists = savePlaylistTask(playlist, this@AudioPlayerFragment)
                    // Toasts must be shown from the main thread, with the app's context, since the
                    // user may have left the screen by then.
                    withContext(Dispatchers.Main) {
                        if (alreadyExists) {
                            Toast.makeText(
                                ApplicationGlobal.instance,
                                R.string.playlist_already_created,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            firebaseEvent("create_playlist_success")
                            Toast.makeText(
                                ApplicationGlobal.instance,
                                R.string.playlist_create_successfully,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                }
            }
        }
        // Cancelling is logged as a failed creation before the dialog closes.
        binding.btnCancel.setOnClickListener {
            firebaseEvent("create_playlist_fail")
            alertDialog?.dismiss()
        }
    }


}
