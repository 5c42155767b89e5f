/*
 * Shows a ranked list of UserData rows. Each row has a place marker, avatar, name and age title,
 * star count and a bar sized against the first list item's stars. The holder sets its click
 * listeners once, when it is created. A row click calls onItemClicks. An avatar click calls
 * onOpenStreamClicked when the user's stream is online, and onItemClicks otherwise. change either
 * rebinds only the avatar or runs the full bind.
 */
package cool.blaster.ui.stream.base.leaderboard

import android.view.ViewGroup
import androidx.core.view.isVisible
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.util.Formatter
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.item_leader_board.*

class LeaderboardPageAdapter(
    private val onItemClicks: (UserData) -> Unit,
    private val onOpenStreamClicked: (UserData) -> Unit
) : BaseAdapter<UserData, LeaderboardPageAdapter.LeaderboardHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int) = LeaderboardHolder(parent)

    inner class LeaderboardHolder(parentView: ViewGroup) : BaseViewHolder<UserData>(
        parentView.inflate(R.layout.item_leader_board)
    ) {
        init {
            // The listeners read `item` when the click happens rather than when they are set, so
            // they follow whatever the holder is currently bound to.
            itemView.setOnClickListenerWithLock { onItemClicks.invoke(item) }
            avatarView.setOnClickListenerWithLock {
                if (item.isStreamOnline) {
                    onOpenStreamClicked.invoke(item)
                } else {
                    onItemClicks.invoke(item)
                }
            }
        }

        override fun bind(item: UserData) {
            val place = adapterPosition
            // Places 0 to 2 show medal images. Any other place shows text: position 5 shows "6". A
            // position of -1, which RecyclerView reports when the holder has no adapter position,
            // shows a dash.
            if (place in 0..2) {
                placeText.isVisible = false
                placeImage.isVisible = true
                placeImage.setImageResource(
                    when (place) {
                        0 -> R.drawable.ic_leaderboard_place_1
                        1 -> R.drawable.ic_leaderboard_place_2
                        else -> R.drawable.ic_leaderboard_place_3
                    }
                )
            } else {
                placeText.isVisible = true
                placeImage.isVisible = false
                when (place) {
                    -1 -> placeText.text = "—"
                    else -> placeText.text = (place + 1).toString()
                }
            }
            avatarView.bind(item)
            nameAndAge.text = Formatter.profileTitle(item.name, item.age)
            starsCount.text = CurrencyFormat.getFormattedStars(item.stars.toFloat())
            // The fill is this row's stars divided by the first item's stars. For example, 300
            // against 1200 gives 0.25. The view raises small results to its minimum.
            progressSeparator.fillPercent = item.stars.toFloat() / items.first().stars
        }

        override fun change(oldItem: UserData, newItem: UserData) {
            // If only avatar fields changed, only the avatar is rebound; otherwise the whole row is
            // rebound.
            if ((oldItem.hasCards != newItem.hasCards ||
                oldItem.unseenCards != newItem.unseenCards ||
                oldItem.isStreamOnline != newItem.isStreamOnline) &&
                oldItem.stars == newItem.stars &&
                oldItem.name == newItem.name &&
                oldItem.age == newItem.age) {
                // This partial rebind only happens when stars, name and age are all unchanged. Any
                // change to those fields falls through to the full bind.
                avatarView.bind(newItem.hasCards, newItem.unseenCards, newItem.isStreamOnline)
            } else {
                bind(newItem)
            }
        }
    }
}
