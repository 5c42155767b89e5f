/*
 * Builds a slideshow card end to end. Two seeded photos reach the app through GalleryTest's media
 * provider, the picker sends them to the editor, and the done button hands rendering and upload to
 * WorkManager. runWorkAsOnDevice runs before the test so that work actually executes. The test
 * waits up to 60 s for a new card on the server and checks it carries the template's id.
 */
package cool.blaster.cards

import android.content.Intent
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.CreateCardController
import cool.blaster.app.R
import cool.blaster.push.PushNotification
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.gallery.GalleryPickerFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainTabsView
import cool.blaster.ui.widget.IconView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

/** A slideshow rendered and uploaded by the app's own WorkManager chain (see runWorkAsOnDevice). */
class SlideshowTest : CardsAppTest() {

    /**
     * Runs before the app starts because the app keeps the first WorkManager it meets, so the
     * process name and network must already be set.
     */
    @Before
    fun device() = runWorkAsOnDevice()

    /**
     * C6: the camera loads the server's slideshow templates; the slideshow action opens the picker, whose photos open
     * in the editor, are rendered into the template by ffmpeg and uploaded.
     */
    @Test
    fun slideshowFromPhotos() {
        // Writes img0.png and img1.png to temp files, so the picker expects 2 rows.
        repeat(2) { i -> GalleryTest.photos += File.createTempFile("slide", ".png").apply { writeBytes(synchronized(state) { state.media["img$i.png"]!! }) } }
        Robolectric.setupContentProvider(GalleryTest.Media::class.java, MediaStore.AUTHORITY)
        signIn()
        startApp()
        // Opening the camera loads the server's templates into CreateCardController.slideshows.
        findFragment<MainFragment>()!!.requireView().findViewById<MainTabsView>(R.id.mainTabs).cameraButton.performClick()
        waitUntil("slideshows") { CreateCardController.slideshows.isNotEmpty() }
        val slideshow = CreateCardController.slideshows[0]
        // A push intent with action "slideshow", delivered as a new intent, opens the photo
        // picker.
        controller.newIntent(Intent().putExtra("notification_key", PushNotification("push", action = "slideshow")))
        waitUntil("photos") { findFragment<GalleryPickerFragment>()?.view?.findViewById<RecyclerView>(R.id.listLayout)?.adapter?.itemCount == 2 }
        val picker = findFragment<GalleryPickerFragment>()!!.requireView()
        tapRow(picker.findViewById(R.id.listLayout), 0)
        tapRow(picker.findViewById(R.id.listLayout), 1)
        // The last IconView in the picker confirms the two selected photos.
        click(views(picker).filterIsInstance<IconView>().last())
        waitUntil("editor") { findFragment<EditorFragment>()?.view != null }
        // The editor renders into the template file, so its download is awaited before pressing
        // done.
        waitUntil("template downloaded") { slideshow.cachedFile.length() > 0 }

        // Counts the cards before done, so any later card is taken as the new one.
        val before = synchronized(state) { me.cards.size }
        clickDone()
        waitUntil("slideshow card on the server", 60_000) { synchronized(state) { me.cards.size > before } }
        assertEquals(slideshow.id, synchronized(state) { me.cards.last().get("slideshow_template_id").asLong })
    }
}
