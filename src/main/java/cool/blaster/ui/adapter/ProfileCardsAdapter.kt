/*
 * Supplies the profile-specific pieces to BaseCardsAdapter: a fixed list of placeholder items and
 * view holders for normal cards, Instagram cards, the create-card tile and card placeholders. Both
 * constructor flags are passed straight to the base class, and showPlaceholders also decides here
 * whether the placeholder list is filled or empty. Each holder factory builds its own holder with
 * a profile layout for the given parent.
 */
package cool.blaster.ui.adapter

import android.view.ViewGroup
import cool.blaster.R
import cool.blaster.ui.adapter.cards.BaseCardsAdapter
import cool.blaster.ui.adapter.cards.items.PlaceholderListItem
import cool.blaster.ui.adapter.cards.viewholders.BaseAddViewHolder
import cool.blaster.ui.adapter.cards.viewholders.BaseCardViewHolder
import cool.blaster.ui.adapter.cards.viewholders.BasePlaceholderViewHolder
import cool.blaster.ui.adapter.holders.AddCardViewHolder
import cool.blaster.ui.adapter.holders.ProfileCardPlaceholderViewHolder
import cool.blaster.ui.adapter.holders.ProfileCardViewHolder
import cool.blaster.util.inflate

class ProfileCardsAdapter(
	showAddCard: Boolean,
	showPlaceholders: Boolean
) : BaseCardsAdapter(showAddCard, showPlaceholders) {
	/**
	 * Built once at construction. It holds five image-and-text items in a fixed order when
	 * showPlaceholders is true and is otherwise empty, so getPlaceholders returns an empty list
	 * whenever placeholders are turned off.
	 */
	private val placeholders: List<PlaceholderListItem> = if (showPlaceholders) listOf(
		PlaceholderListItem(
			image = PlaceholderListItem.Image.Resource(R.drawable.ic_profile_empty_placeholder_1),
			textResId = R.string.profile_placeholder_1
		),
		PlaceholderListItem(
			image = PlaceholderListItem.Image.Resource(R.drawable.ic_profile_empty_placeholder_2),
			textResId = R.string.profile_placeholder_2
		),
		PlaceholderListItem(
			image = PlaceholderListItem.Image.Resource(R.drawable.ic_actions_share_instagram_stories),
			textResId = R.string.profile_placeholder_3
		),
		PlaceholderListItem(
			image = PlaceholderListItem.Image.Resource(R.drawable.ic_profile_empty_placeholder_4),
			textResId = R.string.profile_placeholder_4
		),
		PlaceholderListItem(
			image = PlaceholderListItem.Image.Resource(R.drawable.ic_profile_empty_placeholder_5),
			textResId = R.string.profile_placeholder_5
		)
	) else emptyList()

	override fun getPlaceholders() = placeholders

	override fun getCardViewHolder(parent: ViewGroup): BaseCardViewHolder {
		return ProfileCardViewHolder(parent.inflate(R.layout.item_profile_card))
	}

	/**
	 * Reuses ProfileCardViewHolder for Instagram cards; only the inflated layout differs.
	 */
	override fun getInstagramCardViewHolder(parent: ViewGroup): BaseCardViewHolder {
		return ProfileCardViewHolder(parent.inflate(R.layout.item_profile_instagram_card))
	}

	override fun getCreateCardViewHolder(parent: ViewGroup): BaseAddViewHolder {
		return AddCardViewHolder(parent, R.layout.item_profile_create_card)
	}

	override fun getCardPlaceholderViewHolder(parent: ViewGroup): BasePlaceholderViewHolder {
		return ProfileCardPlaceholderViewHolder(parent)
	}
}
