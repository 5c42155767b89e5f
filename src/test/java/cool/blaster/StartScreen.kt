package cool.blaster

import android.graphics.Bitmap
import android.graphics.Canvas
import cool.blaster.ui.main.MainFragment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the app against the replacement server, waits for its first
 * screen and saves it as a PNG (the blaster.screenshot property, target/screenshot.png by default).
 * Not part of the test run (its name is not a test class name).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen : AppTest() {

    @Test
    fun startAndSaveScreenshot() {
        startApp()
        assertNotNull(findFragment<MainFragment>())
        waitUntil("guest session") { state.sessions.isNotEmpty() }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("blaster.screenshot") ?: "target/screenshot.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot saved: $file")
    }
}
