/*
 * Pairs a gift with its selection flag for the store list, identified by the gift's id.
 */
package cool.blaster.ui.stream.base.gifts.store

import cool.blaster.api.data.GiftData
import cool.blaster.ui.common.list.Identity

data class GiftStoreListItem(
    val gift: GiftData,
    val isSelected: Boolean
) : Identity {

    override val id: Any?
        get() = gift.id

}
