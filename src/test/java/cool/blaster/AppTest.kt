package cool.blaster

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.AccountManager
import cool.blaster.data.storage.StorageModule
import cool.blaster.stubserver.StubServer
import cool.blaster.ui.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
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

    /** Signs the app in as a server user: its session cookie, then the app's own user/profile load. */
    fun signIn(userId: Long) {
        StorageModule.tokenStorage.valueOrNull = "sid=" + state.login(state.user(userId))
        runBlocking { AccountManager.loadUser().first() }
    }

    /** The app's socket of its current session is open on the server (an earlier session's may still be closing). */
    fun socketOpen() = server.connected(StorageModule.tokenStorage.valueOrNull!!.substringAfter("sid="))

    /**
     * Releases the app's shared 600 ms click lock (static and timed by SystemClock, which restarts
     * with each test, so a click taken late in an earlier test or a moment ago would still hold it).
     */
    fun unlockClicks() {
        val lock = (Class.forName("cool.blaster.util.ViewExtensionsKt").getDeclaredField("viewExtClickLock\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>).value!!
        lock.javaClass.getDeclaredField("lockedAt").apply { isAccessible = true }.setLong(lock, 0L)
    }

    /** A tap on a view, past the click lock. */
    fun click(v: View) {
        unlockClicks()
        assertTrue(v.performClick())
        idle()
    }

    /** A finger tap on a list row (RecyclerListView listens to touches, not clicks). */
    fun tapRow(list: RecyclerView, position: Int) {
        unlockClicks()
        list.scrollToPosition(position)
        idle()
        val row = list.layoutManager!!.findViewByPosition(position)!!
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun withText(root: View, text: String) = views(root).first { it is TextView && it.text.toString() == text }

    /** The nearest view, from this one upwards, that takes clicks. */
    fun View.parentForClick(): View {
        var v: View = this
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }

    fun clickableWithText(root: View, text: String): View = withText(root, text).parentForClick()

    /** The positive button of the latest alert. */
    fun confirmAlert() {
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
    }
}
