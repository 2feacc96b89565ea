package evbetra.app.speakerlouder90.fragments

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.mankirat.approck.lib.admob.AdMobUtil
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.activities.BaseActivity
import evbetra.app.speakerlouder90.util.Constants
import evbetra.app.speakerlouder90.util.PermissionManager

/** Every tab: logging, analytics, the app's permissions, and the music bars and ad slot they share. */
open class BaseFragment : Fragment() {
    var className: String = this::class.java.simpleName

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        log("allPermissions : $it")
    }

    fun log(msg: String, t: Throwable? = null) {
        Log.e(className, msg, t)
        ApplicationGlobal.instance.firebaseCrashlytics.log("E/$className: $msg")
    }

    fun firebaseEvent(name: String, bundle: Bundle? = null) =
        ApplicationGlobal.instance.firebaseAnalytics.logEvent(name, bundle)

    /** Asks for what is still missing of the app's permissions; nothing when all are held. */
    fun allPermissions() {
        val missing = Constants.Permissions.PERMISSIONS_CAMERA.filterNot {
            PermissionManager.isPermissions(requireContext(), arrayOf(it))
        }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    fun isPremium() = (requireActivity() as BaseActivity<*>).isPremium()

    /** The music-bars picture shows while music plays. */
    protected fun showMusicBars(bars: View?) {
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager? ?: return
        bars?.visibility = if (audioManager.isMusicActive) View.VISIBLE else View.GONE
    }

    /** The native ad slot shows for a free user only. */
    protected fun showAdSlot(adSlot: FrameLayout?, isPremium: Boolean) {
        adSlot ?: return
        adSlot.visibility = if (isPremium) View.GONE else View.VISIBLE
        if (!isPremium) AdMobUtil.showNativeAd(adSlot)
    }
}
