package evbetra.app.speakerlouder90.activities

import android.content.Context
import android.content.Intent
import evbetra.app.speakerlouder90.models.InstalledApp

/** The apps that have a launcher, other than this one; those in [selected] are checked. */
fun getAllInstalledApps(context: Context, selected: List<String>): List<InstalledApp> {
    val pm = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(launcher, 0)
        .map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .filter { it.packageName != context.packageName }
        .map { InstalledApp(it.loadLabel(pm).toString(), it.packageName, it.packageName in selected) }
}
