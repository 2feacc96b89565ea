/*
 * Checks and requests runtime permissions and three special accesses (notification listener, draw
 * over other apps, usage stats) for an activity or fragment. Each check reads the current state
 * from the system. Each request method returns true at once when access is already held. Otherwise
 * it starts the system prompt or a settings screen and returns false, so the real outcome arrives
 * later through onRequestPermissionsResult, onActivityResult or the PermissionCallback. A denied
 * runtime check can also show a dialog pointing to the app's settings page.
 */
package evbetra.app.speakerlouder90.util

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import evbetra.app.speakerlouder90.R

/**
 * Holds no state, so one instance can serve any number of activities.
 */
class PermissionManagerOld {
    private fun checkPermission(context: Context, permissionName: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The dialog is skipped as soon as any permission in the list should show a rationale. It
     * appears only when none of them do, so that case is left to the caller.
     */
    private fun openSettingDialog(activity: Activity, msg: String, permissions: Array<String>) {
        for (p in permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                return
            }
        }

        AlertDialog.Builder(activity)
            .setMessage(msg)
            .setPositiveButton(activity.getString(R.string.settings)) { dialog, _ ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).also {
                    it.data = Uri.fromParts("package", activity.packageName, null)
                    activity.startActivity(it)
                }
                dialog.dismiss()
            }
            .setNegativeButton(activity.getString(R.string.not_now), null)
            .create()
            .show()
    }

    /**
     * Looks for this service's flattened component name as a substring of the secure setting, and
     * a null setting counts as not enabled.
     */
    fun checkNotificationListen(context: Context, serviceClass: Class<*>): Boolean {
        val cn = ComponentName(context, serviceClass)
        val flat = Settings.Secure.getString(context.contentResolver,
            "enabled_notification_listeners")
        return flat != null && flat.contains(cn.flattenToString())
    }

    /**
     * This call needs API level 23 or higher.
     */
    fun checkOverlayPermission(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    /**
     * Checks if all the permissions are granted.
     */
    fun checkPermissions(
            activity: Activity,
            permissionList: Array<String>,
            msg: String = "",
            showDialog: Boolean = true
    ): Boolean {
        // Every permission is checked without stopping early; one denial is enough to make the
        // result false.
        var isGranted = true

        for (permission in permissionList) {
            if (!checkPermission(activity, permission)) {
                isGranted = false
            }
        }

        if (!isGranted && showDialog) {
            // we can show the required permission dialog
            openSettingDialog(activity, msg, permissionList)
        }
        return isGranted
    }

    /**
     * Reads the usage-stats app op for this app's own uid. A missing AppOpsManager leaves mode
     * null, which is not MODE_ALLOWED, so the result is false.
     */
    fun checkUsageAccess(context: Context): Boolean {
        return try {
            val packageManager = context.packageManager
            val applicationInfo =
                packageManager.getApplicationInfo(context.packageName, 0)
            val appOpsManager =
                context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOpsManager?.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName
                )
            } else {
                appOpsManager?.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName
                )
            }
            mode == AppOpsManager.MODE_ALLOWED
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * If access is missing, a dialog is shown whose actions either open the notification listener
     * settings for a result under requestCode or report false to permissionCallback. The return
     * value is only the state before the dialog.
     */
    fun requestNotificationListen(
            activity: Activity,
            msg: String,
            requestCode: Int,
            serviceClass: Class<*>,
            permissionCallback: PermissionCallback
    ): Boolean {
        val alreadyGranted = checkNotificationListen(activity, serviceClass)
        if (!alreadyGranted) {
            CommonMethods.permissionDialog(
                    activity,
                    activity.getString(R.string.notification_permission),
                    msg,
                    false,
                    {
                        activity.startActivityForResult(
                            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                            requestCode
                        )
                    },
                    {
                        permissionCallback.onRequestPermissionsResult(requestCode, false)
                    },
                    null,
                    null
            )
        }
        return alreadyGranted
    }

    fun requestOverlayPermission(
            activity: Activity,
            msg: String,
            requestCode: Int,
            permissionCallback: PermissionCallback
    ): Boolean {
        val alreadyGranted = checkOverlayPermission(activity)
        // Below API 23 no dialog is shown and the plain check result is returned.
        if (!alreadyGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CommonMethods.permissionDialog(
                    activity,
                    activity.getString(R.string.window_over_others),
                    msg,
                    false,
                    {
                        activity.startActivityForResult(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.packageName)
                            ),
                            requestCode
                        )
                    },
                    {
                        permissionCallback.onRequestPermissionsResult(requestCode, false)
                    },
                    null,
                    null
            )
        }
        return alreadyGranted
    }

    /**
     * Checks for the permission, and asks the user for the permission. If the permission is
     * already granted, this will return true.
     *
     * @param context               `Activity` instance.
     * @param permissionList        List of permissions you need to check, if already granted.
     * @param requestCode           Request code to uniquely identify this check, when the system returns
     * the result.
     */
    fun requestPermissions(
            context: Activity,
            permissionList: Array<String>?,
            requestCode: Int?
    ): Boolean {
        // Becomes true only when there is nothing to ask for. When a request is sent, false is
        // returned and the answer comes to the activity's onRequestPermissionsResult with the same
        // code.
        var isGranted = false

        val missingPermissions = ArrayList<String>()

        // A null list leaves nothing missing, so the method returns true without asking.
        if (permissionList != null) {
            for (permission in permissionList) {
                if (!checkPermission(context, permission)) {
                    missingPermissions.add(permission)
                }
            }
        }

        // Only the denied permissions are requested. For example, with camera granted and
        // microphone denied, only microphone is sent. Below API 23 the result is true even if
        // permissions are missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                context,
                missingPermissions.toTypedArray(),
                requestCode ?: 0
            )
        } else {
            isGranted = true
        }
        return isGranted
    }

    /**
     * Checks for the permission, and asks the user for the permission. If the permission is
     * already granted, this will return true.
     *
     * @param context               `Activity` instance.
     * @param permissionList        List of permissions you need to check, if already granted.
     * @param requestCode           Request code to uniquely identify this check, when the system returns
     * the result.
     */
    fun requestPermissions(
            context: Activity,
            fragment: Fragment,
            permissionList: Array<String>,
            requestCode: Int
    ): Boolean {
        var isGranted = false

        val missingPermissions = ArrayList<String>()

        for (permission in permissionList) {
            if (!checkPermission(context, permission)) {
                missingPermissions.add(permission)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && missingPermissions.isNotEmpty()) {
            // The request goes through the fragment, so its own onRequestPermissionsResult gets
            // the answer. The granted state is still read from the activity context.
            fragment.requestPermissions(missingPermissions.toTypedArray(), requestCode)
        } else {
            isGranted = true
        }
        return isGranted
    }

    fun requestUsageAccess(
            activity: Activity,
            msg: String,
            requestCode: Int,
            permissionCallback: PermissionCallback
    ): Boolean {
        // Works like the notification listener request, but its settings action opens the usage
        // access screen.
        val alreadyGranted = checkUsageAccess(activity)
        if (!alreadyGranted) {
            CommonMethods.permissionDialog(
                    activity,
                    activity.getString(R.string.uses_access_permission),
                    msg,
                    false,
                    {
                        activity.startActivityForResult(
                            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                            requestCode
                        )
                    },
                    {
                        permissionCallback.onRequestPermissionsResult(requestCode, false)
                    },
                    null,
                    null
            )
        }
        return alreadyGranted
    }

    /**
     * Receives false with the request code when the user declines a special access dialog. A grant
     * is not reported here and has to be checked again after the settings screen returns.
     */
    interface PermissionCallback {
        fun onRequestPermissionsResult(requestCode: Int, grantResult: Boolean)
    }
}
