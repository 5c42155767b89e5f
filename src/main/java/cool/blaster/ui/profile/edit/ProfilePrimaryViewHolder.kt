/*
 * Binds a PrimaryItem row to its views (an icon, a title, a subtitle and a warning marker) and
 * passes the bound item to the click callback when the row is tapped.
 */
package cool.blaster.ui.profile.edit

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.R
import cool.blaster.util.setOnClickListenerWithLock

class ProfilePrimaryViewHolder(
    itemView: View,
    onItemClicks: (ProfileListItem.PrimaryItem) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by bind. It stays null until the first bind, and a tap during that time does nothing.
     */
    var item: ProfileListItem.PrimaryItem? = null

    init {
        // Registered once per holder, and it reads item at tap time, so a recycled holder reports
        // whichever item it was last bound to.
        itemView.setOnClickListenerWithLock {
            item?.let(onItemClicks)
        }
    }

    fun bind(item: ProfileListItem.PrimaryItem) {
        this.item = item

        // Only resource images are shown; for URL images the icon is cleared
        when (item.image) {
            is ProfileListItem.Image.ResourceImage -> {
                itemView.findViewById<ImageView>(R.id.iconImage)
                    .setImageResource(item.image.resId)
            }
            else -> {
                // Clearing also drops any icon left over from an earlier item when the view is
                // recycled.
                itemView.findViewById<ImageView>(R.id.iconImage)
                    .setImageDrawable(null)
            }
        }

        itemView.findViewById<TextView>(R.id.titleText)
            .text = item.title

        itemView.findViewById<TextView>(R.id.subtitleText)
            .text = item.subtitle

        // GONE rather than INVISIBLE, so a row without a warning does not keep space for the
        // marker.
        itemView.findViewById<ImageView>(R.id.waringImage)
            .visibility = if (item.isWarning) View.VISIBLE else View.GONE
    }
}
