/*
 * Reports whether a set of permissions is granted and, when it is not and a message is given,
 * shows a rounded dialog that can send the user to this app's system details screen. The map-based
 * check trusts the caller's grant flags, while the array-based check asks the system for each
 * permission. The two callback fields are shared by every caller of the singleton, so they should
 * be set before a check.
 */
package evbetra.app.speakerlouder90.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import evbetra.app.speakerlouder90.R

object PermissionManager {
    /**
     * Runs when the user taps the "not now" button; the dialog then closes with no further action.
     */
    var onCancel: (() -> Unit)? = null
    /**
     * Runs just before the settings dialog is built, so a caller can react to the dialog opening.
     */
    var openPermissionDialog: (() -> Unit)? = null

    fun isPermissions(
        activity: Activity,
        permissionList: Map<String, Boolean>,
        dialogMsg: String? = null,
        permissionSettingLauncher: ActivityResultLauncher<Intent>? = null
    ): Boolean {
        // Only the Boolean values are read; the keys are never passed to the system. An empty map
        // counts as all granted.
        val allPermissionsGranted = permissionList.all { it.value }

        // With no message, a denied result is returned silently and neither callback runs.
        if (!allPermissionsGranted && dialogMsg != null) {
            openPermissionDialog?.invoke()
            openSettingDialog(activity, dialogMsg, permissionSettingLauncher)
        }

        return allPermissionsGranted
    }

    fun isPermissions(
        context: Context,
        permissionList: Array<String>
    ): Boolean {
        val allPermissionsGranted = permissionList.all { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }

        return allPermissionsGranted
    }

    /**
     * With no launcher, the settings button only dismisses the dialog.
     */
    private fun openSettingDialog(activity: Activity, dialogMsg: String, permissionSettingLauncher: ActivityResultLauncher<Intent>? = null) {
        MaterialAlertDialogBuilder(activity, R.style.RoundShapeTheme)
            .setMessage(dialogMsg)
            .setPositiveButton(activity.getString(R.string.settings)) { dialog, _ ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).also {
                    // The "package" scheme with this app's name makes the settings screen open on
                    // this app's own details page.
                    it.data = Uri.fromParts("package", activity.packageName, null)
                    permissionSettingLauncher?.launch(it)
                }
                dialog.dismiss()
            }
            .setNegativeButton(activity.getString(R.string.not_now)) { _, _ ->
                onCancel?.invoke()
            }
            .create()
            .show()
    }
}
