/*
 * The app's start command (README): Robolectric stands in for the phone. The backend stand-in starts
 * on a free loopback port and the server URL setting points at it, the Application comes up from the
 * manifest, MainActivity is launched from its launcher intent, and a picture of the first screen is
 * written to target/start.png (Robolectric's native graphics).
 */
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import br.com.calvenex.rota.App
import br.com.calvenex.rota.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    @Test
    fun start() = Backend().use { backend ->
        App.prefs.serverUrl = backend.url
        val launch = App.instance.packageManager.getLaunchIntentForPackage(App.instance.packageName)!!
        ActivityScenario.launch<MainActivity>(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { scenario ->
            repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            scenario.onActivity { a ->
                val root = a.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("start: backend stand-in at ${backend.url}; screenshot in target/start.png")
    }
}
