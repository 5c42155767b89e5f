package cool.blaster.cards

import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import com.facebook.spectrum.image.ImageSize
import cool.blaster.api.data.CardData
import cool.blaster.api.data.FontData
import cool.blaster.api.data.Tag
import cool.blaster.api.method.UploadPhoto
import cool.blaster.app.AccountManager
import cool.blaster.app.MediaController
import cool.blaster.app.R
import cool.blaster.sticker.StickerTextInfo
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.editor.layer.MoveStickerLayer
import cool.blaster.ui.editor.layer.create_text.TextStyle
import cool.blaster.ui.editor.widget.TrashView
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

    /** C7: a published card joins the user's cards also when the profile came without a card list. */
    @Test
    fun publishedCardJoinsAUserWithoutCardList() {
        signIn()
        AccountManager.updateUser(AccountManager.user.copy(cards = null))
        val card = CardData(id = 77, type = "photo")
        assertTrue(AccountManager.addCard(card))
        assertEquals(listOf(card), AccountManager.userCards)
    }

    /** C7: a sticker pinched and then dragged on with one finger shows the trash target it may be dropped into. */
    @Test
    fun stickerDraggedOnAfterAPinchShowsTheTrash() {
        signIn()
        startApp()
        val video = File.createTempFile("video", ".mp4").apply { writeBytes(synchronized(state) { state.media["seed.mp4"]!! }) }
        openEditor(EditorFragment.newInstance(video, CreateCardFragment.TAB_MULTI_VIDEO, false, null, null as Tag?))
        val layers = EditorFragment::class.java.getDeclaredField("layers").apply { isAccessible = true }.get(findFragment<EditorFragment>()) as List<*>
        val stickers = layers.filterIsInstance<MoveStickerLayer>().single()
        stickers.addSticker(StickerTextInfo("Hi", FontData("sans"), Gravity.CENTER, Color.WHITE, Size(200, 80), false, TextStyle.NONE), null)
        idle()
        val container = stickers.container
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, vararg at: Pair<Float, Float>) {
            val ids = Array(at.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(at.size) { MotionEvent.PointerCoords().apply { x = at[it].first; y = at[it].second } }
            container.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, at.size, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        val x = container.width / 2f
        val y = container.height / 2f
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, x to y)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, x to y, x + 100 to y)
        touch(MotionEvent.ACTION_MOVE, x - 20 to y, x + 140 to y)
        touch(MotionEvent.ACTION_POINTER_UP or second, x - 20 to y, x + 140 to y)
        touch(MotionEvent.ACTION_MOVE, x - 20 to container.height - 50f)
        assertEquals(View.VISIBLE, views(container).filterIsInstance<TrashView>().single().visibility)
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
