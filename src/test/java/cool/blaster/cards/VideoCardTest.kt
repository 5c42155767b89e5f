package cool.blaster.cards

import cool.blaster.api.data.Tag
import cool.blaster.app.AccountManager
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.editor.EditorFragment
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import java.io.File

/** A card rendered and uploaded by the app's own WorkManager chain (see runWorkAsOnDevice). */
class VideoCardTest : CardsAppTest() {

    @Before
    fun device() = runWorkAsOnDevice()

    /** C7 (video): the editor's done button renders the video with ffmpeg and uploads it; the card reaches the server. */
    @Test
    fun publishVideo() {
        signIn()
        startApp()
        val video = File.createTempFile("video", ".mp4").apply { writeBytes(synchronized(state) { state.media["seed.mp4"]!! }) }
        val before = synchronized(state) { me.cards.size }
        activity.addFragment(EditorFragment.newInstance(video, CreateCardFragment.TAB_MULTI_VIDEO, false, null, null as Tag?))
        waitUntil("editor") { findFragment<EditorFragment>()?.view != null }
        clickDone()
        waitUntil("video card on the server", 60_000) { synchronized(state) { me.cards.size > before } }
        val card = synchronized(state) { me.cards.last().getAsJsonObject("video") }
        val uploaded = synchronized(state) { state.media[card.getAsJsonObject("files").get("mp4").asString.substringAfterLast('/')]!! }
        // What arrived is ffmpeg's render (a new mp4 with the video's length), not the recorded file.
        assertFalse(uploaded.contentEquals(video.readBytes()))
        assertTrue(card.get("duration").asFloat > 0f)
        waitUntil("pending card replaced") { AccountManager.fakeCards.isEmpty() }
    }
}
