/*
 * A single page of gifts, identified by its page index.
 */
package cool.blaster.ui.stream.base.gifts.store.pages

import cool.blaster.ui.common.list.Identity
import cool.blaster.ui.stream.base.gifts.store.GiftStoreListItem

data class GiftsPageItem(
    override val id: Int,
    val giftList: List<GiftStoreListItem>
) : Identity
