/*
 * Shows a settings screen where the user picks the maximum boost, restores purchases, contacts
 * support and turns a floating widget on or off. The widget switch and the exclude-apps entry both
 * need overlay and usage-access permissions. When either is missing, a permission bottom sheet
 * opens, and its choices launch system settings through two result launchers. Those launchers
 * bring the screen back in sync when the user returns, and onResume does the same through
 * updateFloatingWidget. A banner ad is loaded in onCreate and follows the activity's pause, resume
 * and destroy.
 */
package evbetra.app.speakerlouder90.activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.mankirat.approck.lib.admob.AdMobUtil
import evbetra.app.reloudly.bottomsheet.PermissionBottomSheet
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.databinding.ActivitySettingBinding
import evbetra.app.speakerlouder90.util.AppMethods
import evbetra.app.speakerlouder90.util.CommonMethods
import evbetra.app.speakerlouder90.util.SpanModel
import evbetra.app.speakerlouder90.util.setSpanText

class SettingActivity : BaseActivity<ActivitySettingBinding>() {

    override var className = "SettingActivity"
    private var adviewBanner: AdView? = null
    private var bottomSheet: PermissionBottomSheet? = null

    /**
     * Returning from overlay settings only refreshes the sheet's permission marks and leaves it
     * open, so the user can still grant usage access.
     */
    private val overlayPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            bottomSheet?.updatePermissionSign()
        }

    /**
     * Returning from usage-access settings closes the sheet and recomputes the switch from the
     * current permissions, preference and service state.
     */
    private val usageAccessPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            bottomSheet?.dismiss()
            updateFloatingWidget()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        log("onCreate")

        setTextMax()

        binding.btnBack.setOnClickListener {
            log("btnBack.setOnClickListener")
            onBackPressed()
        }

        binding.tvExclude.setOnClickListener {
            // The app list opens only when both permissions are granted; otherwise the sheet asks
            // for the missing ones.
            if (permissionManager.checkOverlayPermission(this) &&
                permissionManager.checkUsageAccess(this)
            ) {
                startActivity(Intent(this, AppsListActivity::class.java))
            } else {
                openBottomSheet()
            }
        }

        binding.tvMaxBoost.setOnClickListener {
            log("tvMaxBoost.setOnClickListener")

            AdMobUtil.buttonClickCount(this@SettingActivity) {
                val listStr = arrayOf(
                    "110%",
                    "120%",
                    "130%",
                    "140%",
                    "150%",
                    "160%",
                    "170%",
                    "180%",
                    "190%",
                    getString(R.string.max)
                )

                // maxBoost is stored as the boost above 100%, in steps of 10
                var index = (systemBoost.maxBoost / 10) - 1

                val builder = AlertDialog.Builder(this)
                    .setTitle(resources.getString(R.string.maximum_allowed_boost))

                // The checked item comes from index. A stored maxBoost of 50 gives 50/10-1 = 4,
                // which is "150%". A value of 100 gives 9, the Max entry, and 0 gives -1, which
                // checks no item. Picking "130%" stores 130-100 = 30, and picking Max stores 100.
                builder.setSingleChoiceItems(listStr, index) { dialogInterface, i ->
                    index = i
                    systemBoost.maxBoost = if (index == listStr.size - 1) 200 - 100
                    else Integer.parseInt(listStr[index].replace("%", "")) - 100
                    setTextMax()
                    dialogInterface.dismiss()
                    // buttonClickCount is called again after a choice is made, this time with no
                    // follow-up action, besides the call that gated opening the dialog.
                    AdMobUtil.buttonClickCount(this@SettingActivity)
                }

                    .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                    }.create().show()
            }

        }

        binding.tvRestore.setOnClickListener {
            log("tvRestore.setOnClickListener")

            firebaseEvent("restore_purchase")
            // Restore works by tearing down the current billing connection and setting it up
            // again. Both calls are skipped when inAppSubs is null.
            inAppSubs?.disconnectConnection()
            inAppSubs?.setUpBillingClient(this)

        }

        binding.tvSupport.setOnClickListener {
            log("tvSupport.setOnClickListener")

            AdMobUtil.buttonClickCount(this@SettingActivity) {
                CommonMethods.support(this)
            }

        }

        binding.switchFloating.setOnCheckedChangeListener { _, isChecked ->
            if (permissionManager.checkOverlayPermission(this) &&
                permissionManager.checkUsageAccess(this)
            ) {
                // The preference is written only while both permissions are granted, and the
                // switch keeps the user's choice. The service is started only when switching on.
                sharedPrefManager.putBoolean("floating_widget_state", isChecked)
                if (isChecked) AppMethods.startSoundService(this, systemVol)
                firebaseEvent("allow_permission_to_float")
            } else {
                // updateFloatingWidget forces the switch off here, which runs this listener again
                // with false. That nested call also lands in this branch, so openBottomSheet can
                // be reached twice and relies on its isShowing guard.
                updateFloatingWidget()
                openBottomSheet()
            }
        }

        // Action 1 opens this app's overlay-permission page and action 2 the usage-access
        // settings. The sheet is built after the listeners are set, but before any of them can
        // run.
        bottomSheet = PermissionBottomSheet({
            if (it == 1) {
                val i = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                overlayPermissionLauncher.launch(i)
            } else if (it == 2) {
                val i = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                usageAccessPermissionLauncher.launch(i)
            }
        }, context = this)

        AdMobUtil.screenOpenCount(this@SettingActivity)

        adviewBanner = AdMobUtil.loadBanner(binding.flAdMob, AdSize.BANNER)

    }

    override fun onDestroy() {
        log("onDestroy")
        // The ad view is destroyed or paused before the superclass call, and resumed after it in
        // onResume.
        adviewBanner?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        log("onPause")
        adviewBanner?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adviewBanner?.resume()

        updateFloatingWidget()

    }

    override fun getViewBinding(): ActivitySettingBinding {
        return ActivitySettingBinding.inflate(layoutInflater)
    }

    fun setTextMax() {
        log("setTextMax")
        // The stored value counts only the boost above 100, so 100 is added back. For example, 50
        // shows "150%", and 200 shows the Max string instead of a number.
        val maxBoost = systemBoost.maxBoost + 100
        val size = CommonMethods.spToPx(this@SettingActivity, 14.0f)
        val maxText = if (maxBoost == 200) getString(R.string.max)
        else String.format("%s%s", maxBoost.toString(), "%")
        binding.tvMaxBoost.setSpanText(
            SpanModel(
                getString(R.string.maximum_allowed_boost),
                style = Typeface.BOLD
            ),
            SpanModel(System.lineSeparator()),
            SpanModel(maxText, size = size, style = Typeface.NORMAL),
        )
    }

    private fun updateFloatingWidget() {
        log("updateFloatingWidget")
        // The switch is on only when both permissions are granted, the saved preference is true
        // (it defaults to true) and the sound service is running. A change made here also runs the
        // switch's checked-change listener.
        binding.switchFloating.isChecked =
            permissionManager.checkOverlayPermission(this) &&
                    permissionManager.checkUsageAccess(this) &&
                    sharedPrefManager.getBoolean("floating_widget_state", true) &&
                    AppMethods.isSoundServiceRunning(this@SettingActivity)
    }

    private fun openBottomSheet() {
        // The early return stops a second call, such as one from the nested switch listener, from
        // showing the sheet again. The transparent background is set before each show.
        if (bottomSheet?.isShowing == true) {
            return
        }
        bottomSheet?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bottomSheet?.show()
    }
}
