/*
 * Gives every screen a common base. The subclass supplies its view binding, which is created
 * lazily and set as the content view in onCreate, and the shared helpers are read from the
 * application object on each access. onCreate pushes the stored premium flag to the ad helper and
 * then opens two billing connections, one of type IN_APP and one of type SUBS. An answer from
 * either connection recomputes premium from both, stores it, pushes it to the ad helper again and
 * passes it to updatePremium, which subclasses override to refresh their screen.
 */
package evbetra.app.speakerlouder90.activities

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.mankirat.approck.lib.admob.AdMobUtil
import com.mankirat.approck.lib.billing.InAppManager
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.util.Constants

/** Every screen: its view binding as content view, logging, analytics, the app's shared helpers and billing. */
abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {
    abstract var className: String

    abstract fun getViewBinding(): VB

    /**
     * Created on first read, which setContentView in onCreate forces, so subclasses can use
     * binding after super.onCreate.
     */
    val binding: VB by lazy { getViewBinding() }

    private val app get() = ApplicationGlobal.instance
    val sharedPrefManager get() = app.sharedPrefManager
    val permissionManager get() = app.permissionManager
    val systemVol get() = app.systemVolume
    val systemBoost get() = app.systemBoost
    val firebaseRemoteConfig get() = app.firebaseRemoteConfig

    var inAppManager: InAppManager? = null
    var inAppSubs: InAppManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        appRockAds()
        appRockSubs()
    }

    fun log(msg: String, t: Throwable? = null) {
        Log.e(className, msg, t)
        app.firebaseCrashlytics.log("E/$className: $msg")
    }

    fun firebaseEvent(name: String) = app.firebaseAnalytics.logEvent(name, null)

    /** What billing last answered. */
    fun isPremium() = sharedPrefManager.getBoolean(Constants.IS_PREMIUM)

    fun appRockAds() {
        AdMobUtil.isPremium = isPremium()
    }

    /** Connects the in-app and subscription billing; their answer sets the premium state. */
    fun appRockSubs() {
        inAppManager = InAppManager(Constants.Billing.IN_APP, ::onBillingAnswer)
        inAppSubs = InAppManager(Constants.Billing.SUBS, ::onBillingAnswer)
        inAppManager?.setUpBillingClient(this)
        inAppSubs?.setUpBillingClient(this)
    }

    private fun onBillingAnswer() {
        // Premium when either connection reports a purchase; a connection that is still null
        // counts as not purchased.
        val premium = inAppManager?.isPurchased == true || inAppSubs?.isPurchased == true
        sharedPrefManager.putBoolean(Constants.IS_PREMIUM, premium)
        appRockAds()
        updatePremium(premium)
    }

    open fun updatePremium(isEnabled: Boolean) {}
}
