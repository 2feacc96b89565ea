/*
 * Small helpers shared by screens: opening the app's store page, sending a support mail,
 * converting sp to pixels and showing a two-button permission prompt.
 */
package evbetra.app.speakerlouder90.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import androidx.appcompat.app.AlertDialog
import evbetra.app.speakerlouder90.R

object CommonMethods {
    /** The app's store page, in the store app when there is one. */
    fun rateUs(activity: Activity) {
        val id = activity.packageName
        // A device without a store app has no handler for the market scheme, so the throw falls
        // through to the same page in the browser.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }

    /** A mail to the support address. */
    fun support(activity: Activity) {
        // SENDTO with a mailto URI limits the choice to mail apps, and the chooser shows the
        // support string as its title.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_mail)))
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.support)))
    }

    /**
     * Example: 14 sp at density 2 and font scale 1.0 gives 28 px; a larger user font scale grows
     * the result.
     */
    fun spToPx(context: Context, sp: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

    /** Asks for a permission that a system screen grants: Allow runs [onAllow], Deny [onDeny]. */
    fun permissionDialog(
        activity: Activity,
        title: String,
        msg: String,
        cancelable: Boolean,
        onAllow: () -> Unit,
        onDeny: () -> Unit,
        allowText: String?,
        denyText: String?
    ) {
        // A null button text falls back to the allow or deny string; when cancelable is true, back
        // or an outside tap closes the dialog without calling either callback.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(cancelable)
            .setPositiveButton(allowText ?: activity.getString(R.string.allow)) { _, _ -> onAllow() }
            .setNegativeButton(denyText ?: activity.getString(R.string.deny)) { _, _ -> onDeny() }
            .show()
    }
}
