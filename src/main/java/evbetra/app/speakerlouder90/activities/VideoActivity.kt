/*
 * Runs when Next is tapped: clears the is_first_install flag, then picks the next screen. That
 * screen is home when PermissionManager.isPermissions accepts the PERMISSIONS_CAMERA set, and the
 * permission screen otherwise. A free user with the remote-config switch subs_screen on sees the
 * subscription screen first. It is given the product list, the selected_subs value and a callback
 * that opens the chosen screen. finishAffinity then closes this activity and those below it in the
 * task.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import com.mankirat.approck.lib.activity.SubsActivity
import evbetra.app.speakerlouder90.databinding.ActivityVideoBinding
import evbetra.app.speakerlouder90.util.Constants
import evbetra.app.speakerlouder90.util.PermissionManager

/** The intro, shown on a first install only; its button goes on to the screen the splash would open next. */
class VideoActivity : BaseActivity<ActivityVideoBinding>() {
    override var className = "VideoActivity"

    override fun getViewBinding() = ActivityVideoBinding.inflate(layoutInflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.btnNext.setOnClickListener {
            sharedPrefManager.putBoolean("is_first_install", false)
            val nextScreen = if (PermissionManager.isPermissions(this, Constants.Permissions.PERMISSIONS_CAMERA)) {
                HomeActivity::class.java
            } else {
                PermissionActivity::class.java
            }
            if (!isPremium() && firebaseRemoteConfig.getBoolean("subs_screen")) {
                SubsActivity.purchaseModel = inAppSubs?.allProductList
                SubsActivity.selectedSubs = firebaseRemoteConfig.getString("selected_subs")
                SubsActivity.setCallback { startActivity(Intent(this, nextScreen)) }
                startActivity(Intent(this, SubsActivity::class.java).putExtra("from_splash", true))
            } else {
                startActivity(Intent(this, nextScreen))
            }
            finishAffinity()
        }
    }
}
