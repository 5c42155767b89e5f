/*
 * Walks the music flow of the multi-part video tab. The sound button's sheet lists the server's
 * melodies, and the picked one is stored in CreateCardController's state for the tab and
 * downloaded. The settings sheet then clears it. The microphone follows the music, turning off
 * when a track is picked and back on when it is removed. Each sheet is taken from ShadowDialog as
 * the latest shown dialog, so the steps must run in this order.
 */
package cool.blaster.cards

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.api.data.Music
import cool.blaster.app.CreateCardController
import cool.blaster.app.R
import cool.blaster.ui.adapter.MelodiesListAdapter
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.widget.bottom_sheet.MusicDisableBottomSheet
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.bottom_sheet.MusicSettingsBottomSheet
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MusicTest : CardsAppTest() {

    /**
     * Music and microphone state are kept per tab, so every check uses this same tab.
     */
    private val tab = CreateCardFragment.TAB_MULTI_VIDEO

    /** C4: the camera's music button lists the server's melodies; a picked one is downloaded, the microphone prompt follows, and the settings sheet removes it. */
    @Test
    fun addMusicToVideo() {
        signIn()
        startApp()
        activity.addFragment(CreateCardFragment.newInstance(tab))
        waitUntil("camera") { findFragment<CreateCardFragment>()?.view != null }
        val soundBtn = findFragment<CreateCardFragment>()!!.requireView().findViewById<View>(R.id.soundBtn)
        click(soundBtn)
        val sheet = ShadowDialog.getLatestDialog() as MusicListBottomSheet
        // The sheet's list is found by its adapter type among all views in the dialog window.
        val list = views(sheet.window!!.decorView).filterIsInstance<RecyclerView>().first { it.adapter is MelodiesListAdapter }
        val names = synchronized(state) { state.melodies.map { it.get("name").asString } }
        // Only Music entries are compared, and they must match the server's names in order.
        waitUntil("server melodies") { (list.adapter as MelodiesListAdapter).musicList.filterIsInstance<Music>().map { it.name } == names }
        waitUntil("rows") { list.findViewHolderForAdapterPosition(1) != null }

        // Position 1 holds the first melody, names[0].
        click(list.findViewHolderForAdapterPosition(1)!!.itemView)
        val music = CreateCardController.getVideoTabState(tab).music!!
        assertEquals(names[0], music.name)
        // The ready button confirms the pick; the download is awaited next.
        click(views(sheet.window!!.decorView).first { it.id == R.id.readyBtn })
        waitUntil("track downloaded") { music.isDownloaded }
        // The cached file must hold the same bytes as the server's melody1.m4a.
        assertArrayEquals(synchronized(state) { state.media["melody1.m4a"] }, music.cachedFile.readBytes())
        // New music turns the microphone off and says so.
        assertTrue(ShadowDialog.getLatestDialog() is MusicDisableBottomSheet)
        assertFalse(CreateCardController.isMicrophoneEnabled(tab))
        // Proceed closes the microphone prompt before the sound button is pressed again.
        click(ShadowDialog.getLatestDialog().findViewById<View>(R.id.proceed)!!)

        // With a track chosen, the sound button now opens the settings sheet instead of the list.
        click(soundBtn)
        val settings = ShadowDialog.getLatestDialog() as MusicSettingsBottomSheet
        click(settings.findViewById<View>(R.id.noMusicBtn)!!)
        // noMusicBtn clears the tab's music and turns the microphone back on.
        assertNull(CreateCardController.getVideoTabState(tab).music)
        assertTrue(CreateCardController.isMicrophoneEnabled(tab))
    }
}
