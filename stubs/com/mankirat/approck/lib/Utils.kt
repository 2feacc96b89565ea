// Stand-in for the approck helper library (not served here): network check, the shared alert and the store link.
package com.mankirat.approck.lib

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog

object Utils {
    var alertDialog: AlertDialog? = null

    @Suppress("DEPRECATION")
    fun hasInternetConnection(context: Context, callback: (Boolean) -> Unit) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        callback(manager.activeNetworkInfo?.isConnected == true)
    }

    /** Opens [link] when it is set, else the store page of [appId]. */
    fun openPlayStore(activity: Activity, link: String, appId: String) {
        val uri = link.ifBlank { "market://details?id=$appId" }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appId")))
        }
    }
}
