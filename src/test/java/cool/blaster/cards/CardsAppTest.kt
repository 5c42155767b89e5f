package cool.blaster.cards

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import cool.blaster.AppTest
import cool.blaster.app.InterviewController
import cool.blaster.app.MultipartVideoController
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.editor.layer.DefaultLayer
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Signs in as a seeded server user (Anna, who has a photo and a video card) with camera and storage granted. */
abstract class CardsAppTest : AppTest() {

    val me get() = state.user(1001)

    fun signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        signIn(me.id)
    }

    /** The editor's done button (a view of its DefaultLayer). */
    fun clickDone() {
        val editor = findFragment<EditorFragment>()!!
        val layers = EditorFragment::class.java.getDeclaredField("layers").apply { isAccessible = true }.get(editor) as List<*>
        val layer = layers.filterIsInstance<DefaultLayer>().first()
        click(DefaultLayer::class.java.getDeclaredField("doneIconView").apply { isAccessible = true }.get(layer) as View)
    }

    /**
     * As on a device: the app runs in its package's process (WorkManager runs work only there) on a
     * validated network. A test using it needs a class (so a JVM under surefire) of its own: the app
     * keeps the first WorkManager it meets in a static lazy.
     */
    fun runWorkAsOnDevice() {
        val app = RuntimeEnvironment.getApplication()
        ShadowApplication.setProcessName(app.applicationInfo.processName)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    /** Recorded parts live in app-wide objects; drop them so the next test starts with none. */
    @After
    fun clearParts() {
        InterviewController.clear()
        MultipartVideoController.clear()
    }
}
