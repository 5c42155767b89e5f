/*
 * Shows the full viewer list, made of a leads header row and user rows. Each user row has an
 * avatar, a name-and-age title and a medal for places 1 to 3 when the user has gifted. Layout
 * resource ids double as view types, so getItemViewType and onCreateViewHolder must use the same
 * ids. A tap on a user row passes the user to the caller; the header sets no click listener.
 */
package cool.blaster.ui.stream.base.viewers

import android.text.TextUtils
import android.view.ViewGroup
import android.widget.TextView

import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.util.Formatter
import cool.blaster.util.Text
import cool.blaster.util.getColor
import cool.blaster.util.getDrawable
import cool.blaster.util.getString
import cool.blaster.util.inflate
import cool.blaster.util.setDrawableEnd
import cool.blaster.util.setDrawableStart
import cool.blaster.util.setOnClickListenerWithLock

import kotlinx.android.synthetic.main.item_viewers_list.*

class ViewersListAdapter(
    val onItemClicks: (UserData) -> Unit
) : BaseAdapter<StreamViewerListItem, BaseViewHolder<StreamViewerListItem>>() {

    // Any row that is not a LeadsItem is treated as a user row.
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is StreamViewerListItem.LeadsItem -> R.layout.item_viewers_list_leads
            else -> R.layout.item_viewers_list
        }
    }

    // The cast is unchecked. It holds only because each view type is paired with the holder for
    // that item subtype, and any other view type throws.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<StreamViewerListItem> {
        return when (viewType) {
            R.layout.item_viewers_list -> ViewerViewHolder(parent)
            R.layout.item_viewers_list_leads -> LeadsViewHolder(parent)
            else -> throw IllegalStateException("viewType: $viewType is not support!")
        } as BaseViewHolder<StreamViewerListItem>
    }

    inner class LeadsViewHolder(
        parentView: ViewGroup
    ) : BaseViewHolder<StreamViewerListItem.LeadsItem>(
        parentView.inflate(R.layout.item_viewers_list_leads)
    ) {

        /**
         * Assumes the root of the leads layout is a TextView; the start icon is set once because
         * it does not depend on the item.
         */
        init {
            (itemView as TextView).setDrawableStart(getDrawable(R.drawable.ic_live_viewers_lead))
        }

        /**
         * Builds one two-line text: the title, a newline at size 13, then the subtitle filled in
         * with count, recolored, set to regular and sized 13.
         */
        override fun bind(item: StreamViewerListItem.LeadsItem) {
            (itemView as TextView).text = TextUtils.concat(
                getString(R.string.stream_viewers_leads_title),
                Text("\n").size(13),
                Text(getString(R.string.stream_viewers_leads_subtitle, item.count))
                    .color(getColor(R.color.itemSubtitle))
                    .regular().size(13)
            )
        }
    }

    inner class ViewerViewHolder(
        parentView: ViewGroup
    ) : BaseViewHolder<StreamViewerListItem.UserItem>(
        parentView.inflate(R.layout.item_viewers_list)
    ) {

        init {
            itemView.setOnClickListenerWithLock { onItemClicks(item.user) }
        }

        override fun bind(item: StreamViewerListItem.UserItem) {
            avatar.bind(item.user)
            nameAndAge.text = Formatter.profileTitle(item.user.name, item.user.age)

            // A null gifted counts as 0, so the medal shows only for a positive value. For
            // example, gifted 5 at place 2 gives the place_2 icon, while gifted null at place 1
            // gives none.
            val bindBadge = item.user.gifted ?: 0 > 0
            val drawable = when {
                bindBadge && item.place == 1 -> getDrawable(R.drawable.ic_leaderboard_place_1)
                bindBadge && item.place == 2 -> getDrawable(R.drawable.ic_leaderboard_place_2)
                bindBadge && item.place == 3 -> getDrawable(R.drawable.ic_leaderboard_place_3)
                else -> null
            }
            // Passing null clears any medal left from an earlier bind of this recycled view.
            nameAndAge.setDrawableEnd(drawable)
        }
    }
}
