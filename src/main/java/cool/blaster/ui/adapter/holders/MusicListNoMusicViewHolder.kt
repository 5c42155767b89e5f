/*
 * Row standing for the choice of no music. A click stops MusicController playback and clears the
 * adapter selection by passing null where a track would go. toggleSelectedState marks this row the
 * same way melody rows are marked.
 */
package cool.blaster.ui.adapter.holders

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.MusicController
import cool.blaster.app.R
import cool.blaster.ui.adapter.BaseMusicListAdapter
import cool.blaster.ui.widget.ImageView
import kotlinx.android.extensions.LayoutContainer

class MusicListNoMusicViewHolder(override val containerView: View, val adapter: BaseMusicListAdapter) :
        RecyclerView.ViewHolder(containerView), LayoutContainer{

    init {
        itemView.setOnClickListener {
            MusicController.stop()
            adapter.apply {
                toggleSelectedItem(null, adapterPosition)
                setSelectedMusic(null)
            }
        }
    }

    /**
     * When selected, the row shows the check mark on light blue; otherwise the check is hidden and
     * the ripple background returns.
     */
    fun toggleSelectedState(enable: Boolean) {
        if (enable) {
            containerView.findViewById<ImageView>(R.id.selected).visibility = View.VISIBLE
            itemView.setBackgroundColor(ContextCompat.getColor(containerView.context, cool.blaster.R.color.colorBlueLight))
        } else {
            containerView.findViewById<ImageView>(R.id.selected).visibility = View.GONE
            itemView.setBackgroundResource(cool.blaster.R.drawable.ripple_blue_light)
        }
    }
}
