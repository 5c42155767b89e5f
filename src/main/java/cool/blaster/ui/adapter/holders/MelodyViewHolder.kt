/*
 * Row holder for a melody. Bind shows the icon and title and sets the play control from the state
 * MusicController reports for the track id. The row and its play button share one click listener,
 * and both start playback; a row click also tells the owning adapter to select this track.
 * showLoading and hideLoading swap the play control and the progress bar, so only one of them is
 * visible at a time.
 */
package cool.blaster.ui.adapter.holders

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.api.data.Music
import cool.blaster.app.MusicController
import cool.blaster.app.R
import cool.blaster.ui.adapter.MelodiesListAdapter
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.PlayPauseView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.logd
import kotlinx.android.extensions.LayoutContainer

class MelodyViewHolder(override val containerView: View, val adapter: MelodiesListAdapter) :
        RecyclerView.ViewHolder(containerView), LayoutContainer, View.OnClickListener {

    /**
     * Set by bind and read in onClick, so a click before the first bind would throw.
     */
    lateinit var music: Music

    init {
        containerView.findViewById<FrameLayout>(R.id.playBtn).setOnClickListener(this)
        itemView.setOnClickListener(this)
    }

    fun bind(music: Music) {
        this.music = music

        containerView.findViewById<SimpleDraweeView>(R.id.icon).setImageURI(music.iconUrl)
        containerView.findViewById<TextView>(R.id.name).text = music.title

        logd(msg = "State: ${MusicController.getState(music.id)}")
        // Playing shows the pause control, loading shows the progress bar, anything else shows
        // play.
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
     * A selected row shows the check mark on a solid light blue background. An unselected row
     * hides the check and goes back to the blue ripple background.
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

    fun showLoading() {
        containerView.findViewById<PlayPauseView>(R.id.play).visibility = View.GONE
        containerView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
    }

    fun hideLoading() {
        containerView.findViewById<PlayPauseView>(R.id.play).visibility = View.VISIBLE
        containerView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }

    /**
     * One listener serves both the play button and the whole row, and the view id tells them
     * apart.
     */
    override fun onClick(view: View) {
        when (view.id) {
            cool.blaster.R.id.playBtn -> {
                // The progress bar appears at once only for tracks not yet downloaded, and a later
                // bind sets the control again from the controller state.
                if (!music.isDownloaded) {
                    showLoading()
                }
                MusicController.play(music)
            }
            itemView.id -> {
                if (!music.isDownloaded) {
                    showLoading()
                }
                MusicController.play(music)
                // Hands the track and this row's adapter position to the adapter's selection
                // toggle, then stores the track as the selected music.
                adapter.apply {
                    toggleSelectedItem(music, adapterPosition)
                    setSelectedMusic(music)
                }
            }
        }
    }
}
