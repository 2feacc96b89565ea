package evbetra.app.speakerlouder90

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import evbetra.app.speakerlouder90.activities.StartActivity
import evbetra.app.speakerlouder90.activities.VideoActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app from its launcher intent under Robolectric and follows it from screen to screen, printing each
 * screen's name and saving a picture of it under target/screens. On the intro it presses the button on.
 * -Dgranted=false starts it without the app's permission, so it ends on the permission screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        if (System.getProperty("granted") != "false") Host.grant(Manifest.permission.CAMERA)
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(Host.app, StartActivity::class.java.name)
        var step = 1
        while (intent != null) {
            val activity = Host.launch(intent)
            println("Screen $step: ${activity::class.java.simpleName}")
            Host.idle(500)
            save(activity, "%02d-%s".format(step++, activity::class.java.simpleName))
            if (activity is VideoActivity) activity.binding.btnNext.performClick()
            intent = Host.awaitStartedActivity(if (activity is StartActivity) 15_000 else 1_000)
            if (intent?.component == null && intent != null) {
                println("Stopped at an intent for another app: $intent")
                intent = null
            }
        }
    }

    private fun save(activity: Activity, name: String) {
        val view: View = activity.window.decorView
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved $file")
    }
}
