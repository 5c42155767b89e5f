/*
 * Backs a music picker list whose row 0 is always a NoMusicItem placeholder and whose later rows
 * are Music tracks filtered against a video length. The chosen track is not kept here: it is read
 * from and written to the video tab state that CreateCardController holds for the sheet's
 * openedFrom, and the sheet is told to refresh after each change. Row updates send partial-change
 * payloads (checked state, loading) for the subclass's binding code to apply. While attached to a
 * RecyclerView, the adapter observes musicUpdate and rebinds everything when the updated track is
 * listed.
 */
package cool.blaster.ui.adapter

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.api.data.ListItem
import cool.blaster.api.data.Music
import cool.blaster.api.data.MusicList
import cool.blaster.api.data.NoMusicItem
import cool.blaster.app.CreateCardController
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet

import java.util.ArrayList

abstract class BaseMusicListAdapter(
    val musicListBottomSheet: MusicListBottomSheet
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Filled by setItems, which always puts NoMusicItem at index 0; lookups by id rely on that and
     * start at index 1.
     */
    var musicList = ArrayList<ListItem>()

    /**
     * Read fresh on each access, so it reflects a change made through setSelectedMusic at once.
     */
    val selectedMusic: Music?
        get() = CreateCardController.getVideoTabState(musicListBottomSheet.openedFrom).music

    fun setItems(musicList: MusicList, maxDuration: Float) {
        this.musicList.clear()
        this.musicList.add(NoMusicItem)

        // Keeps tracks long enough for the video, tracks of 30s or more when the video is that long too,
        // and the currently selected track
        val selectedMusic = this.selectedMusic
        for (music in musicList) {
            // Example with maxDuration 10: the threshold is 9.5, so a 9.6s track is kept and a
            // 9.4s track is dropped unless selected; with maxDuration 40, a 31s track fails this
            // test but passes shouldNormalize, since 39.5 and 30.5 are both at least 30.
            val durationValid = music.duration >= maxDuration - 0.5f
            val shouldNormalize =
                maxDuration - 0.5f >= 30f && music.duration - 0.5f >= 30f

            if (durationValid || shouldNormalize || music.id == selectedMusic?.id) {
                this.musicList.add(music)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Linear scan that casts every row after the placeholder to Music; returns -1 when the id is
     * absent, including when only the placeholder is present.
     */
    fun getMusicItemPositionById(id: Long): Int {
        val count = musicList.size
        for (i in 1 until count) {
            if ((musicList[i] as Music).id == id) {
                return i
            }
        }
        return -1
    }

    /**
     * Only stores the choice and refreshes the sheet; row redraws are left to toggleSelectedItem.
     */
    fun setSelectedMusic(music: Music?) {
        val videoTabState =
            CreateCardController.getVideoTabState(musicListBottomSheet.openedFrom)

        videoTabState.music = music

        musicListBottomSheet.updateSelectedMusicState()
    }

    /**
     * A payload-only change lets the row redraw just its loading state; ids not in the list are
     * ignored.
     */
    fun showLoading(id: Long) {
        val position = getMusicItemPositionById(id)
        if (position != -1) {

            notifyItemChanged(
                position,
                PAYLOAD_SHOW_LOADING
            )
        }
    }

    fun hideLoading(id: Long) {
        val position = getMusicItemPositionById(id)
        if (position != -1) {
            notifyItemChanged(
                position,
                PAYLOAD_HIDE_LOADING
            )
        }
    }

    /**
     * Order matters: the old selection's row is unchecked first, then the new choice is stored,
     * then the tapped row is checked and the placeholder row is fully rebound.
     */
    fun toggleSelectedItem(music: Music?, position: Int) {
        if (selectedMusic != music) {
            if (selectedMusic != null) {
                notifyItemChanged(
                    getMusicItemPositionById(selectedMusic!!.id),
                    PAYLOAD_CHANGE_CHECKED_STATE
                )
            } else {
                // With nothing selected, row 1, the first track, gets the checked-state payload
                // instead.
                notifyItemChanged(
                    1,
                    PAYLOAD_CHANGE_CHECKED_STATE
                )
            }
            setSelectedMusic(music)
            notifyItemChanged(
                position,
                PAYLOAD_CHANGE_CHECKED_STATE
            )
            // No payload here, so the placeholder row is rebound in full.
            notifyItemChanged(0)
        }
    }

    override fun getItemCount(): Int {
        return musicList.size
    }

    override fun getItemViewType(position: Int): Int {
        return musicList[position].getItemViewType()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        NotificationCenter.addObserver(
            this,
            NotificationCenter.musicUpdate
        )
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        NotificationCenter.removeObserver(
            this,
            NotificationCenter.musicUpdate
        )
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.musicUpdate) {
            // The first argument is expected to be the track id as a Long; a full rebind happens
            // only when that track is listed.
            val musicId = args[0] as Long
            if (getMusicItemPositionById(musicId) != -1) {
                notifyDataSetChanged()
            }
        }
    }

    companion object {
        const val PAYLOAD_CHANGE_CHECKED_STATE: Int = 1
        const val PAYLOAD_CHANGE_CONTROL_STATE: Int = 2
        const val PAYLOAD_SHOW_LOADING: Int = 3
        const val PAYLOAD_HIDE_LOADING: Int = 4
    }
}
