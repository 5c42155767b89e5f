/*
 * Shows viewers as small avatars, each with a ring border whose colors depend on place and a place
 * badge on top, and passes the user to the caller on tap. Each holder owns one RingDrawable as its
 * background. bind sets the avatar and the place, while change recolors the ring and badge only
 * when the place differs. The diff callback compares contents by place alone, which matches what
 * change updates.
 */
package cool.blaster.ui.stream.base.viewers

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil

import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseItemDiffCallback
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.ui.common.list.Identity
import cool.blaster.ui.stream.base.StreamUiComponentsHelper
import cool.blaster.ui.widget.drawable.RingDrawable
import cool.blaster.util.dpF
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock

import kotlinx.android.synthetic.main.item_stream_viewer_small.*

class StreamViewersSmallAdapter(
    val onUserClick: (UserData) -> Unit,
) : BaseAdapter<StreamViewerListItem.UserItem, StreamViewersSmallAdapter.StreamViewerSmallViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewerSmallViewHolder {
        return StreamViewerSmallViewHolder(parent)
    }

    override fun diffCallback(
        oldItems: List<StreamViewerListItem.UserItem>,
        newItems: List<StreamViewerListItem.UserItem>
    ): DiffUtil.Callback {
        return object : BaseItemDiffCallback<StreamViewerListItem.UserItem>(oldItems, newItems) {

            override fun areContentsTheSame(
                oldItem: StreamViewerListItem.UserItem,
                newItem: StreamViewerListItem.UserItem
            ): Boolean {
                // Only place is compared, so a new avatar at the same place is not reported as a
                // content change.
                return oldItem.place == newItem.place
            }
        }
    }

    // The holder is an inner class so that it can reach the adapter's onUserClick.
    inner class StreamViewerSmallViewHolder(
        parentView: ViewGroup
    ) : BaseViewHolder<StreamViewerListItem.UserItem>(parentView.inflate(R.layout.item_stream_viewer_small)) {

        /**
         * The drawable is created once per holder and kept across binds; changePlace swaps only
         * its border colors.
         */
        private val ringDrawable = RingDrawable()

        init {
            ringDrawable.firstBorderWidth = dpF(2)
            backgroundView.background = ringDrawable
            itemView.setOnClickListenerWithLock {
                onUserClick(item.user)
            }
        }

        /**
         * A full bind sets the avatar and then applies the place styling.
         */
        override fun bind(item: StreamViewerListItem.UserItem) {
            avatarDraweeView.setImageURI(item.user.avatarUrl)
            changePlace(item.place)
        }

        override fun change(
            oldItem: StreamViewerListItem.UserItem,
            newItem: StreamViewerListItem.UserItem
        ) {
            if (oldItem.place != newItem.place) {
                changePlace(newItem.place)
            }
        }

        /**
         * Looks up both the ring colors and the badge image by place from StreamUiComponentsHelper
         * and updates them together.
         */
        private fun changePlace(place: Int) {
            ringDrawable.firstBorderColors = StreamUiComponentsHelper.userBorderColorsOfPlace(
                context = context,
                place = place
            )
            topBadge.setImageDrawable(
                StreamUiComponentsHelper.userPlaceBadgeImage(context, place)
            )
        }
    }
}
