/*
 * Renders one song row and sends taps to the shared MusicController and the owning
 * SongsListAdapter. Bind must run before any click, because onClick reads the lateinit music set
 * there. The row's play/pause/loading look is rebuilt on each bind from the controller's state for
 * the song id. The adapter toggles selection through toggleSelectedState.
 */
package cool.blaster.ui.adapter.holders

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.api.data.Music
import cool.blaster.app.MusicController
import cool.blaster.app.R
import cool.blaster.ui.adapter.SongsListAdapter
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.PlayPauseView
import cool.blaster.util.gone
import cool.blaster.util.logd
import cool.blaster.util.visible

import kotlinx.android.extensions.LayoutContainer

class SongViewHolder(
        override val containerView: View,
        val adapter: SongsListAdapter
) : RecyclerView.ViewHolder(containerView), LayoutContainer, View.OnClickListener {

    /**
     * Holds the song from the latest bind so click handling plays the row's current song after
     * recycling.
     */
    lateinit var music: Music

    init {
        containerView.findViewById<FrameLayout>(R.id.playBtn).setOnClickListener(this)
        itemView.setOnClickListener(this)
    }

    fun bind(music: Music) {
        this.music = music
        // The colour is prefixed with "#" and parsed, so music.color must be a bare hex value;
        // Color.parseColor throws IllegalArgumentException otherwise.
        containerView.findViewById<PlayPauseView>(R.id.play).color = Color.parseColor("#" + music.color)
        containerView.findViewById<TextView>(R.id.name).text = music.name
        containerView.findViewById<TextView>(R.id.labelAndDuration).text = String.format("%s  •  %s", music.author, music.parsedDuration)

        logd(msg = "State: ${MusicController.getState(music.id)}")

        // Playing shows the pause icon, loading swaps the icon for the progress bar, and any other
        // state shows the play icon.
        when (MusicController.getState(music.id)) {
            MusicController.STATE_PLAY -> {
                hideLoading()
                containerView.findViewById<PlayPauseView>(R.id.play).visiblePause(true)
            }
            MusicController.STATE_LOADING -> {
                showLoading()
            }
            else -> {
                hideLoading()
                containerView.findViewById<PlayPauseView>(R.id.play).visiblePlay(true)
            }
        }
    }

    /**
     * Selection shows the check image on a light blue background. Deselection hides it and
     * restores the ripple drawable.
     */
    fun toggleSelectedState(selected: Boolean) {
        if (selected) {
            containerView.findViewById<ImageView>(R.id.selected).visible()
            itemView.setBackgroundColor(ContextCompat.getColor(containerView.context, cool.blaster.R.color.colorBlueLight))
        } else {
            containerView.findViewById<ImageView>(R.id.selected).gone()
            itemView.setBackgroundResource(cool.blaster.R.drawable.ripple_blue_light)
        }
    }

    fun showLoading() {
        containerView.findViewById<PlayPauseView>(R.id.play).gone()
        containerView.findViewById<ProgressBar>(R.id.progress).visible()
    }

    fun hideLoading() {
        containerView.findViewById<PlayPauseView>(R.id.play).visible()
        containerView.findViewById<ProgressBar>(R.id.progress).gone()
    }

    /**
     * The button only starts playback. A tap on the whole row also updates the adapter's selection
     * using adapterPosition, which can be RecyclerView.NO_POSITION while the holder is not bound
     * to a position.
     */
    override fun onClick(v: View) {
        when (v.id) {
            cool.blaster.R.id.playBtn -> {
                MusicController.play(music)
            }
            itemView.id -> {
                MusicController.play(music)
                adapter.toggleSelectedItem(music, adapterPosition)
                adapter.setSelectedMusic(music)
            }
        }
    }
}
