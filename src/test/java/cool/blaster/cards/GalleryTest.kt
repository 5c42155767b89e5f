/*
 * Checks that the photo tab's gallery button lists the device's photos and that picking one opens
 * it in the editor. Media is a ContentProvider registered under MediaStore.AUTHORITY. It answers
 * queries from the photos list in the companion object. The test writes a seeded PNG to a temp
 * file, adds it to that list, and registers the provider before the app starts. SlideshowTest
 * reuses the same provider and list.
 */
package cool.blaster.cards

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.R
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.gallery.GalleryFragment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class GalleryTest : CardsAppTest() {

    /** The device's MediaStore with the photos of [photos] on external storage (first page only). */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * The cursor has exactly the requested columns. It gets rows only for external-storage
         * URIs whose sort ends with OFFSET 0, so later pages and other volumes come back empty.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                if ("external" in uri.pathSegments && sort!!.endsWith("OFFSET 0")) photos.forEachIndexed { i, f ->
                    addRow(projection!!.map { when (it) {
                        // IDs are 1-based positions in the list; the first photo gets _ID 1.
                        MediaStore.MediaColumns._ID -> i + 1
                        // DATA is the file's path; the final check expects the editor's uri to be
                        // this same file.
                        MediaStore.MediaColumns.DATA -> f.path
                        // Every photo reports 64 by 64, and any other requested column gets 1.
                        MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT -> 64
                        else -> 1
                    } })
                }
            }
        override fun getType(uri: Uri) = "image/png"
        /**
         * Writes do nothing: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * The list lives in the companion so the provider, which is created from its class, can reach
     * it; SlideshowTest adds to the same list.
     */
    companion object { val photos = ArrayList<File>() }

    /** C5: the photo tab's gallery button lists the device's photos; picking one opens it in the editor. */
    @Test
    fun pickPhotoFromGallery() {
        photos += File.createTempFile("gallery", ".png").apply { writeBytes(synchronized(state) { state.media["img0.png"]!! }) }
        // Registered before startApp so that the gallery's first query already reaches Media.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        signIn()
        startApp()
        activity.addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_PHOTO))
        waitUntil("camera") { findFragment<CreateCardFragment>()?.view != null }
        // The photo tab's right action button opens the gallery.
        click(findFragment<CreateCardFragment>()!!.requireView().findViewById<View>(R.id.actionBtnRight))
        // One row is expected, matching the one file added above.
        waitUntil("gallery") { findFragment<GalleryFragment>()?.view?.findViewById<RecyclerView>(R.id.listLayout)?.adapter?.itemCount == 1 }
        val list = findFragment<GalleryFragment>()!!.requireView().findViewById<RecyclerView>(R.id.listLayout)
        assertEquals(View.VISIBLE, list.visibility)

        tapRow(list, 0)
        waitUntil("editor") { findFragment<EditorFragment>()?.view != null }
        // The editor receives the picked photo as its "uri" argument: the file URI of photos[0].
        assertEquals(Uri.fromFile(photos[0]), findFragment<EditorFragment>()!!.requireArguments().getParcelable<Uri>("uri"))
    }
}
