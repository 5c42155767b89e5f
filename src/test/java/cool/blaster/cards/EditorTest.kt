package cool.blaster.cards

import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import com.facebook.spectrum.image.ImageSize
import cool.blaster.api.method.UploadPhoto
import cool.blaster.app.AccountManager
import cool.blaster.app.MediaController
import cool.blaster.app.R
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.editor.EditorFragment
import org.junit.Assert.*
import org.junit.Test
import java.io.File

class EditorTest : CardsAppTest() {

    private fun photo(): Uri = Uri.fromFile(File.createTempFile("photo", ".png").apply {
        writeBytes(synchronized(state) { state.media["img0.png"]!! })
    })

    private fun openEditor(fragment: Fragment) {
        activity.addFragment(fragment)
        waitUntil("editor") { findFragment<EditorFragment>()?.view != null }
    }

    /** C3 + C7: the photo tab is open for a user with a video card; a bio on a gradient is published as a photo card. */
    @Test
    fun publishPhotoBio() {
        signIn()
        startApp()
        activity.addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_PHOTO))
        waitUntil("camera") { findFragment<CreateCardFragment>()?.view != null }
        val camera = findFragment<CreateCardFragment>()!!.requireView()
        assertTrue(camera.findViewById<View>(R.id.recordButton).isEnabled)
        assertNotEquals(View.VISIBLE, camera.findViewById<View>(R.id.photoPermissions).visibility)

        // The shutter (camera device) hands its photo to the editor as openPreview does.
        openEditor(EditorFragment.newInstancePhotoBio(photo(), false, EditorFragment.TextInfo("Hello from the bio", 3)))
        clickDone()
        // The bio became a pending card queued for UploadWorker; its network constraint is not met under
        // Robolectric, so the worker's photo path is run here as doWork runs it.
        val fake = AccountManager.fakeCards.single()
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork(fake.id.toString()).get().size)
        assertNotNull(UploadPhoto(uri = MediaController.resize(fake.uri, ImageSize(720, 1280)), fakeCard = fake).execute().first)
        waitUntil("photo card on the server", 30_000) {
            synchronized(state) { me.cards.any { it.has("photo") && it.get("text")?.asString == "Hello from the bio" } }
        }
        val card = synchronized(state) { me.cards.last() }
        assertEquals(3, card.get("color").asInt)
    }

    /** C8: editing an existing card's text and colour saves them on the server. */
    @Test
    fun editExistingCard() {
        signIn()
        startApp()
        val card = synchronized(state) { me.cards.first { it.has("photo") } }
        val id = card.get("id").asLong
        openEditor(EditorFragment.newInstancePhotoBio(photo(), false, EditorFragment.TextInfo(id, "Edited text", 4, 0)))
        clickDone()
        waitUntil("card edited", 30_000) { synchronized(state) { state.card(id).get("text").asString == "Edited text" } }
        assertEquals(4, synchronized(state) { state.card(id).get("color").asInt })
    }
}
