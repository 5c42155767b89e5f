/*
 * Shows users in a paged list that has a footer. Each row has an avatar, a name-and-age title and
 * a selection mark, and a tap on a row is reported to the caller. The adapter creates one holder
 * per row. That holder binds every field in bind, but in change it updates only the selection
 * state.
 */
package cool.blaster.ui.stream.base.share

import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible

import cool.blaster.R
import cool.blaster.ui.common.list.BasePagingAdapter
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.util.Formatter
import cool.blaster.util.inflate

import kotlinx.android.synthetic.main.item_stream_share.*

class StreamShareAdapter(
    footerView: View,
    private val onItemClicks: (StreamShareListItem) -> Unit
) : BasePagingAdapter<StreamShareListItem>(footerView) {

    override fun onCreateViewHolderNonFooter(
        parent: ViewGroup,
        viewType: Int
    ): StreamShareViewHolder = StreamShareViewHolder(parent, onItemClicks)

    class StreamShareViewHolder(
        parentView: ViewGroup, private val onItemClicks: (StreamShareListItem) -> Unit
    ) : BaseViewHolder<StreamShareListItem>(parentView.inflate(R.layout.item_stream_share)) {

        init {
            // The lambda reads item when the tap happens, not when the listener is set, so the tap
            // reports the item most recently bound to this holder.
            itemView.setOnClickListener { onItemClicks(item) }
        }

        override fun bind(item: StreamShareListItem) {
            bindSelected(item.isSelected)
            avatarDraweeView.setImageURI(item.user.avatarUrl)
            titleText.text = Formatter.profileTitle(item.user.name, item.user.age)
        }

        // Only the selection flag is compared here, so the avatar and title keep whatever bind
        // last set.
        override fun change(oldItem: StreamShareListItem, newItem: StreamShareListItem) {
            if (oldItem.isSelected != newItem.isSelected) {
                bindSelected(newItem.isSelected)
            }
        }

        // One flag drives both the row's own selected state and the visibility of the check mark.
        private fun bindSelected(isSelected: Boolean) {
            itemView.isSelected = isSelected
            checkedView.isVisible = isSelected
        }
    }
}
