/*
 * Builds the home screen, where a tabbed ViewPager2 holds five fragments and buttons lead to
 * subscription, settings, audio recording, a promo link and a floating-bubble toggle. The bubble
 * state lives in isChecked and the shared preference "floating_widget_state". floatingBubble and
 * permissionCallback change that state, and updateFloatingWidget recomputes it from permissions,
 * the preference and the running service. setUpExitDialog must run in onCreate before
 * onBackPressed can show anything. Volume keys, focus changes and premium updates are forwarded to
 * the same fragment instances that were handed to the pager adapter.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mankirat.approck.lib.Utils
import com.mankirat.approck.lib.activity.SubsActivity
import com.mankirat.approck.lib.admob.AdMobUtil
import evbetra.app.reloudly.fragments.AudioPlayerFragmentNew
import evbetra.app.reloudly.fragments.SpeakerCleanFragmentNew
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.HomeViewPagerAdapter
import evbetra.app.speakerlouder90.databinding.ActivityHomeBinding
import evbetra.app.speakerlouder90.databinding.LayoutExitBinding
import evbetra.app.speakerlouder90.fragments.BoostFragment
import evbetra.app.speakerlouder90.fragments.EqFragment
import evbetra.app.speakerlouder90.fragments.MusicFragment
import evbetra.app.speakerlouder90.util.AppMethods
import evbetra.app.speakerlouder90.util.CommonMethods
import evbetra.app.speakerlouder90.util.PermissionManagerOld

class HomeActivity : BaseActivity<ActivityHomeBinding>() {

    override var className = "HomeActivity"
    /**
     * These instances are created once and kept for the activity's lifetime, so onKeyDown,
     * onWindowFocusChanged and updatePremium reach the very fragments passed to
     * viewPagerAdapter.setData.
     */
    private val boostFragment by lazy { BoostFragment() }
    private val eqFragment by lazy { EqFragment() }
    private val musicFragment by lazy { MusicFragment() }
    private val cleanerFragment by lazy { SpeakerCleanFragmentNew() }
    private val audioPlayerFragment by lazy { AudioPlayerFragmentNew() }
    private val viewPagerAdapter by lazy { HomeViewPagerAdapter(this) }

    /**
     * Inflated with no parent and reused in two places: as the exit dialog's view and as the ad
     * container that updatePremium shows or hides. Because it is lazy, an updatePremium call that
     * comes before setUpExitDialog still inflates it.
     */
    private val exitBinding by lazy {
        LayoutExitBinding.inflate(
            layoutInflater,
            null,
            false
        )
    }

    private var exitDialog: AlertDialog? = null
    private var nativeAdExit: NativeAd? = null
    /**
     * Holds whether the floating widget counts as on. floatingBubble flips it, and
     * updateFloatingWidget overwrites it on every refresh.
     */
    private var isChecked = false

    override fun getViewBinding() = ActivityHomeBinding.inflate(layoutInflater)

    /**
     * A back press never finishes the activity directly. Only the dialog's positive button calls
     * the default back behaviour.
     */
    override fun onBackPressed() {
        log("onBackPressed")
        exitDialog?.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate")
        firebaseEvent("splash_screen")

        val listFragment = arrayListOf(
            this.boostFragment,
            this.eqFragment,
            this.musicFragment,
            this.audioPlayerFragment,
            this.cleanerFragment,
        )
        // Titles are indexed by tab position, so their order must match listFragment. For example,
        // position 2 gives the music title for musicFragment.
        val listFragmentTitle: Array<String> = arrayOf(
            getString(R.string.booster),
            getString(R.string.equalizer),
            getString(R.string.music),
            getString(R.string.audio_player),
            getString(R.string.cleaner)
        )
        // The adapter gets its data and is set on the pager before TabLayoutMediator.attach, which
        // needs the pager to already have an adapter.
        this.viewPagerAdapter.setData(listFragment)
        this.binding.viewPager.adapter = this.viewPagerAdapter
        TabLayoutMediator(
            this.binding.tabLayout,
            this.binding.viewPager
        ) { tab, position ->
            setTabTitle(listFragmentTitle, tab, position)
        }.attach()
        // With the limit equal to the page count (5), the pages stay created when scrolled away.
        // That keeps the fragment calls made from this activity pointed at fragments that still
        // have views.
        this.binding.viewPager.offscreenPageLimit = listFragment.size

        // This callback only logs the selected position. showAd is never changed from false.
        this.binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            var showAd = false
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                log("onPageSelected : position = $position : showAd = $showAd")
            }
        })

        this.binding.btnFloatingBubble.setOnClickListener {
            onFloatingBubbleClick(it)
        }

        this.binding.btnRemoveAds.setOnClickListener {
            onSubsClick(it)
        }

        this.binding.btnSetting.setOnClickListener {
            onSettingClick(it)
        }

        this.binding.btnRecordAudio.setOnClickListener {
            onRecordAudioClick(it)
        }

        AdMobUtil.showInterstitialSplash(this)

        setUpExitDialog()

        Glide.with(this.binding.ivCrossPromo)
            .load(R.drawable.animated_gif_yellow)
            .apply(RequestOptions().centerCrop())
            .into(this.binding.ivCrossPromo)

        this.binding.ivCrossPromo.setOnClickListener {
            firebaseEvent("click_promo_button")
            // Both remote-config values are read when the promo is clicked, not cached at startup.
            val link = ApplicationGlobal.instance.firebaseRemoteConfig.getString("floating_button_link")
            val appId = ApplicationGlobal.instance.firebaseRemoteConfig.getString("app_id")
            Utils.openPlayStore(this, link, appId)
        }
    }

    private fun setTabTitle(title: Array<String>, tab: TabLayout.Tab, position: Int) {
        tab.text = title[position]
    }

    private fun onFloatingBubbleClick(view: View){
        floatingBubble()
    }

    private fun onSubsClick(view: View){
        // SubsActivity receives its data through static fields, so they must be set before
        // startActivity. purchaseModel becomes null when inAppSubs is null.
        SubsActivity.purchaseModel = inAppSubs?.allProductList
        SubsActivity.selectedSubs = firebaseRemoteConfig.getString("selected_subs")
        startActivity(Intent(this, SubsActivity::class.java))
    }

    private fun onSettingClick(view: View){
        startActivity(Intent(this, SettingActivity::class.java))
    }

    private fun onRecordAudioClick(view: View){
        startActivity(Intent(this, RecordAudioActivity::class.java))
    }

    /**
     * The native ad is requested once into the dialog's container. Because the dialog is not
     * cancelable, only its three buttons close it.
     */
    private fun setUpExitDialog() {
        log("setUpExitDialog")
        AdMobUtil.showNativeAd(exitBinding.flAdMob)
        exitDialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(getString(R.string.exit_msg))
            .setPositiveButton(getString(R.string.yes)) {_,_ ->
                super.onBackPressed()
            }
            .setNegativeButton(getString(R.string.no), null)
            .setNeutralButton(getString(R.string.rate_us)) { _,_ ->
                CommonMethods.rateUs(this)
            }
            .setView(exitBinding.root)
            .create()
    }

    // 101 = overlay permission, 102 = usage access
    private val permissionCallback = object : PermissionManagerOld.PermissionCallback{
        // Under code 101, overlay was granted, so usage access is requested next. If that call
        // returns true, the service restarts right away; otherwise the 102 branch finishes the job
        // when its result arrives.
        override fun onRequestPermissionsResult(requestCode: Int, grantResult: Boolean) {
            log("onRequestPermissionsResult : requestCode = $requestCode : grantResult = $grantResult")
            when(requestCode){
                101 ->{
                    if (grantResult){
                        if (permissionManager.requestUsageAccess(this@HomeActivity, getString(
                                R.string.pm_usage_access), 102,this)) {
                            AppMethods.restartService(this@HomeActivity, systemVol)
                            updateFloatingWidget()
                        }
                    }
                }
                102 ->{
                    if (grantResult){
                        AppMethods.restartService(this@HomeActivity, systemVol)
                        updateFloatingWidget()
                    }
                }
            }
        }
    }

    /**
     * The toggle applies only when both permission requests return true. Otherwise a request is
     * left pending, and permissionCallback handles its result. For example, with both granted and
     * isChecked false, the state becomes true, the preference stores true and the sound service
     * starts. Toggling off stores false, but no stop call is made here. updateFloatingWidget runs
     * on every path.
     */
    private fun floatingBubble() {
        if (permissionManager.requestOverlayPermission(this, getString(R.string.pm_overlay),
                101, permissionCallback)) {
            if (permissionManager.requestUsageAccess(this, getString(R.string.pm_usage_access),
                    102, permissionCallback)) {
                isChecked = !isChecked
                sharedPrefManager.putBoolean("floating_widget_state", isChecked)
                if (isChecked) {
                    AppMethods.startSoundService(this, systemVol)
                }
                firebaseEvent("allow_permission_to_float")
            }
        }
        updateFloatingWidget()
    }

    private fun updateFloatingWidget() {
        log("updateFloatingWidget")
        // All four checks must pass, and the preference defaults to true when absent. For example,
        // with both permissions granted and no stored preference but the service not running, the
        // result is false and the grey icon shows.
        isChecked = permissionManager.checkOverlayPermission(this) &&
                permissionManager.checkUsageAccess(this) &&
                sharedPrefManager.getBoolean("floating_widget_state", true) &&
                AppMethods.isSoundServiceRunning(this)
        // Only true is written back. A false result here, such as one caused by a revoked
        // permission, never overwrites the user's stored choice.
        if (isChecked) {
            sharedPrefManager.putBoolean("floating_widget_state", isChecked)
            binding.btnFloatingBubble.setIconResource(R.drawable.app_icon)
        } else {
            binding.btnFloatingBubble.setIconResource(R.drawable.app_icon_grey)
        }
    }

    /**
     * Returning true consumes the volume keys, so the volume change comes only from systemVol. The
     * boost fragment is then refreshed to show the new level.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        log("onKeyDown : keyCode = $keyCode")
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                systemVol.increaseVolume()
                boostFragment.updateVolume()
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                systemVol.decreaseVolume()
                boostFragment.updateVolume()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()
        updateFloatingWidget()
        // This handles returning to the screen with overlay granted but usage access still
        // missing. In that case usage access is requested again, and the isChecked just recomputed
        // by updateFloatingWidget is stored.
        if (permissionManager.checkOverlayPermission(this)
            && !permissionManager.checkUsageAccess(this)
        ) {
            if (permissionManager.requestUsageAccess(this, getString(
                    R.string.pm_usage_access), 102, permissionCallback)) {
                sharedPrefManager.putBoolean("floating_widget_state", isChecked)
                if (isChecked) {
                    AppMethods.startSoundService(this, systemVol)
                }
                firebaseEvent("allow_permission_to_float")
            }
        }
    }
    /**
     * Runs on both gaining and losing focus, refreshing the music bars of the boost and equalizer
     * fragments each time.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        boostFragment.updateMusicBars()
        eqFragment.updateMusicBars()
    }

    override fun updatePremium(isEnabled: Boolean) {
        log("updatePremium : isEnabled = $isEnabled")
        if (isEnabled){
            // INVISIBLE keeps the button's layout space, while the exit-dialog ad container is
            // removed entirely with GONE.
            binding.btnRemoveAds.visibility = View.INVISIBLE
            exitBinding.flAdMob.visibility = View.GONE
        } else {
            binding.btnRemoveAds.visibility = View.VISIBLE
            exitBinding.flAdMob.visibility = View.VISIBLE
        }

        // Only three of the five fragments receive the premium state; the audio player and cleaner
        // fragments are not told.
        boostFragment.updatePremium(isEnabled)
        eqFragment.updatePremium(isEnabled)
        musicFragment.updatePremium(isEnabled)
    }

}
