/*
 * This is the header row of the edit-profile list. It holds a horizontal RecyclerView of the
 * user's cards, which can be reordered with a drag helper supplied by the list adapter, and an
 * add-card button with an image. The constructor wires the recycler and the button once per
 * holder. bind passes the cards to the shared cards adapter and picks the button text and image by
 * whether the account has a video. toggleAnimation is reached through the list adapter's payload
 * path to start or stop the header animation without a full rebind.
 */
package cool.blaster.ui.profile.edit

import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.app.AccountManager
import cool.blaster.app.R
import cool.blaster.ui.MainActivity
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.helpers.MarginItemDecoration
import cool.blaster.ui.helpers.Playable
import cool.blaster.ui.profile.edit.cards.EditProfileCardsAdapter
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.fixHorizontalScrollOnSwipeableScreen
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock

class ProfileHeaderViewHolder(
        itemView: View,
        cardsAdapter: EditProfileCardsAdapter,
        itemTouchHelper: ItemTouchHelper
) : RecyclerView.ViewHolder(itemView), Playable {

    private val cardsAdapter: EditProfileCardsAdapter

    init {
        this.cardsAdapter = cardsAdapter
        // Attaching the helper to the cards recycler is what makes cards draggable, and the helper
        // calls back into the same cards adapter.
        itemTouchHelper.attachToRecyclerView(itemView.findViewById<RecyclerView>(R.id.cardsRecycler))

        itemView.findViewById<RecyclerView>(R.id.cardsRecycler).apply {
            fixHorizontalScrollOnSwipeableScreen()
            // Each card gets a 3dp margin from the decoration.
            addItemDecoration(MarginItemDecoration(dp(3)))
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = cardsAdapter
        }

        itemView.findViewById<AppCompatButton>(R.id.addCardBtn).setOnClickListenerWithLock {
            logEvent("add_card", "from", "profile_edit")
            // If the context does not resolve to a MainActivity, the click logs the event but
            // opens nothing.
            val activity: MainActivity? = it.context.activity()
            activity?.addFragment(CreateCardFragment.newInstance())
        }
    }

    fun bind(item: ProfileListItem.HeaderItem) {
        cardsAdapter.setItems(item.cards)

        // Both views are made visible again on every bind before their content is chosen.
        itemView.findViewById<AppCompatButton>(R.id.addCardBtn)?.isVisible = true
        itemView.findViewById<SimpleDraweeView>(R.id.addCardAnim)?.isVisible = true
        // With a video the button offers adding a card and shows an animation; otherwise it asks
        // for a video and shows a static image.
        if (AccountManager.hasVideo()) {
            itemView.findViewById<AppCompatButton>(R.id.addCardBtn)?.setText(cool.blaster.R.string.add_card)
            itemView.findViewById<SimpleDraweeView>(R.id.addCardAnim)?.setWebpAnimation("res:///2131231305", "res:///2131231309")
        } else {
            itemView.findViewById<AppCompatButton>(R.id.addCardBtn)?.setText(cool.blaster.R.string.add_video)
            itemView.findViewById<SimpleDraweeView>(R.id.addCardAnim)?.setActualImageResource(cool.blaster.R.drawable.ic_profile_create_video)
        }
    }

    /**
     * Only the animated image reacts, and the ?. lookup means nothing happens if it is absent.
     */
    override fun toggleAnimation(visible: Boolean) {
        itemView.findViewById<SimpleDraweeView>(R.id.addCardAnim)?.toggleAnimationState(visible)
    }
}
