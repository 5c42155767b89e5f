package cool.blaster.cards

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import cool.blaster.api.data.Tag
import cool.blaster.app.AccountManager
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.editor.layer.DefaultLayer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * Cards rendered and uploaded by the app's own WorkManager chain. Its own class (so its own JVM under
 * surefire): the app keeps the first WorkManager it meets in a static lazy.
 */
class VideoCardTest : CardsAppTest() {

    /** As on a device: the app runs in its package's process (WorkManager runs work only there) on a validated network. */
    @Before
    fun device() {
        val app = RuntimeEnvironment.getApplication()
        ShadowApplication.setProcessName(app.applicationInfo.processName)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    /** C7 (video): the editor's done button renders the video with ffmpeg and uploads it; the card reaches the server. */
    @Test
    fun publishVideo() {
        signIn()
        startApp()
        val video = File.createTempFile("video", ".mp4").apply { writeBytes(synchronized(state) { state.media["seed.mp4"]!! }) }
        val before = synchronized(state) { me.cards.size }
        activity.addFragment(EditorFragment.newInstance(video, CreateCardFragment.TAB_MULTI_VIDEO, false, null, null as Tag?))
        waitUntil("editor") { findFragment<EditorFragment>()?.view != null }
        val layers = EditorFragment::class.java.getDeclaredField("layers").apply { isAccessible = true }.get(findFragment<EditorFragment>()) as List<*>
        click(DefaultLayer::class.java.getDeclaredField("doneIconView").apply { isAccessible = true }.get(layers.filterIsInstance<DefaultLayer>().first()) as View)
        waitUntil("video card on the server", 60_000) { synchronized(state) { me.cards.size > before } }
        val card = synchronized(state) { me.cards.last().getAsJsonObject("video") }
        val uploaded = synchronized(state) { state.media[card.getAsJsonObject("files").get("mp4").asString.substringAfterLast('/')]!! }
        // What arrived is ffmpeg's render (a new mp4 with the video's length), not the recorded file.
        assertFalse(uploaded.contentEquals(video.readBytes()))
        assertTrue(card.get("duration").asFloat > 0f)
        waitUntil("pending card replaced") { AccountManager.fakeCards.isEmpty() }
    }
}
