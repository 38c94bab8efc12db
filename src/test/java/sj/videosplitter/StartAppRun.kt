/*
 * Builds each screen the launcher intent leads to and keeps the last one that does not finish
 * itself. It then draws that screen's window into a PNG, using native graphics on the fixed
 * 360x640 dp screen.
 */
package sj.videosplitter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test suite): starts the app as the launcher does,
 * follows the screens it opens, and saves a screenshot of the screen it ends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppRun {

    @Test
    fun startTheApp() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screenClass = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() drives the screen to resumed, so a screen that finishes in onCreate is
            // already finishing by the check below.
            screen = Robolectric.buildActivity(screenClass, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // A finishing screen hands over the intent it started, or null if it started none; a
            // screen that stays open ends the loop.
            intent = if (screen.isFinishing) shadowOf(screen).nextStartedActivity else null
        }
        val root = screen!!.window.decorView
        // Zero width or height, as for a view that was never laid out, makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screenshots/${screen.javaClass.simpleName}.png").absoluteFile
        png.parentFile!!.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${screen.javaClass.name}")
        println("Screenshot: ${png.path}")
    }
}
