/*
 * Runs the splash screen: it starts a remote config fetch, seeds a default package list, starts
 * the sound service and then sends the user to the next screen. After a 4 s wait while resumed, it
 * disconnects and clears both billing clients, calls appRockAds, checks connectivity and starts
 * onResumeCall. onResumeCall polls once a second on a background coroutine until a premium user
 * can go on or inAppSubs is non-null, then calls next. next and gotoNext choose VideoActivity,
 * SubsActivity, HomeActivity or PermissionActivity on Main. The shared state is isDelayDone and
 * the companion jobs: onPause cancels the jobs, and onResume restarts them only after the delay is
 * done.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.viewbinding.ViewBinding
import com.google.android.gms.tasks.Task
import com.mankirat.approck.lib.Utils
import com.mankirat.approck.lib.activity.SubsActivity
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.databinding.ActivitySplashBinding
import evbetra.app.speakerlouder90.util.AppMethods
import evbetra.app.speakerlouder90.util.Constants
import evbetra.app.speakerlouder90.util.PermissionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StartActivity : BaseActivity<ActivitySplashBinding>() {

    override var className: String = "SplashActivity"
    /**
     * Stays false until the delayed block runs while resumed, and onDestroy resets it; both
     * polling checks and onResume depend on it.
     */
    private var isDelayDone: Boolean = false

    override fun getViewBinding(): ActivitySplashBinding = ActivitySplashBinding.inflate(layoutInflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        log("onCreate")
        // Stays false until onResumeCall's second job sets it.
        isSplashEnd = false

        firebaseEvent("splash_screen")

        // The fetch result is only logged, and nothing waits for it, so gotoNext reads whichever
        // config values are active at that moment.
        val task: Task<Boolean> = ApplicationGlobal.instance.firebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener { task: Task<Boolean> ->
                log("onCreate : addOnCompleteListener : isSuccessful = " + task.isSuccessful + " : all = " + ApplicationGlobal.instance.firebaseRemoteConfig.all)
            }

        task.addOnSuccessListener { result ->
            log("onCreate : addOnSuccessListener : result = " + result)
        }.addOnFailureListener { e ->
            log("onCreate : addOnFailureListener : message = " + e.message, e)
        }.addOnCanceledListener {
            log("onCreate : addOnCanceledListener")
        }

        // Defaults are written only when the key is missing, so a saved selection is never
        // overwritten.
        if (!sharedPrefManager.contain("selected_packages")) {
            val selectedPackages = ArrayList<String>()
            selectedPackages.add("com.google.android.youtube")
            selectedPackages.add("com.whatsapp")
            selectedPackages.add("com.skype.raider")
            selectedPackages.add("us.zoom.videomeetings")
            selectedPackages.add("com.netflix.mediaclient")
            selectedPackages.add("com.spotify.music")
            sharedPrefManager.putListString("selected_packages", selectedPackages)
        }

        AppMethods.startSoundService(this, systemVol)

        // The 4 s wait runs off the main thread in this screen's scope, which ends when it is
        // destroyed. The rest runs on Main once the screen is resumed, because everything after it
        // touches the UI and the billing objects. isDelayDone is set before onResumeCall so the
        // polling loop can pass its checks.
        lifecycleScope.launch(Dispatchers.IO) {
            delay(4000)
            whenResumed {
                inAppManager?.disconnectConnection()
                inAppManager = null
                inAppSubs?.disconnectConnection()
                inAppSubs = null
                appRockAds()
                isDelayDone = true
                checkNetwork()
                onResumeCall()
            }
        }
    }

    override fun onDestroy() {
        isDelayDone = false
        isSplashEnd = false
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // These jobs run in their own IO scopes rather than lifecycleScope, so they would outlive
        // the pause unless they are cancelled here.
        job?.cancel(null)
        job = null

        jobIsSplashOpen?.cancel(null)
        jobIsSplashOpen = null
    }

    override fun onResume() {
        super.onResume()
        // Before the delay finishes, the delayed block calls onResumeCall itself, so calling it
        // here would start polling too early.
        if (isDelayDone) {
            onResumeCall()
        }
    }

    private fun onResumeCall() {
        job?.cancel(null)
        // Trace: after 1 s, a premium user with no dialog showing goes straight to next(true);
        // otherwise, once inAppSubs is non-null, the loop waits one more second and breaks. A
        // non-premium user whose client is already set reaches next(false) after about 2 s.
        job = CoroutineScope(Dispatchers.IO).launch {
            delay(1000)
            // Poll until premium users can go on, or the subscription client is ready
            while (true) {
                if (isPremium() && isDelayDone) {
                    val alertDialog = Utils.alertDialog
                    if (alertDialog == null || !alertDialog.isShowing) {
                        next(true)
                        return@launch
                    }
                }
                if (inAppSubs != null && isDelayDone) {
                    delay(1000)
                    break
                }
                delay(1000)
            }
            next(isPremium())
        }

        // Cancelling first keeps at most one of each job alive.
        jobIsSplashOpen?.cancel(null)
        jobIsSplashOpen = CoroutineScope(Dispatchers.IO).launch {
            isSplashEnd = true
        }
    }

    private fun checkNetwork() {
        val nextScreen: Class<out BaseActivity<out ViewBinding>?> = if (permission()) {
            HomeActivity::class.java
        } else {
            PermissionActivity::class.java
        }
        val isFirst = sharedPrefManager.getBoolean("is_first_install", true)
        // Online, the callback only dismisses the dialog and calls appRockSubs, and the polling
        // loop does the routing. Offline, it routes at once on Main.
        Utils.hasInternetConnection(this) { isInternet ->
            if (isInternet) {
                // Clearing the dialog matters because the polling loop holds premium users back
                // while Utils.alertDialog is showing.
                Utils.alertDialog?.dismiss()
                Utils.alertDialog = null

                appRockSubs()
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.Main) {
                        gotoNext(isFirst, nextScreen)
                    }
                }
            }
        }
    }

    private suspend fun next(isSubscribed: Boolean) {
        val nextScreen: Class<out BaseActivity<out ViewBinding>?> = if (permission()) {
            HomeActivity::class.java
        } else {
            PermissionActivity::class.java
        }
        val isFirst = sharedPrefManager.getBoolean("is_first_install", true)
        withContext(Dispatchers.Main) {
            // Subscribers skip the subscription screen, but a first install still opens
            // VideoActivity.
            if (isSubscribed) {
                startActivity(Intent(this@StartActivity, if (isFirst) VideoActivity::class.java else nextScreen))
                finishAffinity()
            } else {
                gotoNext(isFirst, nextScreen)
            }
        }
    }

    private fun gotoNext(isFirst: Boolean, nextScreen: Class<out BaseActivity<out ViewBinding>?>?) {
        // Intent choice: if isFirst, VideoActivity; otherwise, if subs_screen is set, SubsActivity
        // with from_splash; otherwise nextScreen.
        val subsScreen = firebaseRemoteConfig.getBoolean("subs_screen")
        // This is null when inAppSubs is null, as on the offline path.
        SubsActivity.purchaseModel = inAppSubs?.allProductList
        SubsActivity.selectedSubs = firebaseRemoteConfig.getString("selected_subs")
        // The callback opens nextScreen from the subscription screen, so it is registered before
        // that screen is started.
        SubsActivity.setCallback {
            startActivity(Intent(this, nextScreen))
        }
        val intent: Intent = if (isFirst) Intent(this@StartActivity, VideoActivity::class.java)
        else if (subsScreen) Intent(this@StartActivity, SubsActivity::class.java)
        else Intent(this@StartActivity, nextScreen)
        if (!isFirst && subsScreen) {
            intent.putExtra("from_splash", true)
        }
        startActivity(intent)
        // finishAffinity removes the splash from the back stack, so Back cannot return to it.
        finishAffinity()
    }

    private fun permission(): Boolean {
        // Selects HomeActivity when camera permissions are granted and PermissionActivity
        // otherwise.
        return PermissionManager.isPermissions(this, Constants.Permissions.PERMISSIONS_CAMERA)
    }

    companion object {
        var isSplashEnd: Boolean = false
        var isTabCountEnable: Boolean = false
        /**
         * Kept in the companion, so every instance shares these jobs, and onPause can cancel jobs
         * that an earlier resume started.
         */
        private var job: Job? = null
        private var jobIsSplashOpen: Job? = null
    }
}
