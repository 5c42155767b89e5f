/*
 * Music-list adapter built on BaseMusicListAdapter, whose musicList and selectedMusic it reads. It
 * holds a "no music" row and melody rows, and the viewType is itself the layout resource id to
 * inflate. A melody row is shown as selected when its item equals selectedMusic, and the no-music
 * row when selectedMusic is null. Binds with payloads update only the selection or the loading
 * indicator, without a full rebind.
 */
package cool.blaster.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.Music
import cool.blaster.ui.adapter.holders.MelodyViewHolder
import cool.blaster.ui.adapter.holders.MusicListNoMusicViewHolder
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet

class MelodiesListAdapter(musicListBottomSheet: MusicListBottomSheet) : BaseMusicListAdapter(musicListBottomSheet) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is used directly as the layout id, so any other viewType inflates that layout
        // as a melody row.
        return if (viewType == R.layout.item_music_list_no_music) {
            MusicListNoMusicViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false), this@MelodiesListAdapter)
        } else
            MelodyViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false), this@MelodiesListAdapter)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is MelodyViewHolder -> {
                // The cast throws ClassCastException if the item at a melody position is not a
                // Music.
                val md = musicList[position] as Music
                holder.bind(md)
                holder.toggleSelectedState(md == selectedMusic)
            }
            is MusicListNoMusicViewHolder -> {
                holder.toggleSelectedState(selectedMusic == null)
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // An empty payload list goes to the default path, which performs the full bind above.
            super.onBindViewHolder(holder, position, payloads)
        } else {
            when(holder) {
                is MelodyViewHolder -> {
                    // Only the first payload is checked; any others in the same batch are ignored.
                    when(payloads[0]) {
                        PAYLOAD_CHANGE_CHECKED_STATE -> {
                            val md = musicList[position] as Music
                            holder.toggleSelectedState(md == selectedMusic)
                        }
                        PAYLOAD_SHOW_LOADING -> holder.showLoading()
                        PAYLOAD_HIDE_LOADING -> holder.hideLoading()
                    }
                }
                is MusicListNoMusicViewHolder -> {
                    when(payloads[0]) {
                        // The no-music row reacts only to selection changes; loading payloads have
                        // no effect on it.
                        PAYLOAD_CHANGE_CHECKED_STATE -> holder.toggleSelectedState(selectedMusic == null)
                    }
                }
            }
        }
    }
}
