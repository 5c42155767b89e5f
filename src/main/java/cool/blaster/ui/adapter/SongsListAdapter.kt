/*
 * Binds song rows and a no-music row for the MusicListBottomSheet passed to BaseMusicListAdapter,
 * highlighting whichever row matches selectedMusic. Full binds set song content and selection.
 * Partial binds driven by payload codes only refresh selection or loading state, so the whole row
 * is not rebound.
 */
package cool.blaster.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.Music
import cool.blaster.ui.adapter.holders.MusicListNoMusicViewHolder
import cool.blaster.ui.adapter.holders.SongViewHolder
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet

class SongsListAdapter(musicListBottomSheet: MusicListBottomSheet) :
    BaseMusicListAdapter(musicListBottomSheet) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is itself the layout resource to inflate. Only item_music_list_no_music
        // gets the no-music holder; any other value is inflated as a song row.
        return when (viewType) {
            R.layout.item_music_list_no_music -> MusicListNoMusicViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    viewType, parent, false
                ), this
            )

            else -> SongViewHolder(
                LayoutInflater.from(parent.context).inflate(viewType, parent, false), this
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SongViewHolder -> {
                // The cast throws ClassCastException if the item at a song row is not a Music, and
                // selection is matched by equality with selectedMusic.
                val item = musicList[position] as Music
                holder.bind(item)
                holder.toggleSelectedState(item == selectedMusic)
            }

            is MusicListNoMusicViewHolder -> holder.toggleSelectedState(selectedMusic == null)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int,
                                  payloads: MutableList<Any>) {
        // An empty payload list means a full rebind is wanted, so it goes to the superclass;
        // otherwise only the state change named by the payload is applied.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            when (holder) {
                is SongViewHolder -> {
                    // Only the first payload is read. A checked state change refreshes selection, a
                    // control state change changes nothing, the loading payloads toggle loading,
                    // and other values are ignored.
                    when (payloads[0]) {
                        PAYLOAD_CHANGE_CHECKED_STATE -> holder.toggleSelectedState(musicList[position] as Music == selectedMusic)
                        PAYLOAD_CHANGE_CONTROL_STATE -> Unit
                        PAYLOAD_SHOW_LOADING -> holder.showLoading()
                        PAYLOAD_HIDE_LOADING -> holder.hideLoading()
                    }
                }

                is MusicListNoMusicViewHolder -> {
                    when (payloads[0]) {
                        // The no-music row reacts only to a checked state change; every other code
                        // leaves it unchanged.
                        PAYLOAD_CHANGE_CHECKED_STATE -> holder.toggleSelectedState(selectedMusic == null)
                    }
                }
            }
        }
    }
}
