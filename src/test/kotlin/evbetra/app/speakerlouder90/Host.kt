package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.activities.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** The host's set-up that the tests and the start command share. */
object Host {
    val app: ApplicationGlobal get() = RuntimeEnvironment.getApplication() as ApplicationGlobal

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Grants what the system's settings screens grant: display over other apps, and usage access. */
    fun allowOverlay() = ShadowSettings.setCanDrawOverlays(true)

    /** The host grants usage access unless told otherwise. */
    fun usageAccess(allowed: Boolean) = app.getSystemService(AppOpsManager::class.java)!!.setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )

    /** Runs what the main thread has due, and lets virtual time pass by [ms]. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main thread until [done] holds, for work that other threads hand back to it. */
    fun until(timeoutMs: Long = 5_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /** The home screen's tab at [position], once shown. */
    fun tab(home: FragmentActivity, position: Int): Fragment {
        (home as HomeActivity).binding.viewPager.currentItem = position
        idle()
        return home.supportFragmentManager.findFragmentByTag("f$position")!!
    }

    /** The row at [position] of a list, laid out as the screen would. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The dialog on screen, and a press of one of its buttons. */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    /** Moves a slider as the user's finger would. */
    fun slide(bar: SeekBar, to: Int) {
        bar.progress = to
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, to, true)
    }

    /** Idles the main thread until some screen starts another one (coroutines run in real time), and returns its intent. */
    fun awaitStartedActivity(timeoutMs: Long = 15_000): Intent? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** The class name of the next screen that is started, waiting for it as [awaitStartedActivity] does. */
    fun nextScreen(timeoutMs: Long = 15_000) = awaitStartedActivity(timeoutMs)?.component?.className

    inline fun <reified T : Activity> start(intent: Intent = Intent()): T =
        launch(intent.setClassName(app, T::class.java.name)) as T

    /** Creates, starts and resumes the screen [intent] names, as the system would. */
    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }
}

/** A view that the screen holds. */
inline fun <reified T : View> View.find(id: Int): T = findViewById<T>(id)!!
