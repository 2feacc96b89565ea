/*
 * Gates entry to HomeActivity behind the permission set in
 * Constants.Permissions.PERMISSIONS_CAMERA. The Allow button calls permission(), which either
 * moves on or launches the system request. The request result and the return from the settings
 * screen both recheck through PermissionManager and call permission() again when the check passes.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.databinding.ActivityPermissionBinding
import evbetra.app.speakerlouder90.util.Constants
import evbetra.app.speakerlouder90.util.PermissionManager

class PermissionActivity : BaseActivity<ActivityPermissionBinding>() {
    override var className: String = "PermissionActivity"

    /**
     * Registered as a property initializer so it exists before the activity starts; the lambda
     * reads settingDialogLauncher only when a result arrives, by which time both launchers are
     * initialized.
     */
    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->
            if (PermissionManager.isPermissions(
                    this@PermissionActivity, map,
                    getString(R.string.storage_permission_msg), settingDialogLauncher
                )
            ) permission()
        }

    private val settingDialogLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (PermissionManager.isPermissions(
                    this,
                    Constants.Permissions.PERMISSIONS_CAMERA
                )
            ) permission()
        }

    override fun getViewBinding(): ActivityPermissionBinding =
        ActivityPermissionBinding.inflate(layoutInflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.toolbar.title = getString(R.string.app_name)

        /* other views click listeners */
        binding.run {
            btnAllow.setOnClickListener { permission() }
            btnExit.setOnClickListener { finishAffinity() }
        }
    }

    private fun permission() {
        // Rechecks on every call, so a retry from either callback ends in goNext once granted.
        if (PermissionManager.isPermissions(this, Constants.Permissions.PERMISSIONS_CAMERA)) goNext()
        else storagePermissionLauncher.launch(Constants.Permissions.PERMISSIONS_CAMERA)
    }
    private fun goNext() {
        // finishAffinity closes this and the activities beneath it in the task, so Back cannot
        // return here.
        startActivity(Intent(this, HomeActivity::class.java))
        finishAffinity()
    }
}
