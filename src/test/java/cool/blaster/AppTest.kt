package cool.blaster

import android.os.Looper
import androidx.fragment.app.Fragment
import cool.blaster.stubserver.StubServer
import cool.blaster.ui.MainActivity
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import java.time.Duration

/**
 * Runs the app as Android would (the manifest's Application, then MainActivity) against the
 * replacement server on 127.0.0.1, pointed at by the blaster.server property.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {

    companion object {
        lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            if (!::server.isInitialized) {
                server = StubServer().apply { start() }
                System.setProperty("blaster.server", server.baseUrl())
            }
        }
    }

    val state get() = server.state()

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun startApp(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Runs the main looper, letting 20 ms pass on its clock, then gives background work real time. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    inline fun <reified T : Fragment> findFragment(): T? = activity.supportFragmentManager.fragments
        .flatMap { listOf(it) + it.childFragmentManager.fragments }
        .filterIsInstance<T>().firstOrNull()
}
