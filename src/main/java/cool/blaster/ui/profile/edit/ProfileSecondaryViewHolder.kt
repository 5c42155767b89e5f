/*
 * Binds a SecondaryItem row, which has an icon and a title, and hands the last bound item to the
 * click callback on tap.
 */
package cool.blaster.ui.profile.edit

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.R
import cool.blaster.util.setOnClickListenerWithLock

class ProfileSecondaryViewHolder(
    itemView: View,
    onItemClicks: (ProfileListItem.SecondaryItem) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Null until bind runs, so a tap before then is ignored.
     */
    var item: ProfileListItem.SecondaryItem? = null

    init {
        // One listener serves the holder's whole lifetime. It reads item when tapped rather than
        // capturing a fixed value.
        itemView.setOnClickListenerWithLock {
            item?.let(onItemClicks)
        }
    }

    fun bind(item: ProfileListItem.SecondaryItem) {
        this.item = item

        // Only resource images are shown; for other images the icon is cleared
        when (item.image) {
            is ProfileListItem.Image.ResourceImage -> {
                itemView.findViewById<ImageView>(R.id.iconImage)
                    .setImageResource(item.image.resId)
            }
            else -> {
                // Clearing keeps a recycled row from showing the icon of the item it held before.
                itemView.findViewById<ImageView>(R.id.iconImage)
                    .setImageDrawable(null)
            }
        }

        itemView.findViewById<TextView>(R.id.titleText)
            .text = item.title
    }
}
