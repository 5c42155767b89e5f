/*
 * Shows a fixed list of eight tips, each an icon with a line of text, and turns the last tip into
 * a link styled in the primary color. onCreateViewHolder inflates a row and attaches one click
 * listener per holder. onBindViewHolder fills icon and text from items and switches color and
 * clickability by position. The listener reads adapterPosition when the click happens, so it
 * follows whichever row a recycled holder currently shows.
 */
package cool.blaster.ui.ideas.ideas_list

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.app.MediaController
import cool.blaster.ui.adapter.holders.IdeasHeaderItemViewHolder
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.gallery.GalleryFragment
import cool.blaster.util.activity
import cool.blaster.util.getColor
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.item_ideas_header.*

internal class IdeasHeaderAdapter :
    RecyclerView.Adapter<IdeasHeaderItemViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): IdeasHeaderItemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ideas_header, parent, false)
        // The listener is attached once per holder at creation, so it cannot capture a position.
        // It compares the holder's position at click time against items.lastIndex instead.
        return IdeasHeaderItemViewHolder(itemView).apply {
            itemView.setOnClickListenerWithLock {
                // Only the last tip reacts to clicks: it opens the gallery, or login when signed out
                if (adapterPosition == items.lastIndex) {
                    if (!AccountManager.isAuthorized()) {
                        // activity(...) is called with a safe call, so a null result opens
                        // nothing.
                        activity(it.context)?.addFragment(LoginFragment.newInstance())
                    } else {
                        // The event is logged before the gallery opens, and the gallery is opened
                        // with MediaController.VIDEO.
                        logEvent("gallery_open", "from", "ideas_tips")
                        activity(it.context)?.addFragment(GalleryFragment.newInstance(MediaController.VIDEO))
                    }
                }
            }
        }
    }

    // Each pair is a drawable resource id and a string resource id, shown in this order. With
    // eight entries lastIndex is 7, so only the eighth tip is treated as the link.
    val items = arrayListOf(
        R.drawable.ic_ideas_tip_1 to R.string.ideas_tip_1,
        R.drawable.ic_ideas_tip_2 to R.string.ideas_tip_2,
        R.drawable.ic_ideas_tip_3 to R.string.ideas_tip_3,
        R.drawable.ic_ideas_tip_4 to R.string.ideas_tip_4,
        R.drawable.ic_ideas_tip_5 to R.string.ideas_tip_5,
        R.drawable.ic_ideas_tip_6 to R.string.ideas_tip_6,
        R.drawable.ic_ideas_tip_7 to R.string.ideas_tip_7,
        R.drawable.ic_ideas_tip_8 to R.string.ideas_tip_8
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(
        holder: IdeasHeaderItemViewHolder,
        position: Int
    ) {
        // first is the icon and second is the text.
        holder.icon.setImageResource(items[position].first)
        holder.text.setText(items[position].second)
        // Both branches set color and clickability because holders are reused. Without the else
        // branch, a holder that once showed the last tip would keep its primary color and stay
        // clickable at another position.
        if (position == items.lastIndex) {
            holder.text.setTextColor(getColor(R.color.colorPrimary))
            holder.itemView.isClickable = true
        } else {
            holder.text.setTextColor(getColor(R.color.title))
            holder.itemView.isClickable = false
        }
    }
}
